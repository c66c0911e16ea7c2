package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BTopic;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompositeTopic is a topic of a container that passes on a topic of one of
 * its children: the link that feeds it (child topic to this slot) is its mirror.
 */
public class BCompositeTopic
  extends BTopic
{
  /**
   * The mirror of this topic: the link on the owning component whose target
   * is this topic's slot; its link is null when none feeds it.
   */
  public Mirror getMirror()
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent && getName() != null)
    {
      BComponent owner = (BComponent)parent;
      Slot slot = owner.getSlot(getName());
      if (slot != null)
      {
        // Of the links on this slot, the first whose target slot name is this topic's name is the
        // mirror.
        BLink[] links = owner.getLinks(slot);
        for (int i=0; i<links.length; ++i)
          if (getName().equals(links[i].getTargetSlotName()))
            return new Mirror(links[i]);
      }
    }
    // Never null. An unfed or unparented topic gets a Mirror whose link is null, so callers test
    // mirror.link.
    return new Mirror(null);
  }

  /**
   * Mirror names the link that feeds a composite topic.
   */
  public static class Mirror
  {
    public Mirror(BLink link) { this.link = link; }

    public final BLink link;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeTopic.class);
}
