package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

/**
 * BCommandDialog shows its content (with an icon beside it, if given) above a row of buttons,
 * one for each of its DialogCommands; the dialog's result is the result of the command that
 * closed it (BDialog.CANCEL when the window is closed).
 */
public class BCommandDialog
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandDialog.class);

  public BCommandDialog() {}

  /** Opens a modal dialog over the owner and returns its result once it is closed. */
  public static int open(BWidget owner, String title, BWidget content, DialogCommand[] commands)
  {
    BCommandDialog dialog = make(owner, title, true, content, commands, null);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    return dialog.getResult();
  }

  public static BCommandDialog make(BWidget owner, String title, boolean modal, BWidget content, DialogCommand[] commands, BImage icon)
  {
    BCommandDialog dialog = new BCommandDialog(owner, title, modal);
    // The array is copied, so later changes to the caller's array do not reach the buttons;
    // getCommands copies again for the same reason.
    dialog.commands = commands.clone();
    BEdgePane pane = new BEdgePane();
    pane.setCenter(content);
    if (icon != null) pane.setLeft(new BBorderPane(new BLabel(icon), 0, 10, 0, 0));
    // The pane must be set before layoutButtons, which puts the button row at its bottom.
    dialog.pane = pane;
    dialog.layoutButtons();
    dialog.setContent(new BBorderPane(pane, 8, 8, 8, 8));
    return dialog;
  }

  private BCommandDialog(BWidget owner, String title, boolean modal)
  {
    super(owner, title, modal);
  }

  /** Puts the command in place of the one at that index (its button too). */
  public void replaceCommand(int index, DialogCommand command)
  {
    // The replaced command stops pointing at this dialog; layoutButtons ties the new one in and
    // rebuilds the whole button row.
    commands[index].dialog = null;
    commands[index] = command;
    layoutButtons();
  }

  public DialogCommand[] getCommands() { return commands.clone(); }

  /** The result of the command that closed the dialog; BDialog.CANCEL until one did. */
  public int getResult() { return result; }

  /** Closes the dialog with the result. */
  public void close(int result)
  {
    // The result is stored before close() so that open(), which returns once the modal dialog is
    // closed, reads it.
    this.result = result;
    close();
  }

  private void layoutButtons()
  {
    for (int i=0; i<commands.length; ++i) commands[i].dialog = this;
    pane.setBottom(new BBorderPane(new BButtonPane(commands), 8, 0, 0, 0));
  }

  private DialogCommand[] commands;
  private BEdgePane pane;
  private int result = CANCEL;
}
