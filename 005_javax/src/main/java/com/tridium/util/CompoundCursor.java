package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * CompoundCursor provides a way to combine a list
 * of Cursor instances into a single Cursor.  
 *
 */
public class CompoundCursor
  implements SlotCursor
{

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  /**
   * Get the Context in which this Cursor is to validate
   * access controls.
   */
  public Context getContext()
  {
    // This context is independent of the contexts held by the delegates.
    return context;
  }
  
  /**
   * Return the BObject we're cursoring over.
   * 
   * @return the BObject we're cursoring over.
   */    
  public BObject target()
  {
    // Reads the active delegate; once every delegate is exhausted, index equals subs.length and
    // this throws ArrayIndexOutOfBoundsException.
    return ((SlotCursor)subs[index]).target();
  }
 
  /**
   * Move the cursor to the next entry.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean next()
  {
    boolean result = false;
  
    // The delegate at index is never reset, so an exhausted compound stays exhausted.
    if(index ==  subs.length) {
        // at end all cursors have returned false
        return false;
    }

    // Delegates are visited in array order; an empty delegate is passed over with no entry.
    while (index != subs.length && !subs[index].next()) {
        index++;
    }
  
    if (index != subs.length) {
        result = true;
    }
      
    return result;
  }

  /**
   * Move the current delegate to its next entry which is 
   * a non-component BObject slot.
   * 
   * @return true if we have a valid current entry.
   */ 
  public boolean nextObject()
  {
    // Like next(), moves on to later delegates when the active one is exhausted.
    while (index != subs.length && !((SlotCursor)subs[index]).nextObject()) {
        index++;
    }
    return index != subs.length;
  }
      
  /**
   * Move the cursor to the next entry which is a component.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean nextComponent()
  {
    // Like nextObject, this moves on to later delegates when the active one is exhausted.
    while (index != subs.length && !subs[index].nextComponent()) {
        index++;
    }
    return index != subs.length;
  }
  
  /**
   * Move to the next entry which is an instance of the specified class.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean next(Class c)
  {
    // A false result from the active delegate moves on to later delegates.
    while (index != subs.length && !subs[index].next(c)) {
        index++;
    }
    return index != subs.length;
  }
  
////////////////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////////////////
  
  /**
   * Get the current slot.
   */
  public Slot slot()
  {
    return ((SlotCursor)subs[index]).slot();
  }
  
  /**
   * Return property if current.
   */
  public Property property()
  {
    return ((SlotCursor)subs[index]).property();
  }
  
  /**
   * Return current type and access rules access; or -1
   * if not a type or no access rules data is available.
   */
  public int getTypeAccess()
  {
    return ((SlotCursor)subs[index]).getTypeAccess();
  }

  /**
   * Return action if current.
   */
  public Action action()
  {
    // Every SlotCursor method assumes that each delegate is a SlotCursor; other Cursor types fail
    // with ClassCastException.
    return ((SlotCursor)subs[index]).action();
  }

  /**
   * Return topic if current.
   */
  public Topic topic()
  {
    return ((SlotCursor)subs[index]).topic();
  }
  
  /**
   * Get the current BObject.
   */
  public BObject get()
  {
    // Uses the plain Cursor interface, so it works with any kind of delegate.
    return subs[index].get();
  }
  
  /**
   * Get the current slot as a boolean or throw ClassCastException.
   */
  public boolean getBoolean()
  {
    return ((SlotCursor)subs[index]).getBoolean();
  }
  
  /**
   * Get the current slot as an int or throw ClassCastException.
   */
  public int getInt()
  {
    return ((SlotCursor)subs[index]).getInt();
  }

  /**
   * Get the current slot as a long or throw ClassCastException.
   */
  public long getLong()
  {
    return ((SlotCursor)subs[index]).getLong();
  }

  /**
   * Get the current slot as a float or throw ClassCastException.
   */
  public float getFloat()
  {
    return ((SlotCursor)subs[index]).getFloat();
  }

  /**
   * Get the current slot as a double or throw ClassCastException.
   */
  public double getDouble()
  {
    return ((SlotCursor)subs[index]).getDouble();
  }

  /**
   * Get the current slot as a string or throw ClassCastException.
   */
  public String getString()
  {
    return ((SlotCursor)subs[index]).getString();
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Construct with an empty list of delegates.
   */
  public CompoundCursor()
  {
    // With no delegates, next() returns false at once.
    this(new Cursor[]{}, null, null);
  }
  
  /**
   * Constructor which allows the caller to provide
   * a list of delegates to combine.
   * 
   * @param subs the list of cursors to combine.
   * @param context  Context for security validation.
   */
  public CompoundCursor(Cursor[] subs, Context context)
  {
    this(subs, context, null);
  }

  /**
   * Constructor which allows the caller to provide
   * a list of delegates to combine.
   * 
   * @param subs the list of cursors to combine.
   * @param context  Context for security validation.
   * @param mode  not used.
   */
  public CompoundCursor(Cursor[] subs, Context context,
    Type mode)
  {
    // The array is kept by reference; the mode argument is ignored.
    this.subs = subs;
    this.context = context;
    this.index = 0;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private Cursor[] subs;
  /**
   * Position of the active delegate, in the range 0 to subs.length; subs.length marks the end.
   */
  private int index;
  private Context context;
}
