package com.tridium.install.installable;

import javax.baja.sys.Cursor;

/**
 * ClosableCursor is a cursor whose source is released by close().
 */
public interface ClosableCursor
  extends Cursor
{
  /**
   * Callers close the cursor when done, even if they did not iterate it to the end.
   */
  public void close();
}
