/*
 * A Cursor with nothing to visit: each advance method returns false at once, so a caller's loop
 * body never runs, and get returns null.
 */
package com.tridium.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * A Cursor with no entries.
 */
public class EmptyCursor
  implements Cursor
{
  public Context getContext() { return context; }
  public BObject get() { return null; }
  public boolean next() { return false; }
  public boolean nextComponent() { return false; }
  public boolean next(Class c) { return false; }

  /**
   * Keeps only the context, which getContext hands back unchanged.
   */
  public EmptyCursor(Context context) 
  { 
    this.context = context; 
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Context context;

}
