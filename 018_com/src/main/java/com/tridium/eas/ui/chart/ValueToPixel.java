/*
 * Declares value-to-pixel mapping for x and y, with hasX and hasY queries.
 */
package com.tridium.eas.ui.chart;

public interface ValueToPixel
{
  public boolean hasX();
  public int getXPixel(Object v);
  public boolean hasY();
  public int getYPixel(Object v);
}  // end ValueToPixel
