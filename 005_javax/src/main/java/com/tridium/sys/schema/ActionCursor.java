/*
 * Walks the action slots of one complex object. It first goes through the frozen actions array,
 * then through the dynamic slot table, keeping only the slots that are actions. One index covers
 * both parts: values below frozen.length point into the frozen array, and higher values point into
 * the dynamic table at index-frozen.length. Calls to the property, topic and typed-iteration
 * methods throw CursorException.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/*
 * Action cursor implementation
 */
final class ActionCursor
  implements SlotCursor
{

////////////////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////////////////

  public final BObject     target()     { return object; }
  /**
   * No context is held, so this returns null for every caller.
   */
  public final Context     getContext() { return null; }
  public final boolean     next()
  {
    // Frozen entries are typed NAction, so each one is returned without checking its kind.
    if (++index < frozen.length) return true;
    // A null dynamic table means the object has only frozen actions.
    if (dynamic==null)           return false;
    // Dynamic slots can be of any kind, so non-actions are skipped. For example, with 2 frozen
    // actions, index 2 maps to dynamic slot 0; if that slot is a property, index moves to 3, which
    // is dynamic slot 1.
    while(index-frozen.length < dynamic.count)
    {
      if (dynamic.slots[index-frozen.length].isAction()) return true;
      index++;
    }
    return false;
  }

  /**
   * Throws new CursorException("Only for iterating through properties")
   */
  public final boolean     nextObject()
  {
    throw new CursorException("Only for iterating through properties");
  }

  /**
   * Throws new CursorException("Only for iterating through properties")
   */
  public final boolean     nextComponent()
  {
    throw new CursorException("Only for iterating through properties");
  }

  /**
   * Throws new CursorException("Only for iterating through properties")
   */
  public final boolean     next(Class c)
  {
    throw new CursorException("Only for iterating through properties");
  }

  public final Slot        slot()
  {
    // This is only valid after next() has returned true; at the starting index of -1, reading
    // frozen[-1] throws.
    if (index<frozen.length) return frozen[index];
    return dynamic.slots[index-frozen.length];
  }

  public final Action      action()          { return slot().asAction(); }

  /**
   * The cursor yields only actions, so the property value accessors all throw.
   */
  public final Property    property()        { throw new CursorException("not property"); }
  public final int         getTypeAccess()   { throw new CursorException("not property"); }
  public final BObject     get()             { throw new CursorException("not property"); }
  public final boolean     getBoolean()      { throw new CursorException("not property"); }
  public final int         getInt()          { throw new CursorException("not property"); }
  public final long        getLong()         { throw new CursorException("not property"); }
  public final float       getFloat()        { throw new CursorException("not property"); }
  public final double      getDouble()       { throw new CursorException("not property"); }
  public final String      getString()       { throw new CursorException("not property"); }
  public final Topic       topic()           { throw new CursorException("not topic"); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  ActionCursor(BComplex object, NAction[] frozen, DynamicTable dynamic)
  {
    this.object  = object;
    this.frozen  = frozen;
    this.dynamic = dynamic;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int index = -1;
  private BComplex object;
  private NAction[] frozen;
  private DynamicTable dynamic;
}
