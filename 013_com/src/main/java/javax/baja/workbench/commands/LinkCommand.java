/*
 * Creates links from every source component to every target component as one undoable command. If
 * either slot name is missing, a link pad dialog lets the user choose the sources, targets and
 * slot names, and cancelling ends the command. Each target builds one link per source. The
 * Artifact adds those links under generated unique slot names on redo, and removes them all inside
 * one transaction on undo.
 */
package javax.baja.workbench.commands;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.workbench.util.BLinkPad;

import javax.baja.nre.util.Array;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class LinkCommand extends Command
{

  public LinkCommand(BWidgetShell shell, BComponent src, Slot srcSlot, BComponent dst, Slot dstSlot)
  {
    super(shell, "link");
    this.sources = new BComponent[] { src };
    // A null slot leaves its name null, which makes doInvoke ask the user instead.
    this.sourceSlotName = (srcSlot == null) ? null : srcSlot.getName();
    this.targets = new BComponent[] { dst };
    this.targetSlotName = (dstSlot == null) ? null : dstSlot.getName();
  }

  public LinkCommand(BWidgetShell shell, BComponent[] srcs, String srcSlotName, BComponent[] dsts, String dstSlotName)
  {
    super(shell, "link");
    this.sources = srcs;
    this.sourceSlotName = srcSlotName;
    this.targets = dsts;
    this.targetSlotName = dstSlotName;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // if one or more slots are not specified, query user
    if (sourceSlotName == null || targetSlotName == null)
    {
      if (!queryUser()) return null;
    }


    // Two sources and three targets give six LinkInfo entries, grouped target by target.
    Array links = new Array(LinkInfo.class, sources.length*targets.length);
    for(int i=0; i<targets.length; ++i)
      for(int j=0; j<sources.length; ++j)
        links.add(new LinkInfo(
          targets[i],
          targets[i].makeLink(sources[j], sources[j].getSlot(sourceSlotName), targets[i].getSlot(targetSlotName), null)));

    Artifact artifact = new Artifact((LinkInfo[])links.trim());
    // The links are added once here before the artifact is returned, so the first invoke does the
    // same work as a later redo.
    artifact.redo();
    return artifact;
  }

  private boolean queryUser()
  {
    BLinkPad pad = new BLinkPad(sources, targets);
    if (pad.openInDialog(getOwner(), sourceSlotName, targetSlotName))
    {
      // The dialog's choices replace the constructor's arrays and names, so any later invoke
      // reuses them without asking again.
      sources = pad.getSourceArray();
      targets = pad.getTargetArray();
      sourceSlotName = pad.getSourceSlotName();
      targetSlotName = pad.getTargetSlotName();
      return true;
    }
    else return false;
  }

  BComponent[] sources;
  BComponent[] targets;

  String sourceSlotName;
  String targetSlotName;

////////////////////////////////////////////////////////////////
// LinkInfo
////////////////////////////////////////////////////////////////

  private static class LinkInfo
  {
    LinkInfo(BComponent target, BLink link)
    {
      this.target = target;
      this.link = link;
    }

    /**
     * Each call asks the target's slot map for a fresh unique name, so a redo after an undo may
     * store the link under a different name than before.
     */
    void add()
    {
      // framework channel 1 yields the component's slot map
      slotName = ((ComponentSlotMap)target.fw(1)).generateUniqueSlotName("Link");
      target.add(slotName, link);
    }

    void remove(Context cx)
    {
      target.remove(slotName, cx);
    }

    BComponent target;
    BLink link;
    /**
     * Holds the name from the latest add; remove depends on it to find the link on the target.
     */
    String slotName = "";
  }

////////////////////////////////////////////////////////////////
// Artifact
////////////////////////////////////////////////////////////////

  static class Artifact implements CommandArtifact
  {
    Artifact(LinkInfo[] links)
    {
      this.links = links;
    }

    public void redo() throws Exception
    {
      for(int i=0; i<links.length; ++i)
        links[i].add();
    }

    public void undo() throws Exception
    {
      if (links.length == 0) return;
      // The transaction is started and ended on the first link's target, and every removal shares
      // that one context, even for removals on other targets.
      Context cx = Transaction.start(links[0].target, null);
      for(int i=0; i<links.length; ++i)
        links[i].remove(cx);
      Transaction.end(links[0].target, cx);
    }

    LinkInfo[] links;
  }
}
