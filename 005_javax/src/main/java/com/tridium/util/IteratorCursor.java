package com.tridium.util;

import java.util.Iterator;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * IteratorCursor provides a way to use a 
 * java.util.Iterator as a Baja cursor.  
 *
 */
public class IteratorCursor
  implements Cursor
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
    // The context is kept separately from the iterator and is never applied to the values.
    return context;
  }
  
  /**
   * Return the BObject we're cursoring over.
   * 
   * @return the BObject we're cursoring over.
   */    
  public BObject target()
  {
    return target;
  }
 
  /**
   * Move the cursor to the next entry.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean next()
  {
    if (values.hasNext())
    {
      // Each element must be a BObject, or this throws ClassCastException.
      current = (BObject)values.next();
      return true;
    }
    else
    {
      // After the end is reached, get() returns getValue(null).
      current = null;
      return false;
    }
  }

  /**
   * Move the cursor to the next entry which is not
   * a BBoolean, BInteger, BFloat or BString.
   * 
   * @return true if we have a valid current entry.
   */ 
  public boolean nextObject()
  {
    while(true)
    {
      if (!next()) return false;
      // Passes over boxed simple values and returns any other BObject.
      if (!(current instanceof BBoolean ||
          current instanceof BInteger || current instanceof BFloat ||
          current instanceof BString)) return true;
    }
  }
      
  /**
   * Move the cursor to the next entry which is a component.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean nextComponent()
  {
    while(true)
    {
      if (!next()) return false;
      // A null element throws NullPointerException here.
      if (current.isComponent()) return true;
    }
  }
  
  /**
   * Move to the next entry which is an instance of the specified class.
   * 
   * @return true if we have a valid current entry.
   */
  public boolean next(Class c)
  {
    while(true)
    {
      if (!next()) return false;
      // The filter tests the raw element, not the result of getValue.
      if (c.isInstance(current)) return true;
    }
  }
  
  /**
   * Get the current BObject.
   */
  public final BObject get()
  {
    // Final, so that subclasses customize conversion only through getValue.
    return getValue(current);
  }

  /**
   * So people can extend IteratorCursor and do conversion 
   * on the objects received from the java.util.Iterator.
   */

  protected BObject getValue(BObject obj)
  {
    // Called on every get(), with null once the iterator is exhausted.
    return obj;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor which allows the caller to provide
   * the parent BObject and java.util.Iterator while assuming
   * null context for security validation.
   * 
   * @param target the parent BObject of the iterator.
   * @param values the iterator to cursor over.
   */
  public IteratorCursor(BObject target, java.util.Iterator values)
  {
    this(target, values, null);
  }

  /**
   * Constructor which allows the caller to provide
   * the parent BObject and java.util.Iterator.
   * 
   * @param target the parent BObject of the iterator.
   * @param values the iterator to cursor over.
   * @param context  Context for security validation.
   */
  public IteratorCursor(BObject target, java.util.Iterator values, 
                        Context context)
  {
    this.target = target;
    // The iterator is shared, not copied; advancing it elsewhere skips entries here.
    this.values = values;
    this.context = context;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BObject target;
  private Iterator values;
  private BObject current;
  private Context context;
}
