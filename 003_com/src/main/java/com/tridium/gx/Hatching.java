package com.tridium.gx;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;

/**
 * Hatching fills a rectangle with diagonal hatch lines.
 */
public interface Hatching
{
  /**
   * Colour of the hatch lines drawn by later fillRect calls.
   */
  public void setColor(BColor color);
  public void fillRect(Graphics g, double x, double y, double w, double h);
}
