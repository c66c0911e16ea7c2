/*
 * Links from the components this command holds to the marked components. Merging gives a fresh
 * command that carries both commands' component lists.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class LinkToCommand extends LinkWithMarkCommand
{
  public LinkToCommand(BWidget owner, BComponent comp)
  {
    super(owner,"commands.linkTo", comp);
  }

  protected Command doMerge(Command command)
  {
    LinkToCommand cmd = new LinkToCommand(getOwner(), null);
    cmd.mergeCommands((LinkWithMarkCommand)command, this);
    return cmd;
  }

  /**
   * Returning false makes the mark the link target.
   */
  boolean isMarkToComponent() { return false; }
}
