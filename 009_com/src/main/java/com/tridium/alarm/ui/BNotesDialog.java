/*
 * Shows a modal dialog with the existing alarm notes in a read-only pane above an editable pane
 * for a new note, plus Add and Close buttons. The caller builds it with the old notes, the user
 * name and whether adding is allowed, calls open, and reads getNewNotes once the dialog has
 * closed. Add sets the newNotes flag and then closes. Close and the window's close button only
 * close, so getNewNotes returns null unless Add was used. open clears the flag, so each opening
 * starts with no pending note.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BNotesDialog is used for adding alarm notes.
 *
 */
public class BNotesDialog
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotesDialog.class);

////////////////////////////////////////////////////////////////
// Conctruction
////////////////////////////////////////////////////////////////

  public BNotesDialog()
  {
    // The no-argument constructor always throws, so the dialog can only be built through the
    // constructor that takes an owner and notes.
    throw new IllegalStateException();
  }

  /**
   * Typically you would only invoke this constructor.
   */
  public BNotesDialog(BWidget owner, String oldNotes, String username, boolean manualAcknowledge)
  {
    // The third argument true asks for a modal dialog titled from this class's lexicon.
    super(owner, lexicon.getText("alarm.notes"), true);
    this.widget = owner;
    this.username = username;

    // The history pane is 12 rows by 80 columns and false keeps it from being edited; the add pane
    // below is 6 by 80 and editable.
    this.historyPane = new BTextEditorPane(oldNotes,12,80,false);
    this.addPane = new BTextEditorPane("", 6, 80, true);

    addCmd = new AddCmd(this, this);

    // When manualAcknowledge is false, Add stays disabled, so the dialog only displays notes and
    // getNewNotes returns null.
    if(!manualAcknowledge)
      addCmd.setEnabled(false);

    closeCmd = new CloseCmd(this, this);

    BButton addBtn = new BButton(addCmd, true, true);
    BButton closeBtn = new BButton(closeCmd, true, true);

    BGridPane buttons = new BGridPane(2);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setUniformColumnWidth(true);
    buttons.add("add", addBtn);
    buttons.add("close", closeBtn);

    BEdgePane pane = new BEdgePane();
    pane.setTop(new BBorderPane(historyPane));
    pane.setCenter(new BBorderPane(addPane));
    pane.setBottom(new BBorderPane(buttons));

    setContent(pane);
  }

////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  /**
   * Open the dialog.
   */
  public void open()
  {
    // Reset the state
    newNotes = false;
    // Focus goes to the new-note editor before super.open, so the user can type at once.
    this.addPane.getEditor().requestFocus();

    super.open();
  }

  /**
   * Routing the window close through close() leaves newNotes false, the same as the Close command.
   */
  public void windowClosing(BWindowEvent event)
  {
    close();
  }

  public String getNewNotes()
  {
    // A null result means the dialog was closed without Add.
    if(!newNotes)
      return null;

    StringBuffer sb = new StringBuffer();

    // Each added note starts with a header line holding the current time and the user name, for
    // example "## <time> - <user> ##" and a newline, followed by the typed text and a blank line.
    sb.append("## "+BAbsTime.now()+" - "+username+" ##\n");
    sb.append(addPane.getText());
    sb.append("\n\n");

    // Return the whole string
    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class AddCmd
    extends Command
  {
    AddCmd(BNotesDialog dlg, BWidget owner)
    {
      super(owner, lexicon, "commands.addNote");
      this.dlg = dlg;
    }
    public CommandArtifact doInvoke()
    {
      // The flag is set before close, so it is already true when the caller reads getNewNotes
      // after the dialog closes.
      dlg.newNotes = true;
      dlg.close();

      return null;
    }
    private final BNotesDialog dlg;
  }

  static class CloseCmd
    extends Command
  {
    CloseCmd(BNotesDialog dlg, BWidget owner)
    {
      // Close takes its text from the standard bajaui lexicon, while Add uses this dialog's own
      // lexicon.
      super(owner, UiLexicon.bajaui, "commands.close");
      this.dlg = dlg;
    }
    public CommandArtifact doInvoke()
    {
      dlg.close();
      return null;
    }
    private final BNotesDialog dlg;
  }

////////////////////////////////////////////////////////////////
// Local Fields
////////////////////////////////////////////////////////////////

  BWidget widget;

  Command addCmd;
  Command closeCmd;
  BTextEditorPane historyPane;
  BTextEditorPane addPane;

  /**
   * Set only by AddCmd and cleared by open.
   */
  boolean newNotes = false;
  String username;

////////////////////////////////////////////////////////////////
// Default Fields
////////////////////////////////////////////////////////////////

  public static final UiLexicon lexicon = new UiLexicon(BNotesDialog.class);
}
