package javax.baja.space;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * TrapCallbacks lets a component space intercept ("trap")
 * the changes made to its components before they are applied,
 * for example to send them to a remote station instead.  The
 * callbacks are only called while isTrapEnabled returns true,
 * and set only while trapSets returns true.
 * <p>
 * The default implementation traps nothing; if called, each
 * callback applies its change directly using Context.commit,
 * which is never trapped.
 */
public class TrapCallbacks
{
  /**
   * Return true if the callbacks should be called.
   * Default is false.
   */
  public boolean isTrapEnabled()
  {
    // With false, callers do not call the callbacks, so the defaults below run only when called
    // directly.
    return false;
  }

  /**
   * Return true if property sets should be trapped too.
   * Default is false.
   */
  public boolean trapSets()
  {
    return false;
  }

  /**
   * Trap a set of the property at the end of path (the first
   * property being a slot of c).  Return true if the caller
   * should go on and set the value itself, false if the trap
   * took care of it.  Default returns true.
   */
  public boolean set(BComponent c, Property[] path, BValue value, Context cx)
  {
    // Returning true leaves the set to the caller; nothing is trapped by default.
    return true;
  }

  /**
   * Trap an add.  Return the property added, or null if the
   * add was not applied yet.
   */
  public Property add(BComponent c, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    // The caller's cx is not passed on; Context.commit applies the add at once instead of routing
    // it back into a trap.
    return c.add(name, value, flags, facets, Context.commit);
  }

  /**
   * Trap a remove.
   */
  public void remove(BComponent c, Property property, Context cx)
  {
    c.remove(property, Context.commit);
  }

  /**
   * Trap a rename.
   */
  public void rename(BComponent c, Property property, String newName, Context cx)
  {
    c.rename(property, newName, Context.commit);
  }

  /**
   * Trap a reorder.
   */
  public void reorder(BComponent c, Property[] properties, Context cx)
  {
    c.reorder(properties, Context.commit);
  }

  /**
   * Trap a change of slot flags.
   */
  public void setFlags(BComponent c, Slot slot, int flags, Context cx)
  {
    c.setFlags(slot, flags, Context.commit);
  }

  /**
   * Trap a change of slot facets.
   */
  public void setFacets(BComponent c, Slot slot, BFacets facets, Context cx)
  {
    c.setFacets(slot, facets, Context.commit);
  }

  /**
   * Trap a change of category mask.
   */
  public void setCategoryMask(BComponent c, BCategoryMask mask, Context cx)
  {
    c.setCategoryMask(mask, Context.commit);
  }

  /**
   * Trap an action invoke and return its result.
   */
  public BValue invoke(BComponent c, Action action, BValue arg, Context cx)
  {
    // The action's result is returned to the caller, and the invoke runs under Context.commit
    // rather than the caller's cx.
    return c.invoke(action, arg, Context.commit);
  }
}
