package com.tridium.eas.ui.widgets;

import java.util.EventObject;

/**
 * <code>DataEditedEvent</code> is simply an <code>EventObject</code>
 * which is used whenever objects have been created/modified/altered and
 * need to be passed along to listeners.  This event preserves the source
 * of the change and is simply an Object array.
 * <p>Note that the object array will most likely be an array of
 * <code>DbObject</code>'s, but that's not necessarily true, it could
 * be a simple Object array of <code>String</code> objects.  Please
 * check the object to determine what it is.
 */
public class DataEditedEvent extends EventObject
{
  private Object []editedData = null;

  /** Construct a new DataEditedEvent on <code>source</code>
   * with a single object array
   */
  public DataEditedEvent(Object source, Object editedItem)
  {
    // The single item is wrapped in a one-element array, so getEditedData never returns null from
    // this constructor.
    this(source, new Object[] { editedItem });
  }

  /** Construct a new DataEditedEvent on <code>source</code>
   * with an object array
   */
  public DataEditedEvent(Object source, Object [] editedData)
  {
    super(source);

    // The array is stored as passed, so later changes by the caller show in the event.
    this.editedData = editedData;
  }

  /** Return the array of object representing the edits */
  public Object[] getEditedData()
  {
    // Returns the stored array itself; listeners that modify it change what later listeners see.
    return editedData;
  }
}
