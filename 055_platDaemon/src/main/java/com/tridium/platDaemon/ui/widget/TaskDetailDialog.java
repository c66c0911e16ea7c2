/*
 * Wraps the task detail pane in a dialog built by init, with a heading (optional icon, title and
 * optional description), the pane's content and a single button. init must run before open,
 * getDialog, setCancelEnabled or update, because they use the fields it sets. open starts this
 * object on a new thread, shows the dialog and, after it closes, calls update once more and
 * reports whether the job ended in success. The button starts as Cancel, which logs a
 * pending-cancel line and cancels the task. When update sees failed, canceled or success, the
 * button's command becomes Close.
 */
package com.tridium.platDaemon.ui.widget;

import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * TaskDetailDialog presents a detailed view of a daemon task
 * to the user in a dialog.
 */
public abstract class TaskDetailDialog
  extends TaskDetailPane
{
  ////////////////////////////////////////////////////////////////
  // Virtuals
  ////////////////////////////////////////////////////////////////

  /**
   * Dialog title
   */
  public abstract String getDialogTitle();

  /**
   * Dialog content heading
   */
  public abstract String getHeadingTitle();

  /**
   * Dialog content description
   */
  public String getHeadingDescription()
  {
    return null;
  }

  /**
   * Dialog content icon
   */
  public BImage getHeadingIcon()
  {
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public BDialog getDialog()
  {
    return dialog;
  }

  ////////////////////////////////////////////////////////////////
  // Open
  ////////////////////////////////////////////////////////////////
  public boolean open()
  {
    // Centering comes before opening, so the dialog appears in its final place.
    dialog.setBoundsCenteredOnOwner();
    // The pane's run method drives the task while the dialog is shown.
    new Thread(this).start();
    dialog.open();
    // update is called again after the dialog closes, so the result reflects the final state. Any
    // state other than success yields false.
    return update() == BJobState.success;
  }

  ////////////////////////////////////////////////////////////////
  // Init
  ////////////////////////////////////////////////////////////////
  protected void init(BWidget owner)
  {
    super.init();

    // Dialog Decoration
    BGridPane headerGrid = new BGridPane(2);
    headerGrid.setHalign(BHalign.left);
    headerGrid.setColumnAlign(BHalign.fill);
    headerGrid.setValign(BValign.top);
    headerGrid.setStretchColumn(1);
    // A BNullWidget keeps the two-column layout when there is no icon, so the text stays in the
    // stretching second column.
    if (getHeadingIcon() == null)
      headerGrid.add(null, new BNullWidget());
    else
      headerGrid.add(null, new BLabel(getHeadingIcon()));

    BGridPane textGrid = new BGridPane(1);
    textGrid.setHalign(BHalign.left);
    textGrid.setColumnAlign(BHalign.fill);
    textGrid.setValign(BValign.top);
    textGrid.setStretchColumn(0);
    BLabel label;
    textGrid.add(null, label = new BLabel(getHeadingTitle(), BHalign.left));
    label.setFont(Theme.widget().getLargeBoldFont());
    if (getHeadingDescription() != null)
    {
      textGrid.add(null, label = new BLabel(getHeadingDescription(), BHalign.left));
    }
    headerGrid.add(null, textGrid);

    // The header has a solid bottom border and a grey fill.
    BBorderPane header = new BBorderPane(headerGrid, BBorder.make("bottom(solid)"));
    header.setFill(BColor.make(170, 170, 170).toBrush());

    BButtonPane buttonPane = new BButtonPane();
    buttonPane.add(closeButton = new BButton());

    // Create Dialog
    dialog = new BDialog(owner, getDialogTitle(), true,
      new BEdgePane(header,
        new BEdgePane(new BBox(660, 0), null, null, null,
          new BBorderPane(buttonPane, 0, 10, 10, 10)),
        new BBox(0, 480), null, new BBorderPane(getPane(), 10, 10, 10, 10)));
    // Set after the dialog is built, because the DialogCancel constructor reads panel.dialog.
    closeButton.setCommand(cancelCommand = new DialogCancel(this), true, false);
  }

  public void setCancelEnabled(boolean enabled)
  {
    super.setCancelEnabled(enabled);

    // Keeps the dialog's Cancel button in step with the pane's own cancel state.
    cancelCommand.setEnabled(enabled);
  }

  protected BJobState update()
  {
    BJobState state = super.update();

    // Each call that sees a terminal state installs a new Close command, so the button no longer
    // cancels.
    if (state == BJobState.failed || state == BJobState.canceled || state == BJobState.success)
    {
      closeButton.setCommand(new DialogClose(this), true, false);
    }

    return state;
  }

  ////////////////////////////////////////////////////////////////
  // DialogCancel
  ////////////////////////////////////////////////////////////////
  private static class DialogCancel
    extends Command
  {
    public DialogCancel(TaskDetailDialog panel)
    {
      super(panel.dialog, UiLexicon.bajaui.getText("action.cancel"));
      this.owner = panel;
      this.lex = Lexicon.make("platDaemon");
    }

    public CommandArtifact doInvoke()
    {
      // Blank lines frame the pending-cancel message in the log before cancel is requested.
      owner.getLog().append("\n");
      owner.getLog().append(lex.getText("TaskDetailPane.output.cancelPending"));
      owner.getLog().append("\n");
      owner.cancel();
      return null;
    }

    private Lexicon lex;
    private final TaskDetailDialog owner;
  }

  ////////////////////////////////////////////////////////////////
  // DialogClose
  ////////////////////////////////////////////////////////////////
  private static class DialogClose
    extends Command
  {
    public DialogClose(TaskDetailDialog panel)
    {
      super(panel.dialog, UiLexicon.bajaui.getText("commands.close.label"));
      this.owner = panel;
    }

    public CommandArtifact doInvoke()
    {
      // Closing the dialog lets open return and read the final job state.
      owner.dialog.close();
      return null;
    }

    private final TaskDetailDialog owner;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  protected DialogCancel cancelCommand;
  private BDialog dialog;
  private BButton closeButton;
}
