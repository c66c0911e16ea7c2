/*
 * Base for the commands that link held components with the current mark. The constructor disables
 * the command until a mark exists, and getLabel appends the quoted mark names. doInvoke resolves
 * the mark ords and requires every component to share one component space. It then hands over to
 * LinkCommand, with sources and targets chosen by isMarkToComponent.
 */
package com.tridium.workbench.commands;

import java.util.ListIterator;

import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.commands.LinkCommand;

/**
 * LinkWithMarkCommand creates a Link between the selected components
 * and the previously created mark of components
 *
 */


public abstract class LinkWithMarkCommand extends Command
{
  public LinkWithMarkCommand(BWidget owner, String label, BComponent comp)
  {
    super(owner, UiLexicon.bajaui().module,  label);
    if (LinkMarkCommand.markOrds == null)
      setEnabled(false);

    // The subclasses' doMerge passes a null comp to get an empty command, which mergeCommands then
    // fills.
    if (comp != null)
      compArray.add(comp);
  }

  public String getLabel()
  {
    String str = super.getLabel();
    String[] markDisplayNames = LinkMarkCommand.markDisplayNames;
    if (markDisplayNames == null)
      return str;
    StringBuffer buf = new StringBuffer();
    buf.append(str);
    for (int i=0; i<markDisplayNames.length; i++)
    {
      if (i>0) buf.append(",");
      buf.append(" \"").append(markDisplayNames[i]).append("\"");
      // The length is checked after a name is appended, so the name that crosses 75 characters
      // still appears in full before the ellipsis.
      if (buf.length() > 75) { buf.append("..."); break; }
    }
    return buf.toString();
  }

  public CommandArtifact doInvoke() throws Exception
  {
    BatchResolve br = new BatchResolve(LinkMarkCommand.markOrds);
    br.resolve(null);
    BComponent[] markComps = br.getTargetComponents();

    BComponent[] comps = (BComponent[])compArray.trim();

    //Check if all Components belong to the same space
    BComponentSpace space = markComps[0].getComponentSpace();
    boolean involvesDifSpace = false;
    for(int i=1; i<markComps.length; i++)
    {
      if (markComps[i].getComponentSpace() != space)
      {
        involvesDifSpace = true;
        break;
      }
    }
    if (!involvesDifSpace)
      for(int i=0; i<comps.length; i++)
      {
        if (comps[i].getComponentSpace() != space)
        {
          involvesDifSpace = true;
          break;
        }
      }

    if (involvesDifSpace)
    {
      String label = UiLexicon.bajaui().getText("linking.interSpace.error");
      BDialog.error(getShell(), null, label);
      return null;
    }

    BComponent[] sources = isMarkToComponent() ? markComps: comps;
    BComponent[] targets = isMarkToComponent() ? comps : markComps;
    LinkCommand command = new LinkCommand(getShell(), sources, null, targets, null);

    return command.doInvoke();
  }


  protected void mergeCommands(LinkWithMarkCommand command1,
                               LinkWithMarkCommand command2)
  {
    // The first command's components are taken as they are; the second's are added only if not
    // already present, so a component held by both is linked once.
    for(ListIterator it = command1.compArray.iterator(); it.hasNext();)
    {
      compArray.add(it.next());
    }
    for(ListIterator it = command2.compArray.iterator(); it.hasNext();)
    {
      Object o = it.next();
      if (!compArray.contains(o))
        compArray.add(o);
    }
  }

  abstract boolean isMarkToComponent();

  Array compArray = new Array(BComponent.class);
}
