/*
 * Walks the property slots of one BComplex, frozen slots first and then dynamic ones, as a single
 * sequence. A cursor starts before the first slot. next and the filtered next methods advance one
 * shared index, and every accessor then reads the slot, or its value on the target object, at that
 * index. The cursor carries no context.
 */
package com.tridium.sys.schema;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

final class PropertyCursor
  implements SlotCursor
{

////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////

  public final BObject target() { return object; }
  
  public final Context getContext() { return null; }

  public final boolean next()
  {
    boolean result = false;
    // The index runs from -1 up to count, so accessors are only meaningful after next has returned
    // true; before that, index -1 falls outside the frozen array.
    if (++index < count) result = true;
    return result;
  }

  public final boolean nextObject()
  {
    // A slot whose check throws a RuntimeException is logged at trace level and skipped, so
    // iteration goes on to the next slot instead of stopping.
    while (++index < count)
    {
      try
      {
        Property p = property();
        // type access 7 marks an object-valued property
        if (p.getTypeAccess() == 7)
          return true;
      }
      catch(RuntimeException e)
      {
        if (log.isTraceOn())
          log.trace(e.getMessage(), e);
      }
    }
    return false;
  }

  public final boolean nextComponent()
  {
    while (++index < count)
    {
      try
      {
        Property p = property();
        // The type access test comes first, so get is only called for object-valued properties.
        if (p.getTypeAccess() == 7 && object.get(p).isComponent())
          return true;
      }
      catch(RuntimeException e)
      {
        if (log.isTraceOn())
          log.trace(e.getMessage(), e);
      }
    }
    return false;
  }

  public final boolean next(Class type)
  {
    while (++index < count)
    {
      try
      {
        Property p = property();
        // Matches when the property's current value is an instance of the given Java class; a null
        // value never matches.
        if (p.getTypeAccess() == 7 && type.isInstance(object.get(p)))
          return true;
      }
      catch(RuntimeException e)
      {
       e.printStackTrace();
      }
    }
    return false;
  }

  public final Slot slot()
  {
    // Combined index: with 3 frozen slots and 2 dynamic ones, index 4 maps to dynamic.slots[4-3],
    // which is dynamic.slots[1].
    if (index < frozen.length) return frozen[index];
    else return dynamic.slots[index-frozen.length];
  }

  public final Property property()
  {
    if (index < frozen.length) return frozen[index];
    else return dynamic.slots[index-frozen.length];
  }

  public final int getTypeAccess()
  {
    if (index < frozen.length) return frozen[index].typeAccess;
    else return dynamic.slots[index-frozen.length].typeAccess;
  }

  /**
   * The typed getters read through the target object on each call, so they see the current value
   * rather than one captured when the cursor advanced.
   */
  public final BObject get()
  {
    if (index < frozen.length) return object.get(frozen[index]);
    else return object.get(dynamic.slots[index-frozen.length]);
  }

  public final boolean getBoolean()
  {
    if (index < frozen.length) return object.getBoolean(frozen[index]);
    else return object.getBoolean(dynamic.slots[index-frozen.length]);
  }

  public final int getInt()
  {
    if (index < frozen.length) return object.getInt(frozen[index]);
    else return object.getInt(dynamic.slots[index-frozen.length]);
  }

  public final long getLong()
  {
    if (index < frozen.length) return object.getLong(frozen[index]);
    else return object.getLong(dynamic.slots[index-frozen.length]);
  }

  public final float getFloat()
  {
    if (index < frozen.length) return object.getFloat(frozen[index]);
    else return object.getFloat(dynamic.slots[index-frozen.length]);
  }

  public final double getDouble()
  {
    if (index < frozen.length) return object.getDouble(frozen[index]);
    else return object.getDouble(dynamic.slots[index-frozen.length]);
  }

  public final String getString()
  {
    if (index < frozen.length) return object.getString(frozen[index]);
    else return object.getString(dynamic.slots[index-frozen.length]);
  }

  public final Action action() 
  {
    Slot slot = slot();
    if (slot.isAction()) return slot.asAction();
    throw new CursorException("not action");
  }

  public final Topic topic() 
  {
    Slot slot = slot();
    if (slot.isTopic()) return slot.asTopic();
    throw new CursorException("not topic");
  }

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  PropertyCursor(BComplex object, NProperty[] frozen, DynamicTable dynamic)
  {
    this.object  = object;
    this.frozen  = frozen;
    this.dynamic = dynamic;
    // Without a dynamic table only the frozen slots are visited; the dynamic part is bounded by
    // dynamic.count, not by the length of its slots array.
    this.count = (dynamic == null) ? frozen.length : frozen.length + dynamic.count;
  }

////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////

  private static final Log log = Log.getLog("baja.PropertyCursor");

  private BComplex object;
  private NProperty[] frozen;
  private DynamicTable dynamic;
  private int index = -1;
  private int count;

}
