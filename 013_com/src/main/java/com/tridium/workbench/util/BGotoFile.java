/*
 * Asks for a file name in a dialog and jumps to the matching file. go builds the dialog and opens
 * it, and once open returns it stops if the dialog was cancelled. Otherwise it resolves the typed
 * name through FileFinder and either hyperlinks the shell there or shows a not-found status. The
 * input and OK button are enabled only while FileFinder reports a valid index, and build reruns
 * BFileIndexer and then rechecks that state.
 */
package com.tridium.workbench.util;

import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BMruTextDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * A dialog for going to files based on name.
 *
 */
public class BGotoFile extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGotoFile.class);

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  public BGotoFile()
  {
    throw new IllegalStateException();
  }

  public BGotoFile(BNiagaraWbShell shell, String title)
  {
    super(shell, title, true);
    this.shell = shell;

    BEdgePane root = new BEdgePane();
    root.setCenter(new BBorderPane(makeCenter(), 4, 8, 8, 8));
    // makeButtons creates ok and cancel here, and checkUi below needs them, so the buttons must be
    // built before checkUi is called.
    root.setBottom(new BBorderPane(makeButtons(), 0, 10, 10, 10));
    this.setContent(root);

    // pre-fill with selected text
    String selected = shell.getSelectedText();
    // A null selection leaves the drop-down empty.
    if (selected != null) fileNameMru.setText(selected);

    checkUi();
  }

  private void checkUi()
  {
    if (FileFinder.isValid())
    {
      fileNameMru.setEnabled(true);
      ok.setEnabled(true);
      // With a valid index OK is the default button; otherwise the input and OK are disabled and
      // cancel becomes the default, so the user must build an index first.
      setDefaultButton(ok);
    }
    else
    {
      fileNameMru.setEnabled(false);
      ok.setEnabled(false);
      setDefaultButton(cancel);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Widgets
  //////////////////////////////////////////////////////////////////////////

  BWidget makeCenter()
  {
    BToolBar tb = new BToolBar();
    // The last string names the method this command calls, here build; ok and cancel below are
    // wired the same way, so renaming those methods means changing these strings too.
    tb.add(null, new ReflectCommand(this,
        lex.getText("gotoFile.buildIndex"), hammer, "build"));

    BGridPane pane = new BGridPane(3);
    pane.setValign(BValign.top);
    pane.setColumnGap(6);
    pane.add(null, new BLabel(findIcon));
    pane.add(null, fileNameMru);
    pane.add(null, tb);
    return pane;
  }

  BWidget makeButtons()
  {
    BGridPane pane = new BGridPane(2);
    pane.setColumnAlign(BHalign.fill);
    pane.setUniformColumnWidth(true);

    ok = new BButton(new ReflectCommand(this, UiLexicon.bajaui().getText("dialog.ok"), "ok"));
    cancel = new BButton(new ReflectCommand(this, UiLexicon.bajaui().getText("dialog.cancel"), "cancel"));
    pane.add(null, ok);
    pane.add(null, cancel);

    return pane;
  }

  //////////////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////////////

  public void ok()
  {
    // Only this path clears cancelled; cancel and closing the window leave it true, so go then
    // returns without searching.
    cancelled = false;
    close();
  }

  public void cancel()
  {
    close();
  }

  public void build()
  {
    BFileIndexer.index(shell);

    checkUi();
  }

  //////////////////////////////////////////////////////////////////////////
  // Events
  //////////////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event)
  {
    cancel();
  }

  //////////////////////////////////////////////////////////////////////////
  // Static
  //////////////////////////////////////////////////////////////////////////

  public static void go(BNiagaraWbShell shell)
  {
    String title = UiLexicon.bajaui().getText("commands.gotoFile.label");
    BGotoFile dialog = new BGotoFile(shell, title);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    if (dialog.cancelled) return;

    // getTextAndSave reads the typed name; when findOrd returns null, nothing was matched and the
    // shell shows a status quoting the text.
    String r = dialog.fileNameMru.getTextAndSave();
    BOrd ord = FileFinder.findOrd(shell, r);
    if (ord != null)
      shell.hyperlink(ord);
    else
      shell.showStatus("Not found: " + r);
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  static UiLexicon lex = new UiLexicon(BGotoFile.class);
  static BImage hammer = BImage.make("module://icons/x16/build.png");
  static BImage findIcon = BImage.make("module://icons/x32/magnifyingGlass.png");

  BNiagaraWbShell shell;
  BMruTextDropDown fileNameMru = new BMruTextDropDown("gotoFile", 30);
  BButton ok;
  BButton cancel;
  boolean cancelled = true;
}
