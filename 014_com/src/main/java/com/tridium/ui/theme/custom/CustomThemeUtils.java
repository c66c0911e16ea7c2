package com.tridium.ui.theme.custom;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * CustomThemeUtils contains convenience methods to aid in customized
 * painting.
 */
public class CustomThemeUtils
{
////////////////////////////////////////////////////////////////
// Paint Util
////////////////////////////////////////////////////////////////

  /** Direction constant. */
  public static final int UP = 0;
  /** Direction constant. */
  public static final int DOWN = 1;
  /** Direction constant. */
  public static final int LEFT = 2;
  /** Direction constant. */
  public static final int RIGHT = 3;

  /** Paint a 7x4 rectilinear arrow in the specified direction. */
  public static void paintArrow(Graphics g, int dir, RectGeom r)
  {
    // Coordinates are truncated to ints before painting.
    paintArrow(g, dir, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
  }

  /** Paint a 7x4 rectilinear arrow in the specified direction. */
  public static void paintArrow(Graphics g, int dir, double x, double y, double w, double h)
  {
    double arrowWidth = 7;
    double arrowHeight = 4;

    switch(dir)
    {
      case UP:
        // Each axis is centred and rounded to whole pixels; for w = h = 11, x gains 2 and y gains
        // round(3.5) + 2 = 6.
        x = x + Math.round((w - arrowWidth)/2);
        y = y + (Math.round((h - arrowHeight)/2) + arrowHeight/2);
        for(int i=0; i<arrowHeight; i++)
          g.strokeLine(x+i, y-i, x+arrowWidth-i-1, y-i);
        break;

      case DOWN:
        x = x + Math.round((w - arrowWidth)/2);
        y = y + Math.round((h - arrowHeight)/2);
        for(int i=0; i<arrowHeight; i++)
          g.strokeLine(x+i, y+i, x+arrowWidth-i-1, y+i);
        break;

      case LEFT:
        // Left and right swap width and height, so the 4-pixel depth runs horizontally.
        x = x + (Math.round((w - arrowHeight)/2) + arrowHeight/2);
        y = y + Math.round((h - arrowWidth)/2);
        for(int i=0; i<arrowHeight; i++)
          g.strokeLine(x-i, y+i, x-i, y+arrowWidth-i-1);
        break;

      case RIGHT:
        x = x + Math.round((w - arrowHeight)/2);
        y = y + Math.round((h - arrowWidth)/2);
        for(int i=0; i<arrowHeight; i++)
          g.strokeLine(x+i, y+i, x+i, y+arrowWidth-i-1);
        break;
    }
  }

}
