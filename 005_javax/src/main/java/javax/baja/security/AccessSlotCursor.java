package javax.baja.security;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * AccessSlotCursor provides an accessed filtered set of
 * property and actions on a BComplex object.
 *
 */
public final class AccessSlotCursor implements SlotCursor
{

  /**
   * The context may be null, and then only the 0x4 flag filters slots.
   */
  public static final AccessSlotCursor make(SlotCursor c, Context cx)
  {
    return new AccessSlotCursor(c, cx);
  }

////////////////////////////////////////////////////////////////
// AccessSlotCursor
////////////////////////////////////////////////////////////////

  /**
   * Get the context used to checkout access to the slots.
   */
  public final Context getContext() { return context; }

////////////////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////////////////

  /**
   * Step the cursor forward until it hits an accessible slot.
   *
   * @see javax.baja.sys.SlotCursor#next
   */
  public final boolean next()
  {
    // Loops until the wrapped cursor runs out or lands on a slot that passes has(), so
    // inaccessible slots are skipped, never returned.
    while(true)
    {
      // Each step moves the wrapped cursor, so the filter and the wrapped cursor always share one
      // position.
      if (!c.next()) return false;
      if (has()) return true;
    }
  }

  /**
   * Step the cursor forward until it hits an accessible property
   * with a BObject value.
   *
   * @see javax.baja.sys.SlotCursor#nextObject
   */
  public final boolean nextObject()
  {
    while(true)
    {
      if (!c.nextObject()) return false;
      if (has()) return true;
    }
  }

  /**
   * Step the cursor forward until it hits an accessible property
   * with a BComponent value.
   *
   * @see javax.baja.sys.SlotCursor#nextComponent
   */
  public final boolean nextComponent()
  {
    while(true)
    {
      if (!c.nextComponent()) return false;
      if (has()) return true;
    }
  }

  /**
   * Step the cursor forward until it hits an accessible property
   * with an instance of the specified value class.
   *
   * @see javax.baja.sys.SlotCursor#next
   */
  public final boolean next(Class valueType)
  {
    while(true)
    {
      if (!c.next(valueType)) return false;
      if (has()) return true;
    }
  }

  /**
   * Get the target object this cursor is walking.
   *
   * @see javax.baja.sys.SlotCursor#target
   */
  public final BObject target() { return c.target(); }

  /**
   * Get the Slot at the current cursor position.
   *
   * @see javax.baja.sys.SlotCursor#slot
   */
  public final Slot slot() { return c.slot(); }

  /**
   * Get the Property at the current cursor position or
   * null if there isn't one.
   *
   * @see javax.baja.sys.SlotCursor#property
   */
  public final Property property() { return c.property(); }

  /**
   * Get the type based accessed used for this property.
   *
   * @see javax.baja.sys.SlotCursor#getTypeAccess
   */
  public final int getTypeAccess() { return c.getTypeAccess(); }

  /**
   * Get the current value of the current slot.
   *
   * @see javax.baja.sys.SlotCursor#get
   */
  public final BObject get() { return c.get(); }

  /**
   * Get the current value of the current slot as a primitive boolean.
   *
   * @see javax.baja.sys.SlotCursor#getBoolean
   */
  public final boolean getBoolean() { return c.getBoolean(); }

  /**
   * Get the current value of the current slot as a primitive int.
   *
   * @see javax.baja.sys.SlotCursor#getInt
   */
  public final int getInt() { return c.getInt(); }

  /**
   * Get the current value of the current slot as a primitive long.
   *
   * @see javax.baja.sys.SlotCursor#getLong
   */
  public final long getLong() { return c.getLong(); }

  /**
   * Get the current value of the current slot as a primitive float.
   *
   * @see javax.baja.sys.SlotCursor#getFloat
   */
  public final float getFloat() { return c.getFloat(); }

  /**
   * Get the current value of the current slot as a primitive double.
   *
   * @see javax.baja.sys.SlotCursor#getDouble
   */
  public final double getDouble() { return c.getDouble(); }

  /**
   * Get the current value of the current slot as a String.
   *
   * @see javax.baja.sys.SlotCursor#getString
   */
  public final String getString() { return c.getString(); }

  /**
   * Get the Action at the current cursor position or null
   * if there isn't one.
   *
   * @see javax.baja.sys.SlotCursor#action
   */
  public final Action action() { return c.action(); }

  /**
   * Get the Topic at the current cursor position or null
   * if there isn't one.
   *
   * @see javax.baja.sys.SlotCursor#topic
   */
  public final Topic topic() { return c.topic(); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  // Is the current slot accessible
  private final boolean has()
  {
    // hidden slots (flag 0x4) are never accessible
    BComplex targ = (BComplex)c.target();
    Slot slot     = c.slot();
    int flags     = targ.getFlags(slot);
    // Slots with flag 0x4 set are rejected before the context check, so they stay filtered even
    // when the context is null.
    if ((flags&4)!=0) return false;
    // With no context there is no user to check, so every slot that is not flagged 0x4 is
    // accessible.
    if (context==null) return true;

    // Special case for a property holding a component: use the child's own permissions
    if (slot.isProperty() &&
        c.getTypeAccess() == 7 &&
        c.get().isComponent())
    {
      // Here access depends on the child component's permissions, not the parent's, and
      // operatorRead on the child is enough.
      BPermissions perms = permissionsFor(c.get().asComponent());
      return perms.has(BPermissions.operatorRead);
    }

    // get the permissions of the parent component
    BPermissions parentPerms = permissionsFor(
      !targ.isComponent() ?
      targ.asComplex().getParentComponent() :
      targ.asComponent());

    // slots flagged 0x100 need operator level, the rest admin level
    boolean operator = ((flags&0x100)!=0);
    // Actions need invoke rights, either the operator or admin bit; other slots need the operator
    // or admin read bit.
    if (slot.isAction())
    {
      // Bit values 4 and 64 are checked on the parent's permissions; the operator flag selects the
      // lower one.
      if (operator) return parentPerms.has(4);
      else return parentPerms.has(64);
    }
    else
    {
      // Bit values 1 and 16 are checked for properties and topics in the same way.
      if (operator) return parentPerms.has(1);
      else return parentPerms.has(16);
    }
  }

  // permissionsFor
  private final BPermissions permissionsFor(BComponent c)
  {
    // special case for null parent
    if (c == null || context == null) return BPermissions.all;
    // With a null component or null context, all permissions are granted, so a struct with no
    // parent component is fully visible.
    return c.getPermissions(context);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private AccessSlotCursor(SlotCursor c, Context context)
  {
    // The wrapped cursor is shared, and its position moves with every call to next here.
    this.c        = c;
    this.context  = context;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  SlotCursor c;
  Context context;
}
