/*
 * Records the selected components as the current mark. Each command collects nav ords and display
 * names, and merging joins two commands' lists. Invoking copies both lists into static fields that
 * the link-with-mark commands read when they are built, labelled and invoked.
 */
package com.tridium.workbench.commands;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * LinkMarkCommand creates a new Mark of selected components.
 *
 */


public class LinkMarkCommand extends Command
{
  public LinkMarkCommand(BWidget owner, BComponent comp)
  {
    super(owner, UiLexicon.bajaui().module,  "commands.linkMark");
    // The ord and the display name are added in step, so index i in both arrays refers to the same
    // component.
    ordArray.add(comp.getNavOrd());
    displayNameArray.add(comp.getDisplayName(null));
  }

  //Private constructor used in doMerge()
  private LinkMarkCommand(BWidget owner)
  {
    super(owner, UiLexicon.bajaui().module,  "commands.linkMark");
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // this is not fully primed as an undo/redo command
    markOrds = (BOrd[])ordArray.trim();
    markDisplayNames = (String[])displayNameArray.trim();
    return null;
  }

  protected Command doMerge(Command command)
  {
    LinkMarkCommand cmd = (LinkMarkCommand)command;
    // The private constructor adds nothing, so the merged command holds only this command's
    // entries followed by the other's.
    LinkMarkCommand newcmd = new LinkMarkCommand(getOwner());
    newcmd.ordArray.addAll(ordArray);
    newcmd.ordArray.addAll(cmd.ordArray);
    newcmd.displayNameArray.addAll(displayNameArray);
    newcmd.displayNameArray.addAll(cmd.displayNameArray);
    return newcmd;
  }

  private Array ordArray = new Array(BOrd.class);
  private Array displayNameArray = new Array(String.class);

  /**
   * These fields are static, so a mark set once is seen by every later LinkWithMarkCommand; they
   * stay null until a mark command is invoked.
   */
  static BOrd[] markOrds;
  static String[] markDisplayNames;
}
