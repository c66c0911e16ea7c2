package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * RangeOverlay represents a horizontal or vertical overlay representing 
 * a Range delimited by two points.  
 *
 */
public class RangeOverlay extends Overlay
{
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;
  
  public RangeOverlay(int orientation, double v1, double v2)
  {
    this(orientation, new Double(v1), new Double(v2));
  }

  public RangeOverlay(int orientation, float v1, float v2)
  {
    this(orientation, new Float(v1), new Float(v2));
  }

  public RangeOverlay(int orientation, int v1, int v2)
  {
    this(orientation, new Integer(v1), new Integer(v2));
  }

  public RangeOverlay(int orientation, long v1, long v2)
  {
    this(orientation, new Long(v1), new Long(v2));
  }
  
  public RangeOverlay(int orientation, Number v1, Number v2)
  {
    this.orientation = orientation;
    this.loc1 = v1;
    this.loc2 = v2;
  }
  
  public Number getLocation1()
  {
    return loc1;
  }

  public Number getLocation2()
  {
    return loc2;
  }

  public void setLocation1(Number value)
  {
    loc1 = value;
    fireModified();
  }

  public void setLocation2(Number value)
  {
    loc2 = value;
    fireModified();
  }

  public void setLocation1(double value)
  {
    setLocation1(new Double(value));
  }

  public void setLocation2(double value)
  {
    setLocation2(new Double(value));
  }

  public void setLocation1(float value)
  {
    setLocation1(new Float(value));
  }

  public void setLocation2(float value)
  {
    setLocation2(new Float(value));
  }

  public void setLocation1(int value)
  {
    setLocation1(new Integer(value));
  }

  public void setLocation2(int value)
  {
    setLocation2(new Integer(value));
  }

  public void setLocation1(long value)
  {
    setLocation1(new Long(value));
  }

  public void setLocation2(long value)
  {
    setLocation2(new Long(value));
  }


  /**
    * Get the color to use when drawing the overlay in XOR mode
    */
  public Color getXORColor()
  {
    return color;
  }
  
  public void setXORColor(Color value)
  {
    color = value;
    fireModified();
  }
  
  /**
    * Get the stroke used to draw the overlay.  If null, the
    * default stroke of the parent Graphics2D is used.
    */
  public Stroke getStroke()
  {
    return stroke;
  }
  
  /**
    * Set the stroke used to draw the overlay.  If null, the
    * default stroke of the parent Graphics2D is used.
    */
  public void setStroke(Stroke value)
  {
    stroke = value;
    fireModified();
  }

  /**
   * Fills a band across the whole plot between the two locations in XOR mode, so a second paint
   * over the same area restores the pixels beneath. The locations may be given in either order.
   */
  public void paint(Graphics g, int width, int height, ValueToPixel valueToPixel)
  {

    if (!isVisible()) return;
    
    Graphics2D g2 = (Graphics2D)g;
    // draw the overlay, using XOR mode
    g2.setColor(Color.white);
    // White is XORed with the overlay color, and the result depends on the pixels underneath.
    g2.setXORMode(color);
    Stroke preStroke = g2.getStroke();
    if (stroke != null)
      g2.setStroke(stroke);

    if (orientation == HORIZONTAL)
    {
      // Painting a horizontal band on a plot without a y mapping throws rather than drawing
      // nothing.
      if (!valueToPixel.hasY())
        throw new IllegalStateException("Horizontal range requires a y axis.");
      
      // draw a horizontal range  
      int y1 = valueToPixel.getYPixel(loc1);
      int y2 = valueToPixel.getYPixel(loc2);
      if (y1 < y2)
      {
        g2.fillRect(0, y1, width, y2-y1);
      }
      else  
      {
        // just swap them
        g2.fillRect(0, y2, width, y1-y2);
      }
    }
    else  // VERTICAL
    {
      if (!valueToPixel.hasX())
        throw new IllegalStateException("Vertical range requires a x axis.");
      
      // draw a vertical range  
      int x1 = valueToPixel.getXPixel(loc1);
      int x2 = valueToPixel.getXPixel(loc2);
      if (x1 < x2)
      {
        g2.fillRect(x1, 0, x2-x1, height);
      }
      else  
      {
        // just swap them
        g2.fillRect(x2, 0, x1-x2, height);
      }
    }

    // Restores normal paint mode and the caller's stroke, so later drawing on the same Graphics is
    // not XORed.
    g2.setPaintMode();
    g2.setStroke(preStroke);

  }
  
  private Color color = Color.black;
  private Stroke stroke;
  private Number loc1;
  private Number loc2;
  private int orientation;
}
