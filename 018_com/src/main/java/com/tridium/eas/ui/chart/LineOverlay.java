/*
 * Draws a single horizontal or vertical line across the chart at a data value. The location is
 * kept as a Number of any boxed type and turned into a pixel by the ValueToPixel passed to paint.
 * Each setter reports its change through fireModified.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class
  LineOverlay
  extends
  Overlay
{
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  /**
   * The primitive constructors only box the value.
   */
  public LineOverlay(int orientation, double location)
  {
    this(orientation, new Double(location));
  }

  public LineOverlay(int orientation, float location)
  {
    this(orientation, new Float(location));
  }

  public LineOverlay(int orientation, int location)
  {
    this(orientation, new Integer(location));
  }

  public LineOverlay(int orientation, long location)
  {
    this(orientation, new Long(location));
  }

  public LineOverlay(int orientation, Number location)
  {
    this.orientation = orientation;
    this.location = location;
  }

  public Number getLocation()
  {
    return location;
  }

  public void setLocation(Number location)
  {
    this.location = location;
    fireModified();
  }

  public void setLocation(double location)
  {
    setLocation(new Double(location));
  }

  public void setLocation(float location)
  {
    setLocation(new Float(location));
  }

  public void setLocation(int location)
  {
    setLocation(new Integer(location));
  }

  public void setLocation(long location)
  {
    setLocation(new Long(location));
  }

  public Color getColor()
  {
    return color;
  }

  public void setColor(Color color)
  {
    this.color = color;
    fireModified();
  }

  public Stroke getStroke()
  {
    return stroke;
  }

  public void setStroke(Stroke stroke)
  {
    this.stroke = stroke;
    fireModified();
  }

  public void paint(Graphics g, int width, int height, ValueToPixel r)
  {
    if (!isVisible())
      return;

    Graphics2D g2 = (Graphics2D)g;

    g2.setColor(color);

    Stroke origin = g2.getStroke();
    // Without its own stroke the line uses whatever stroke the Graphics already has.
    if (stroke != null)
      g2.setStroke(stroke);

    // Any orientation other than HORIZONTAL draws a vertical line; a missing axis for that
    // direction throws IllegalStateException.
    if (orientation == HORIZONTAL)
    {
      if (!r.hasY())
        throw new IllegalStateException("Horizontal line requires a y axis.");
      int y = r.getYPixel(location);
      g2.drawLine(0, y, width, y);
    }
    else
    {
      if (!r.hasX())
        throw new IllegalStateException("Vertical line requires a x axis.");
      int x = r.getXPixel(location);
      g2.drawLine(x, 0, x, height);
    }

    // Only the stroke is restored; the color set above stays on the Graphics.
    g2.setStroke(origin);
  }

  private int orientation;
  private Number location;
  private Stroke stroke;
  /**
   * Lines are black until setColor is called.
   */
  private Color color = Color.black;
}
