package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.Command;

/**
 * BUndoMenuItem is the Edit menu's undo/redo item: the active tab's
 * undo manager installs its undo or redo command into it.
 */
public class BUndoMenuItem
  extends BActionMenuItem
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUndoMenuItem.class);

  public BUndoMenuItem() {}

  /**
   * Install the command; the item shows its label (and icon,
   * accelerator) as asked.
   */
  public void setCommand(Command command, boolean useLabel, boolean useIcon, boolean useAccelerator)
  {
    setCommand(command);
    // A null command is installed as is, and the label, icon and accelerator are left unchanged.
    if (command == null) return;
    if (useLabel) setText(command.getLabel());
    if (useIcon && command.getIcon() != null) setImage(command.getIcon());
    if (useAccelerator && command.getAccelerator() != null) setAccelerator(command.getAccelerator());
    // The enabled state is read from the command at install time.
    setEnabled(command.isEnabled());
  }
}
