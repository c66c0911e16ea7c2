/*
 * Adapts a gx linear gradient brush to AWT. The constructor turns the brush's stops and angle once
 * into fractions, colors and two endpoints in a unit square. createContext then scales those
 * endpoints to the shape's user bounds and delegates to a new Batik LinearGradientPaint context.
 * The same object serves as Paint and PaintContext, and createContext must run before dispose,
 * getColorModel or getRaster, which forward to the stored context.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

import org.apache.batik.ext.awt.LinearGradientPaint;

/**
 * AwtLinearGradient implemented in terms of Batik LinearGradientPaint.
 */
public class AwtLinearGradient
  implements Paint, PaintContext
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public AwtLinearGradient(BBrush.LinearGradient gradient)
  {
    this.gradient = gradient;

    // get offsets and colors from brush stops
    BBrush.Stop[] brushStops = this.gradient.getStops();
    this.frac = new float[brushStops.length];
    this.cols = new Color[brushStops.length];
    for(int i=0; i<brushStops.length; i++)
    {
      // Offsets are divided by 100, so a stop offset of 25 becomes fraction 0.25.
      this.frac[i] = ((float)brushStops[i].getOffset())/100f;
      this.cols[i] = AwtEnv.peer(brushStops[i].getColor());
    }

    // convert angle to radians
    double a = gradient.getAngle();
    // Degrees to radians, then turned half a circle and negated for AWT's downward y axis.
    a = a/180.0*Math.PI;
    a += Math.PI;  // set angle to 180 off for translation to awt coordinates
    a = -a;        // reverse radians since y is reversed

    // initialize x1, y1 vertex
    double dw = 0.5;
    double dh = 0.5;
    double x = Math.cos(a)*dw;
    double y = Math.sin(a)*dh;
    this.x1 = Math.abs(x);
    this.y1 = Math.abs(y);
    // Scales the direction vector so its larger component is exactly 0.5, placing the point on the
    // edge of a square of half-side 0.5 about the origin; signs are then restored and 0.5 added to
    // move it into the unit square. At 45 degrees a is -5π/4, x is about -0.354 and y about 0.354,
    // giving start (0,1) and end (1,0), lower left to upper right; 0 degrees gives (0,0.5) to
    // (1,0.5).
    if (x1 > y1)
    {
      this.y1 = y1*dw/x1;
      this.x1 = dw;
    }
    else
    {
      this.x1 = x1*dh/y1;
      this.y1 = dh;
    }
    if (x < 0) this.x1 = -x1;
    if (y < 0) this.y1 = -y1;
    this.x1 += 0.5;
    this.y1 += 0.5;

    // x2, y2 is just opposite corner
    this.x2 = 1-this.x1;
    this.y2 = 1-this.y1;
  }

///////////////////////////////////////////////////////////////
// Paint
///////////////////////////////////////////////////////////////

  public int getTransparency()
  {
    // BITMASK is reported whatever the alpha of the stop colors.
    return Transparency.BITMASK;
  }

///////////////////////////////////////////////////////////////
// PaintContext
///////////////////////////////////////////////////////////////

  public PaintContext createContext(ColorModel cm,
                                    Rectangle deviceBounds,
                                    Rectangle2D userBounds,
                                    AffineTransform xform,
                                    RenderingHints hints)
  {
    // Unit-square points are mapped onto the user bounds; bounds (10,20,100,50) with x1 0 and y1 1
    // give (10,70).
    float x1 = (float)(userBounds.getX()+(userBounds.getWidth()*this.x1));
    float y1 = (float)(userBounds.getY()+(userBounds.getHeight()*this.y1));
    float x2 = (float)(userBounds.getX()+(userBounds.getWidth()*this.x2));
    float y2 = (float)(userBounds.getY()+(userBounds.getHeight()*this.y2));

    // if x1,x2 == y1,y2 then
    // we have a degenerate case and Batik breaks
    if (x1 == x2 && y1 == y2) y2 += 0.1;

    LinearGradientPaint p =
      new LinearGradientPaint(x1, y1, x2, y2, this.frac, this.cols);
    // A new Batik paint and context is built on each call and replaces the stored one.
    this.context =
      p.createContext(cm, deviceBounds, userBounds, xform, hints);
    return this;
  }

  public void dispose()
  {
    this.context.dispose();
  }

  public ColorModel getColorModel()
  {
    return this.context.getColorModel();
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    return context.getRaster(x, y, w, h);
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BBrush.LinearGradient gradient;
  private float[] frac;
  private Color[] cols;
  private double x1;
  private double y1;
  private double x2;
  private double y2;
  /**
   * Null until createContext runs.
   */
  private PaintContext context;

}
