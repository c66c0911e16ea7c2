package javax.baja.virtual;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualGateway is a component which gives access to a space
 * of virtual components, made on demand from some outside
 * source (such as the points of a device).  Subclasses load the
 * virtual children of a virtual component; the gateway keeps
 * the space and starts its cache clean-up while it is running.
 */
public abstract class BVirtualGateway
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Virtual
////////////////////////////////////////////////////////////////

  /**
   * Get the virtual space, made on first use with a
   * BVirtualComponent as its root.
   */
  public synchronized BVirtualComponentSpace getVirtualSpace()
  {
    // Synchronized, so only one space is ever made, and it is assigned only once its root is set.
    if (space == null)
    {
      BVirtualComponentSpace s = makeVirtualSpace();
      s.setRootComponent(makeVirtualRoot());
      space = s;
      // started() runs before the space exists and so finds null; if the gateway is already
      // running, the callbacks are started here.
      if (isRunning()) space.getVirtualCacheCallbacks().start();
    }
    return space;
  }

  /**
   * Make the virtual space.  The default is a plain
   * BVirtualComponentSpace.
   */
  protected BVirtualComponentSpace makeVirtualSpace()
  {
    return new BVirtualComponentSpace(this);
  }

  /**
   * Make the root component of the virtual space.
   */
  protected BVirtualComponent makeVirtualRoot()
  {
    return new BVirtualComponent();
  }

  /**
   * Add the virtual children of the virtual component.
   */
  public abstract void loadVirtualSlots(BVirtualComponent parent);

  /**
   * Load the virtual child of the virtual component with the
   * (unescaped) name, and return its slot, or null if there is
   * none.  The default loads all children and looks it up.
   */
  public Slot loadVirtualSlot(BVirtualComponent parent, String name)
  {
    // Slot names are escaped, so the unescaped name is escaped before the lookup.
    loadVirtualSlots(parent);
    return parent.getSlot(SlotPath.escape(name));
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    synchronized (this)
    {
      // Locks on this, like getVirtualSpace, so a space made concurrently is not missed.
      if (space != null) space.getVirtualCacheCallbacks().start();
    }
  }

  public void stopped()
    throws Exception
  {
    synchronized (this)
    {
      // The callbacks stop before super.stopped().
      if (space != null) space.getVirtualCacheCallbacks().stop();
    }
    super.stopped();
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);

  private BVirtualComponentSpace space;
}
