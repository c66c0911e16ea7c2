package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * SlotsCursor implements the SlotCursor interface for BComplex.getSlots.
 * 
 * 
 */
final class SlotsCursor implements SlotCursor
{

////////////////////////////////////////////////////////////////
// methods - SlotCursor
////////////////////////////////////////////////////////////////

  /**
   * Get the target object for this cursor.
   */
  public final BObject target()
  { 
    return object; 
  }

  /**
   * Get the object's Context if any.
   */
  public final Context getContext()
  { 
    // This cursor never carries a Context.
    return null; 
  }

  /**
   * Advance to the next slot.
   */
  public final boolean next()
  {  
    // index starts at -1, so the first call moves to slot 0; slots run frozen first, then dynamic.
    return ++index < count; 
  }

  /**
   * Advance to the next slot which is an object property.
   */
  public final boolean nextObject()
  { 
    // A slot that throws while being inspected is logged and skipped, so iteration continues over
    // the remaining slots.
    while (++index < count)
      try
      { 
        Slot slot = (slot());
        if (slot.isProperty())
        {
          // 7 is the object type access
          if (slot.asProperty().getTypeAccess() == 7)
            return true;
        }
      }
      catch (RuntimeException e) { e.printStackTrace(); }
    return false;
  }

  /**
   * Advance to the next slot which is a child BComponent.
   */
  public final boolean nextComponent()
  { 
    while (++index < count)
      try
      {
        Slot slot = (slot());
        if (slot.isProperty())
        {
          Property p = slot.asProperty();
          // Only object-valued properties can hold a component, so primitive properties are
          // skipped before get is called.
          if (p.getTypeAccess() == 7)
            if (object.get(p).isComponent())
              return true;
        }
      }
      catch (RuntimeException e) { e.printStackTrace(); }
    return false;
  }

  /**
   * Advance to the next slot which is instance of the specified class.
   */
  public final boolean next(Class targetType)
  { 
    while (++index < count)
      try
      {
        Slot slot = (slot());
        if (slot.isProperty())
        {
          Property p = slot.asProperty();
          // The type access check prevents boxing primitive properties before the instance test.
          if (p.getTypeAccess() == 7)
            if (targetType.isInstance(object.get(p)))
              return true;
        }
      }
      catch (RuntimeException e) { e.printStackTrace(); }
    return false;
  }

  /**
   * Get the target Slot for the cursor.
   */
  public final Slot slot()
  { 
    // Indices past the frozen array map into the dynamic table, e.g. with 3 frozen slots, index 4
    // reads dynamic.slots[1].
    return index < frozen.length ? frozen[index] : dynamic.slots[index - frozen.length]; 
  }

  /**
   * Get the cursor Slot as a Property or throw an exception.
   */
  public final Property property()
  { 
    return slot().asProperty(); 
  }

  /**
   * Get the cursor Property's type access or throw exception.
   */
  public final int getTypeAccess()
  { 
    return slot().asProperty().getTypeAccess(); 
  }

////////////////////////////////////////////////////////////////
// methods - SlotCursor Slot type specialized accessors
////////////////////////////////////////////////////////////////

  /**
   * Get the value of the cursor Property as a BObject.
   */
  public final BObject get()
  { 
    return object.get(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as a boolean.
   */
  public final boolean getBoolean()
  { 
    return object.getBoolean(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as an int.
   */
  public final int getInt()
  { 
    return object.getInt(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as a long.
   */
  public final long getLong()
  { 
    return object.getLong(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as a float.
   */
  public final float getFloat()
  { 
    return object.getFloat(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as a double.
   */
  public final double getDouble()
  { 
    return object.getDouble(slot().asProperty()); 
  }

  /**
   * Get the value of the cursor Property as a String.
   */
  public final String getString()
  { 
    return object.getString(slot().asProperty()); 
  }

  /**
   * Get the cursor Slot as an Action or throw an exception.
   */
  public final Action action()
  { 
    return slot().asAction(); 
  }

  /**
   * Get the cursor Slot as a Topic or throw an exception.
   */
  public final Topic topic()
  { 
    return slot().asTopic(); 
  }

  ////////////////////////////////////////////////////////////////
  // fields
  ////////////////////////////////////////////////////////////////

  private int count;
  /**
   * -1 means the cursor is positioned before the first slot, so slot() is invalid until next
   * succeeds.
   */
  private int index = -1;
  private BComplex object;
  private NSlot[] frozen;
  private DynamicTable dynamic;

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  SlotsCursor(BComplex obj, NSlot[] frozen, DynamicTable dynamic)
  {
    this.object = obj;
    this.frozen = frozen;
    this.dynamic = dynamic;
    // The dynamic count is captured once, so slots added to the table later are not visited by
    // this cursor.
    this.count = dynamic == null ? frozen.length : frozen.length + dynamic.count;
  }

}
