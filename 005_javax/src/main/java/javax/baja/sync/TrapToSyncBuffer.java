/*
 * Every trapped change is routed into the buffer returned by getBuffer as a recorded SyncOp rather
 * than being applied to the component. Set and add return false and null after recording, and
 * actions bypass the buffer.
 */
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.space.TrapCallbacks;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * TrapToSyncBuffer is a TrapCallbacks implementation
 * that simply flows the trapped changes into a SyncBuffer.
 *
 */
public abstract class TrapToSyncBuffer
  extends TrapCallbacks
{
  /**
   * Called once per trapped change, so each change lands in whichever buffer this returns at that
   * moment.
   */
  public abstract SyncBuffer getBuffer();

  ///////////////////////////////////////////////////////////////
  // Mode
  ///////////////////////////////////////////////////////////////

  public boolean isTrapEnabled()
  {
    return true;
  }

  public boolean trapSets()
  {
    return true;
  }

  ///////////////////////////////////////////////////////////////
  // Traps
  ///////////////////////////////////////////////////////////////

  public boolean set(BComponent c, Property[] p, BValue v, Context cx)
  {
    // In a coalescing buffer only the first property name is kept and the value is dropped;
    // otherwise the path names are joined with '/', so the path a,b becomes "a/b".
    getBuffer().set(c, p, v, cx);
    return false;
  }

  public Property add(BComponent c, String name, BValue v, int f, BFacets fa, Context cx)
  {
    getBuffer().add(c, name, v, f, fa, cx);
    return null;
  }

  public void remove(BComponent c, Property p, Context cx)
  {
    getBuffer().remove(c, p, cx);
  }

  public void rename(BComponent c, Property p, String s, Context cx)
  {
    getBuffer().rename(c, p, s, cx);
  }

  public void reorder(BComponent c, Property[] p, Context cx)
  {
    getBuffer().reorder(c, p, cx);
  }

  public void setFlags(BComponent c, Slot s, int f, Context cx)
  {
    getBuffer().setFlags(c, s, f, cx);
  }

  public void setFacets(BComponent c, Slot s, BFacets f, Context cx)
  {
    getBuffer().setFacets(c, s, f, cx);
  }

  public void setCategoryMask(final BComponent c, final BCategoryMask m, Context cx)
  {
    getBuffer().setCategoryMask(c, m, cx);
  }

  public BValue invoke(BComponent component, Action action, BValue value, Context cx)
  {
    // Actions are not recorded: they run at once on the component under Context.commit instead of
    // cx.
    return component.invoke(action, value, Context.commit);
  }

}
