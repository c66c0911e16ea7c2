/*
 * Wraps gx geometry objects in AWT Shape peers so hit testing can be handed to java.awt.geom. make
 * picks a peer class from the geometry's case code, each peer supplies shape() and a bounding box,
 * and the shared contains and intersects methods test against that shape. Line, Rect and Ellipse
 * keep one reusable AWT shape and reload it from their geometry on every shape() call. Polygon and
 * Path instead build an ExtendedGeneralPath once in their constructor, and PathPeer works out its
 * bounds from it lazily. Path walks SVG-style segment commands, carrying the current point, the
 * subpath start and the last curve control point from one segment to the next.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.DefaultGeomPeer;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;

import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;

/**
 * AwtGeomPeer is the base class for standard Java integration
 * with AWT Geom.
 *
 */
public abstract class AwtGeomPeer
  extends DefaultGeomPeer
{

  ///////////////////////////////////////////////////////////////
  // Factory
  ///////////////////////////////////////////////////////////////

  public static DefaultGeomPeer make(IGeom g)
  {
    // Codes 1 to 5 each pair with the interface the argument is cast to; if the code and the real
    // type disagree the cast throws ClassCastException, and any other code falls through to the
    // IllegalStateException below.
    switch(g.getGeomCase())
    {
      case 1: return new Line((ILineGeom)g);
      case 2: return new Rect((IRectGeom)g);
      case 3: return new Ellipse((IEllipseGeom)g);
      case 4: return new Polygon((IPolygonGeom)g);
      case 5: return new Path((IPathGeom)g);
    }
    throw new IllegalStateException();
  }

///////////////////////////////////////////////////////////////
// over-ridable
//////////////////////////////////////////////////////////////

  public abstract Shape shape();

///////////////////////////////////////////////////////////////
// Hit Testing
///////////////////////////////////////////////////////////////

  public boolean contains(double x, double y)
  {
    // shape() is called afresh for each test, which for Line, Rect and Ellipse first reloads the
    // shape from the geometry's current values.
    return shape().contains(x, y);
  }

  public boolean contains(IGeom g)
  {
    // Only the rectangle toRect returns for g is tested, so a non-rectangular g is judged by that
    // box.
    IRectGeom r = toRect(g);
    return shape().contains(r.x(), r.y(), r.width(), r.height());
  }

  public boolean contains(double x, double y, double w, double h)
  {
    return shape().contains(x, y, w, h);
  }

  public boolean intersects(IGeom g)
  {
    IRectGeom r = toRect(g);
    return shape().intersects(r.x(), r.y(), r.width(), r.height());
  }

  public boolean intersects(double x, double y, double w, double h)
  {
    return shape().intersects(x, y, w, h);
  }

///////////////////////////////////////////////////////////////
// Line
///////////////////////////////////////////////////////////////

  public static class Line
    extends AwtGeomPeer
  {
    Line(ILineGeom g) { this.geom = g; }

    public final IGeom geom() { return this.geom; }
    /**
     * The same Line2D.Double is reset and returned on every call, so a caller holding an earlier
     * result sees it change on the next call.
     */
    public final Shape shape() { shape.setLine(geom.x1(), geom.y1(), geom.x2(), geom.y2()); return shape; }

    /**
     * Bounding box of the two endpoints in either order; endpoints (5,2) and (1,8) give x 1, y 2,
     * width 4, height 6.
     */
    public final double x()      { return Math.min(geom.x1(), geom.x2()); }
    public final double y()      { return Math.min(geom.y1(), geom.y2()); }
    public final double width()  { return  Math.max(geom.x1(), geom.x2()) - x(); }
    public final double height() { return  Math.max(geom.y1(), geom.y2()) - y(); }

    ILineGeom geom;
    Line2D.Double shape = new Line2D.Double();
  }

///////////////////////////////////////////////////////////////
// Rect
///////////////////////////////////////////////////////////////

  public static class Rect
    extends AwtGeomPeer
  {
    Rect(IRectGeom g) { this.geom = g; }

    public final IGeom geom() { return this.geom; }
    /**
     * As with Line, one Rectangle2D.Double is reloaded and handed out on every call.
     */
    public final Shape shape() { shape.setRect(geom.x(), geom.y(), geom.width(), geom.height()); return shape; }

    public final double x()      { return geom.x(); }
    public final double y()      { return geom.y(); }
    public final double width()  { return geom.width(); }
    public final double height() { return geom.height(); }

    IRectGeom geom;
    Rectangle2D.Double shape = new Rectangle2D.Double();
  }

///////////////////////////////////////////////////////////////
// Ellipse
///////////////////////////////////////////////////////////////

  public static class Ellipse
    extends AwtGeomPeer
  {
    Ellipse(IEllipseGeom g) { this.geom = g; }

    public final IGeom geom() { return this.geom; }
    /**
     * setFrame takes the ellipse's bounding box, so x and y are its top-left corner, not its
     * centre.
     */
    public final Shape shape() { shape.setFrame(geom.x(), geom.y(), geom.width(), geom.height()); return shape; }

    public final double x()      { return geom.x(); }
    public final double y()      { return geom.y(); }
    public final double width()  { return geom.width(); }
    public final double height() { return geom.height(); }

    IEllipseGeom geom;
    Ellipse2D.Double shape = new Ellipse2D.Double();
  }

///////////////////////////////////////////////////////////////
// Polygon
///////////////////////////////////////////////////////////////

  public static class Polygon
    extends PathPeer
  {
    Polygon(IPolygonGeom g)
    {
      this.geom = g;
      // The path is built once here; PathPeer.shape() returns it without rebuilding.
      draw();
    }
    public final IGeom geom() { return this.geom; }

    void draw()
    {
      IPolygonGeom g = this.geom;
      final int size = g.size();

      // The new path is stored in shape before the empty check, so a polygon with no points still
      // leaves a path, just one with no segments.
      ExtendedGeneralPath p = shape = new ExtendedGeneralPath(GeneralPath.WIND_NON_ZERO, size+4);
      if (size == 0) return;

      // Coordinates are narrowed to float, and closePath joins the last vertex back to the first,
      // so the polygon need not repeat its first point.
      p.moveTo((float)g.x(0), (float)g.y(0));
      for(int i=1; i<size; ++i)
        p.lineTo((float)g.x(i), (float)g.y(i));
      p.closePath();
    }

    IPolygonGeom geom;
  }

///////////////////////////////////////////////////////////////
// Path
///////////////////////////////////////////////////////////////

  public static class Path
    extends PathPeer
  {
    Path(IPathGeom g)
    {
      this.geom = g;
      draw();
    }
    public final IGeom geom() { return this.geom; }

    void draw()
    {
      final IPathGeom g = this.geom;
      final IPathGeom.Segment[] segments = g.segments();

      final int size = segments.length;

      shape = new ExtendedGeneralPath(GeneralPath.WIND_NON_ZERO, size+4);

      // loop through items in path
      IPathGeom.Segment prev = null;
      IPathGeom.Segment seg = null;
      // last is the current point that relative commands offset from, start is the first point of
      // the current subpath used by Z, and cpoint is the last curve control point used by S and T,
      // null when the previous segment was not a curve.
      final Point last = new Point();
      final Point start = new Point();
      Point cpoint = null;
      for(int i=0; i<size; ++i)
      {
        // get element
        prev = seg;
        seg  = segments[i];

        switch(seg.getCommand()) // case sensitive
        {
          case 'M': case 'm':
            moveTo((IPathGeom.MoveTo)seg, last);
            start.set(last.x, last.y);
            // Every non-curve command clears cpoint, so an S or T that follows it uses the current
            // point itself as its first control point.
            cpoint = null;
            break;
          case 'L': case 'l':
            lineTo((IPathGeom.LineTo)seg, last);
            cpoint = null;
            break;
          case 'H': case 'h':
            hlineTo((IPathGeom.HLineTo)seg, last);
            cpoint = null;
            break;
          case 'V': case 'v':
            vlineTo((IPathGeom.VLineTo)seg, last);
            cpoint = null;
            break;
          case 'Q': case 'q':
            // cpoint keeps the control point of any curve kind, so a T after a C reflects the
            // cubic's second control point.
            cpoint = quadTo((IPathGeom.QuadTo)seg, last);
            break;
          case 'T': case 't':
            cpoint = smoothQuadTo((IPathGeom.SmoothQuadTo)seg, last, cpoint);
            break;
          case 'C': case 'c':
            cpoint = curveTo((IPathGeom.CurveTo)seg, last);
            break;
          case 'S': case 's':
            cpoint = smoothCurveTo((IPathGeom.SmoothCurveTo)seg, last, cpoint);
            break;
          case 'A': case 'a':
            arcTo((IPathGeom.ArcTo)seg, last);
            cpoint = null;
            break;
          case 'Z': case 'z':
            shape.closePath();
            // After Z the current point goes back to the subpath start, so a relative command
            // after Z is offset from there.
            last.set(start.x, start.y);
            cpoint = null;
            break;
          default:
            // A command letter outside the cases above stops the whole build, with the segment's
            // text as the message.
            throw new IllegalStateException(seg.toString());
        }
      }
    }

    /**
     * Move to
     */
    void moveTo(IPathGeom.MoveTo seg, Point last)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      // A relative move adds the current point; the result becomes the current point and, back in
      // draw, the new subpath start.
      if (seg.isRelative()) { x += last.x; y += last.y; }
      shape.moveTo((float)x, (float)y);
      last.set(x, y);
    }

    /**
     * Line to
     */
    void lineTo(IPathGeom.LineTo seg, Point last)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      if (seg.isRelative()) { x += last.x; y += last.y; }
      shape.lineTo((float)x, (float)y);
      last.set(x, y);
    }

    /**
     * HLine to
     */
    void hlineTo(IPathGeom.HLineTo seg, Point last)
    {
      double x  = seg.getX();
      // H keeps the current y and changes only x; in relative form x is added to last.x.
      double y  = last.y;
      if (seg.isRelative()) x += last.x;
      shape.lineTo((float)x, (float)y);
      last.set(x, y);
    }

    /**
     * VLine to
     */
    void vlineTo(IPathGeom.VLineTo seg, Point last)
    {
      double x  = last.x;
      double y  = seg.getY();
      if (seg.isRelative()) y += last.y;
      shape.lineTo((float)x, (float)y);
      last.set(x, y);
    }

    /**
     * Quadratic Bezier Curve.
     */
    Point quadTo(IPathGeom.QuadTo seg, Point last)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      double cx = seg.getX1();
      double cy = seg.getY1();
      // End and control points are both offset from the point before this segment, which is why
      // last is updated only after the path call.
      if (seg.isRelative())
      {
        x  += last.x;
        y  += last.y;
        cx += last.x;
        cy += last.y;
      }
      shape.quadTo((float)cx, (float)cy, (float)x, (float)y);
      last.set(x, y);
      // controlPoint is a single field reused by all curve methods, so the Point returned is
      // always the same object and draw's cpoint aliases it.
      controlPoint.set(cx, cy); // save x,y of control point

      return controlPoint;
    }

    /**
     * Smooth quadTo.
     */
    Point smoothQuadTo(IPathGeom.SmoothQuadTo seg, Point last, Point cpoint)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      double cx = last.x;
      double cy = last.y;
      // The control point is the previous one reflected through the current point: last (10,10)
      // and cpoint (6,8) give (14,12). cpoint is the same object as controlPoint, so it must be
      // read here before controlPoint.set below overwrites it.
      if (cpoint != null)
      {
        cx += (last.x - cpoint.x);
        cy += (last.y - cpoint.y);
      }
      // Only the end point takes the relative offset, because the reflected control point is
      // already absolute.
      if (seg.isRelative()) { x += last.x; y += last.y; }
      shape.quadTo((float)cx, (float)cy, (float)x, (float)y);
      last.set(x, y);
      controlPoint.set(cx, cy); // save x,y of control point

      return controlPoint;
    }

    /**
     * Cubic Bezier Curve.
     */
    Point curveTo(IPathGeom.CurveTo seg, Point last)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      double cx1 = seg.getX1();
      double cy1 = seg.getY1();
      double cx2 = seg.getX2();
      double cy2 = seg.getY2();
      if (seg.isRelative())
      {
        x  += last.x;
        y  += last.y;
        cx1 += last.x;
        cy1 += last.y;
        cx2 += last.x;
        cy2 += last.y;
      }
      shape.curveTo((float)cx1, (float)cy1, (float)cx2, (float)cy2, (float)x, (float)y);
      last.set(x, y);
      // Only the second control point is kept, since a following S or T reflects the control point
      // nearest the curve's end.
      controlPoint.set(cx2, cy2); // save x,y of control point

      return controlPoint;
    }

    /**
     * Smooth curveTo.
     */
    Point smoothCurveTo(IPathGeom.SmoothCurveTo seg, Point last, Point cpoint)
    {
      double x  = seg.getX();
      double y  = seg.getY();
      double cx1 = last.x;
      double cy1 = last.y;
      double cx2 = seg.getX2();
      double cy2 = seg.getY2();
      if (cpoint != null)
      {
        // Same reflection as in smoothQuadTo, giving the first control point; the second comes
        // from the segment itself.
        cx1 += (last.x - cpoint.x);
        cy1 += (last.y - cpoint.y);
      }
      if (seg.isRelative())
      {
        x  += last.x;
        y  += last.y;
        cx2 += last.x;
        cy2 += last.y;
      }
      shape.curveTo((float)cx1, (float)cy1, (float)cx2, (float)cy2, (float)x, (float)y);
      last.set(x, y);
      controlPoint.set(cx2, cy2); // save x,y of control point

      return controlPoint;
    }

    /**
     * ArcTo
     */
    void arcTo(IPathGeom.ArcTo seg, Point last)
    {
      double w = seg.getRadiusX();
      double h = seg.getRadiusY();
      double xAxisRotation = seg.getXAxisRotation();
      boolean largeArcFlag = seg.getLargeArcFlag();
      boolean sweepFlag    = seg.getSweepFlag();

      double cx = seg.getX(); // end coordinate of the arc
      double cy = seg.getY();
      // Radii and rotation are lengths and an angle, so only the end point is shifted in relative
      // form.
      if (seg.isRelative())
      {
        cx += last.x;
        cy += last.y;
      }
      // ExtendedGeneralPath.arcTo draws the elliptical arc from the path's current point to (cx,
      // cy).
      shape.arcTo((float)w, (float)h, (float)xAxisRotation, largeArcFlag, sweepFlag, (float)cx, (float)cy);
      last.set(cx, cy);
    }

    IPathGeom geom;
    Point controlPoint = new Point();
  }

///////////////////////////////////////////////////////////////
// PathPeer
///////////////////////////////////////////////////////////////

  public static abstract class PathPeer
    extends AwtGeomPeer
  {
    /**
     * Returns the path the subclass built in draw; nothing here rebuilds it.
     */
    public final Shape shape() { return shape; }

    public final double x()      { return b().getX(); }
    public final double y()      { return b().getY(); }
    public final double width()  { return b().getWidth(); }
    public final double height() { return b().getHeight(); }

    final Rectangle2D b()
    {
      // Bounds are computed from the shape on first use and then kept; nothing in this class
      // resets them.
      if (bounds == null) bounds = shape.getBounds2D();
      return bounds;
    }

    ExtendedGeneralPath shape;
    Rectangle2D bounds;
  }

}
