/*
 * Adapts a radial-gradient brush to AWT painting: stop offsets and the center, focal and radius
 * values are held as percentages and become fractions at construction. Each createContext call
 * scales those fractions to the shape's user bounds, builds a Batik RadialGradientPaint and keeps
 * its context. The object returns itself as the PaintContext and forwards the color model, rasters
 * and dispose to that stored context, so createContext must run before those calls, and each new
 * call replaces the context.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.baja.gx.BBrush;

import org.apache.batik.ext.awt.RadialGradientPaint;

public class AwtRadialGradient
  implements Paint, PaintContext
{
  public AwtRadialGradient(BBrush.RadialGradient g)
  {
    gradient = g;

    BBrush.Stop[] stops = g.getStops();
    frac = new float[stops.length];
    cols = new Color[stops.length];
    for(int i=0; i<stops.length; ++i)
    {
      // A stop offset of 50 becomes the fraction 0.5.
      frac[i] = (float) stops[i].getOffset() / 100f;
      cols[i] = AwtEnv.peer(stops[i].getColor());
    }

    cx     = g.getCenter().x / 100.0;
    cy     = g.getCenter().y / 100.0;
    radius = g.getRadius()   / 100.0;
    fx     = g.getFocal().x  / 100.0;
    fy     = g.getFocal().y  / 100.0;
  }

  public int getTransparency()
  {
    return BITMASK;
  }

  public PaintContext createContext(ColorModel model,
                                    Rectangle deviceBounds,
                                    Rectangle2D userBounds,
                                    AffineTransform toDeviceSpace,
                                    RenderingHints hints)
  {
    // With center x at 50 and bounds starting at x 10 and 200 wide, x = 10 + 200 * 0.5 = 110.
    float x     = (float) (  userBounds.getX() + userBounds.getWidth()  * cx);
    float y     = (float) (  userBounds.getY() + userBounds.getHeight() * cy);
    float fdistx = (float) (  userBounds.getX() + userBounds.getWidth()  * fx);
    float fdisty = (float) (  userBounds.getY() + userBounds.getHeight() * fy);
    // The radius fraction scales the longer side of the bounds: with radius 50 and bounds 200 by
    // 100, r is 0.5 * 200 = 100.
    float r     = (float) (Math.max(userBounds.getWidth(), userBounds.getHeight()) * radius);

    Paint p = new RadialGradientPaint(x, y, r, fdistx, fdisty, frac, cols);
    context = p.createContext(model, deviceBounds, userBounds, toDeviceSpace, hints);

    return this;
  }

  public void dispose()
  {
    context.dispose();
  }

  public ColorModel getColorModel()
  {
    return context.getColorModel();
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    return context.getRaster(x, y, w, h);
  }

  private BBrush.RadialGradient gradient;
  private float[] frac;
  private Color[] cols;
  private double cx, cy, radius, fx, fy;
  private PaintContext context;
}
