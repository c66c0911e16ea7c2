package com.tridium.gx;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;

/**
 * GraphPaper fills a rectangle with grid lines of a given
 * spacing and colour.
 */
public interface GraphPaper
{
  /**
   * Spacing between the grid lines drawn by fillRect.
   */
  public void setSize(int size);
  public void setColor(BColor color);
  public void fillRect(Graphics g, double x, double y, double w, double h);
}
