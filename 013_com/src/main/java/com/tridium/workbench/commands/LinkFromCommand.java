/*
 * Links from the marked components to the components this command holds. Merging gives a fresh
 * command that carries both commands' component lists.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class LinkFromCommand extends LinkWithMarkCommand
{
  public LinkFromCommand(BWidget owner, BComponent comp)
  {
    super(owner, "commands.linkFrom", comp);
  }

  protected Command doMerge(Command command)
  {
    LinkFromCommand cmd = new LinkFromCommand(getOwner(), null);
    cmd.mergeCommands((LinkWithMarkCommand)command, this);
    return cmd;
  }

  /**
   * Returning true makes the mark the link source.
   */
  boolean isMarkToComponent() { return true; }
}
