/*
 * A SlotCursor with no entries: each advance method returns false, get returns null, and each
 * method that would read a current slot or its value throws CursorException, because there is
 * never a current entry. Only the target and context given to the constructor are kept and
 * returned.
 */
package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * A SlotCursor with no entries.
 */
public class EmptySlotCursor
  implements SlotCursor
{
  public Context getContext() { return context; }
  public BObject get() { return null; }
  public boolean next() { return false; }
  public boolean next(Class c) { return false; }
  public boolean nextComponent() { return false; }
  /**
   * Returns the constructor's target unchanged; it and getContext are the only accessors that work
   * without a current entry.
   */
  public BObject target() { return target; }
  public boolean nextObject() { return false; }
  public Slot slot() { throw new CursorException("Empty Slot Cursor"); }
  public Property property() { throw new CursorException("Empty Slot Cursor"); }
  public Action action() { throw new CursorException("Empty Slot Cursor"); }
  public Topic topic() { throw new CursorException("Empty Slot Cursor"); }
  /**
   * This throws rather than returning a value, so no slot accessor may be called here; callers
   * should see a false advance first.
   */
  public int getTypeAccess() { throw new CursorException("Empty Slot Cursor"); }
  public boolean getBoolean() { throw new CursorException("Empty Slot Cursor"); }
  public int getInt() { throw new CursorException("Empty Slot Cursor"); }
  public long getLong() { throw new CursorException("Empty Slot Cursor"); }
  public float getFloat() { throw new CursorException("Empty Slot Cursor"); }
  public double getDouble() { throw new CursorException("Empty Slot Cursor"); }
  public String getString() { throw new CursorException("Empty Slot Cursor"); }

  public EmptySlotCursor(BObject target, Context context) 
  { 
    this.target = target;
    this.context = context; 
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BObject target;
  private Context context;

}
