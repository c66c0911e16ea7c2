/*
 * Wraps an AWT Cursor as a MouseCursor, and toString delegates to that cursor.
 */
package com.tridium.ui.awt;

import java.awt.Cursor;

import javax.baja.ui.MouseCursor;

public class NMouseCursor
  extends MouseCursor
{
  public String toString()
  {
    return cursor.toString();
  }

  public NMouseCursor(Cursor cursor)
  {
    this.cursor = cursor;
  }
  
  public Cursor cursor;
}
