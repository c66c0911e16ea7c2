/*
 * Draws gx geometry on a plain AWT Graphics while keeping its own x/y scale factors instead of
 * Graphics2D transforms. A scale transform only sets sx and sy, and every coordinate and size then
 * goes through scaleX/scaleY, which multiply and truncate to int, before reaching the Graphics
 * call. push and pop save and restore those factors on a private stack alongside the superclass
 * state, so they must be called in pairs. Brushes are reduced to one colour, pens are only stored,
 * anti-aliasing is ignored and transform cases other than translate and scale are skipped.
 */
package com.tridium.gx.awt.me;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.AwtGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;

public class AwtMeGraphics
  extends AwtGraphics
{
  public void useAntiAliasing(boolean antiAliased)
  {
    // anti-aliasing is not supported
  }

  public void setBrush(BBrush brush)
  {
    this.brush = brush;
    BBrush.Paint paint = brush.getPaint();
    if (paint instanceof BBrush.Solid)
    {
      BBrush.Solid solid = (BBrush.Solid)paint;
      g.setColor(AwtEnv.peer(solid.getColor()));
      //only invert for solid paint
      if (brush.getPaint() instanceof BBrush.Inverse)
        g.setXORMode(Color.white);
      else
        g.setPaintMode();
    }
    else if (paint instanceof BBrush.Gradient)
    {
      //use the first stop color for now
      BBrush.Gradient gradient = (BBrush.Gradient)paint;
      // Only the colour of the first stop is used, so a gradient is painted as a flat colour.
      BBrush.Stop s0 = gradient.getStops()[0];
      g.setColor(AwtEnv.peer(s0.getColor()));
    }
    else //texture
    {
      // Any paint that is neither solid nor gradient is drawn in white.
      g.setColor(Color.white);
    }
  }

  public void setPen(BPen pen)
  {
    // The pen is kept but none of the drawing calls in this class read it.
    this.pen = pen;
  }

  public void transform(BTransform transform)
  {
    int num = transform.size();
    for (int i = 0; i < num; ++i)
    {
      BTransform.Transform t = transform.getTransform(i);
      switch (t.getTransformCase())
      {
        case 1: // translate
          // TODO: is this slow?
          BTransform.Translate translate = (BTransform.Translate)t;
          // Translation is scaled by the current factors and truncated to whole pixels.
          g.translate(scaleX(translate.getX()), scaleY(translate.getY()));
          break;
        case 2: // scale
          // TODO: is this slow?
          BTransform.Scale scale = (BTransform.Scale)t;
          // A scale replaces the current factors instead of multiplying them: sx 2 followed by
          // scale 3 gives sx 3, not 6.
          sx = scale.getX();
          sy = scale.getY();
          break;
      }
    }
  }

  public void translate(double x, double y)
  {
    // The Graphics translation accumulates in whole pixels; with sx 1.5, x 3 becomes 4.
    g.translate(scaleX(x), scaleY(y));
  }

  public void clip(double x, double y, double w, double h)
  {
    // Origin and size are truncated separately, so with sx 1.5, x 1 and w 1 both become 1 and the
    // clip can lose a fraction of a pixel.
    g.clipRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
  }

  public void stroke(IGeom geom) 
  {
    switch (geom.getGeomCase())
    {
      case 1: // line
        ILineGeom lineGeom = (ILineGeom)geom;
        strokeLine(lineGeom.x1(), lineGeom.y1(), lineGeom.x2(), lineGeom.y2());
        break;

      case 2: // rect
        IRectGeom rect = (IRectGeom)geom;
        strokeRect(rect.x(), rect.y(), rect.width(), rect.height());
        break;
        
      case 3: // ellipse
        IEllipseGeom ellipse = (IEllipseGeom)geom;
        g.drawOval(scaleX(ellipse.x()), scaleY(ellipse.y()), scaleX(ellipse.width()), scaleY(ellipse.height()));
        break;

      case 4: // polygon
        IPolygonGeom polygon = (IPolygonGeom)geom;
        int count = polygon.size();
        int[] xPoints = new int[count];
        int[] yPoints = new int[count];
        for (int i = 0; i < count; ++i)
        {
          xPoints[i] = scaleX(polygon.x(i));
          yPoints[i] = scaleY(polygon.y(i));
        }

        g.drawPolygon(xPoints, yPoints, count);
        break;
        
      //TODO: remove the extra peer stuff when times comes  
      case 5: // path
        // The peer is created on first use and cached on the geom; a closed path draws its polygon
        // rescaled through poly, an open one draws the stored points as a polyline.
        AwtMeGeomPeer.Path p = (AwtMeGeomPeer.Path)AwtMeEnv.peer(geom);
        if (p.polygon != null)
        {
          g.drawPolygon(poly(p.polygon));
        }
        else
        {
          int[] xppoints = new int[p.size];
          int[] yppoints = new int[p.size];
          for (int i = 0; i < p.size; i++)
          {
            xppoints[i] = scaleX(p.x[i]);
            yppoints[i] = scaleY(p.y[i]);
          }
          g.drawPolyline(xppoints, yppoints, p.size);
        }
        break;
    }
  }

  public void fill(IGeom geom) 
  {
    switch (geom.getGeomCase())
    {
      case 1: // line
        ILineGeom lineGeom = (ILineGeom)geom;
        // A line has no area, so filling it strokes it.
        strokeLine(lineGeom.x1(), lineGeom.y1(), lineGeom.x2(), lineGeom.y2());
        break;

      case 2: // rect
        IRectGeom rect = (IRectGeom)geom;
        fillRect(rect.x(), rect.y(), rect.width(), rect.height());
        break;
        
      case 3: // ellipse
        IEllipseGeom ellipse = (IEllipseGeom)geom;
        g.fillOval(scaleX(ellipse.x()), scaleY(ellipse.y()), scaleX(ellipse.width()), scaleY(ellipse.height()));
        break;
        
      case 4: // polygon
        IPolygonGeom polygon = (IPolygonGeom)geom;
        int count = polygon.size();
        int[] xPoints = new int[count];
        int[] yPoints = new int[count];
        for (int i = 0; i < count; ++i)
        {
          xPoints[i] = scaleX(polygon.x(i));
          yPoints[i] = scaleY(polygon.y(i));
        }
        
        g.fillPolygon(xPoints, yPoints, count);
        break;
        
      //TODO: remove peer trick
      case 5: // path
        AwtMeGeomPeer.Path p = (AwtMeGeomPeer.Path)AwtMeEnv.peer(geom);
        // An open path has no polygon and so draws nothing when filled.
        if (p.polygon != null)
          g.fillPolygon(poly(p.polygon));
        break;
    }
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // A zero-length line is drawn as an unscaled 1 by 1 pixel so that it still shows.
    if (x1 == x2 && y1 == y2)
      g.fillRect(scaleX(x1), scaleY(y1), 1, 1);
    else
      g.drawLine(scaleX(x1), scaleY(y1), scaleX(x2), scaleY(y2));
  }

  public void fillRect(double x, double y, double w, double h)
  {
    g.fillRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
  }

  public void strokeRect(double x, double y, double w, double h)
  {
    g.drawRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
  }

  public void push()
  {
    super.push();
    // The current factors are snapshotted so pop can restore them; a pop without a matching push
    // empties the Stack and throws.
    GxState cur = new GxState();
    cur.sx = sx;
    cur.sy = sy;
    stack.push(cur);
  }

  public void pop()
  {
    super.pop();
    GxState cur = (GxState)stack.pop();
    sx = cur.sx;
    sy = cur.sy;
  }

  /**
   * The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
   */
  private final int scaleX(double v) { return (int)(v * sx); }
  private final int scaleY(double v) { return (int)(v * sy); }

  /**
   * Builds a new scaled Polygon so that the peer's cached, unscaled points stay unchanged for
   * later draws.
   */
  private final Polygon poly(Polygon p)
  {
    int[] xppoints = new int[p.npoints];
    int[] yppoints = new int[p.npoints];
    for (int i = 0; i < p.npoints; i++)
    {
      xppoints[i] = scaleX(p.xpoints[i]);
      yppoints[i] = scaleY(p.ypoints[i]);
    }
    return new Polygon(xppoints, yppoints, p.npoints);
  }

  /**
   * Starts with an empty stack and a scale of 1, so coordinates pass through unchanged until a
   * scale transform arrives.
   */
  private final void init()
  {
    stack = new Stack();
    sx = 1;
    sy = 1;
  }

  public AwtMeGraphics(Graphics2D g)
  {
    super(g);
    init();
  }

  /**
   * Holds one saved pair of scale factors for push and pop.
   */
  class GxState
  {
    public double sx;
    public double sy;
  }

  private Stack stack;
  private double sx;
  private double sy;
}
