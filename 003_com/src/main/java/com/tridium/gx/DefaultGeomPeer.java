/*
 * Wraps a line, rect, ellipse, polygon or path geom in a peer that stands for that geom's
 * axis-aligned bounding box, and answers hit-testing, containment and intersection questions
 * against that box alone. The static factory picks a nested subclass from the geom's case number.
 * Each subclass supplies x, y, width and height: Rect and Ellipse read them from the wrapped geom,
 * Line derives them from its endpoints on every call, and Polygon and Path compute them once in
 * their constructors and keep them in fields. Any other geom passed to the box tests is first
 * reduced to a rect through toRect.
 */
package com.tridium.gx;

import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BDouble;

/**
 * DefaultGeomPeer implements generic bounds based support
 * for line, rect, ellipse, polygon and path geoms.
 *
 */
public abstract class DefaultGeomPeer
  implements GeomPeer, IRectGeom
{

  /**
   * The code pairs case 1 with ILineGeom, 2 with IRectGeom, 3 with IEllipseGeom, 4 with
   * IPolygonGeom and 5 with IPathGeom, and casts on that basis, so a geom whose case number
   * disagrees with its interface fails with ClassCastException. Any other case throws
   * UnsupportedOperationException.
   */
  public static DefaultGeomPeer make(IGeom g)
  {
    switch (g.getGeomCase())
    {
      case 1 : return new Line((ILineGeom)g);
      case 2 : return new Rect((IRectGeom)g);
      case 3 : return new Ellipse((IEllipseGeom)g);
      case 4 : return new Polygon((IPolygonGeom)g);
      case 5 : return new Path((IPathGeom)g);
      default:
        throw new UnsupportedOperationException("No GeomPeer support for " + g.getClass().getName());
    }
  }

  // the peer itself is always reported as a rect geom
  public int getGeomCase() { return 2; }
  public abstract double x();
  public abstract double y();
  public abstract double width();
  public abstract double height();
  public abstract IGeom geom();
  /**
   * The peer is itself an IRectGeom describing the box, so it serves as its own bounds.
   */
  public IRectGeom bounds() { return this; }

  /**
   * All four edges count as inside; for a box at 0,0 sized 10x5 the point (10,5) returns true.
   */
  public boolean contains(double x, double y)
  {
    double x1 = x();
    double y1 = y();
    double x2 = x1 + width();
    double y2 = y1 + height();
    return x1 <= x && y1 <= y && x <= x2 && y <= y2;
  }

  /**
   * Only g's bounding rect is tested, so a shape such as an ellipse is judged by its box, not its
   * outline.
   */
  public boolean contains(IGeom g)
  {
    IRectGeom r = toRect(g);
    return contains(r.x(), r.y(), r.width(), r.height());
  }
  /**
   * Tests the rect's top-left and bottom-right corners against the inclusive box and needs both
   * inside. For box 0,0,10,10 the rect 2,2,8,8 has far corner (10,10) and passes, while 2,2,9,1
   * has far corner (11,3) and fails.
   */
  public boolean contains(double x, double y, double w, double h)
  {
    double x1 = x();
    double y1 = y();
    double x2 = x1 + width();
    double y2 = y1 + height();
    boolean c0 = x1 <= x && y1 <= y && x <= x2 && y <= y2;
    x += w;
    y += h;
    boolean c1 = x1 <= x && y1 <= y && x <= x2 && y <= y2;
    return c0 && c1;
  }

  public boolean intersects(IGeom g)
  {
    IRectGeom r = toRect(g);
    return intersects(r.x(), r.y(), r.width(), r.height());
  }
  /**
   * Clips this box to the given rect and requires a strictly positive overlap in both directions,
   * so boxes that only share an edge do not intersect, unlike the inclusive contains tests. For
   * box 0,0,10,10 and rect 10,0,5,5 the clipped width is 10-10=0, giving false; rect 5,5,10,10
   * clips to 5x5, giving true.
   */
  public boolean intersects(double x, double y, double w, double h)
  {
    double x1 = x();
    double y1 = y();
    double x2 = x1 + width();
    double y2 = y1 + height();

    double x3 = x + w;
    double y3 = y + h;

    if (x1 < x) x1 = x;
    if (y1 < y) y1 = y;
    if (x2 > x3) x2 = x3;
    if (y2 > y3) y2 = y3;

    w = x2 - x1;
    h = y2 - y1;
    return w > 0 && h > 0;
  }

  /**
   * As with contains and intersects, g is reduced to its bounding rect first.
   */
  public IGeom intersection(IGeom g) { return intersection(toRect(g)); }

  public IGeom intersection(IRectGeom r)
  {
    return RectGeom.intersection(this, r, null);
  }

  public IGeom intersection(double x, double y, double w, double h)
  {
    return RectGeom.intersection(x(), y(), width(), height(), x, y, w, h, null);
  }

  public Object fw(int modeCase, Object mode, Object priority, Object ext, Object frc)
  {
    return this;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("GeomPeer[");
    s.append(BDouble.encode(x())).append(',');
    s.append(BDouble.encode(y())).append(',');
    s.append(BDouble.encode(width())).append(',');
    s.append(BDouble.encode(height())).append(']');
    return s.toString();
  }

  /**
   * Rect geoms are used as they are; every other geom goes through its own bounds().
   */
  public static IRectGeom toRect(IGeom g) { return g instanceof IRectGeom ? (IRectGeom)g : g.bounds(); }

  /**
   * Builds the box from the endpoints with min and max, so width and height are never negative
   * whatever the line's direction. For endpoints (5,2) and (1,8): x=1, y=2, width=4, height=6.
   */
  public static class Line
    extends DefaultGeomPeer
  {
    public final IGeom geom() { return geom; }
    public final double x() { return Math.min(geom.x1(), geom.x2()); }
    public final double y() { return Math.min(geom.y1(), geom.y2()); }
    public final double width() { return Math.max(geom.x1(), geom.x2()) - x(); }
    public final double height() { return Math.max(geom.y1(), geom.y2()) - y(); }
    Line(ILineGeom geom) { this.geom = geom; }
    public final ILineGeom geom;
  }

  /**
   * Every value is read straight from the wrapped rect on each call.
   */
  public static class Rect
    extends DefaultGeomPeer
  {
    public final IGeom geom() { return geom; }
    public final double x() { return geom.x(); }
    public final double y() { return geom.y(); }
    public final double width() { return geom.width(); }
    public final double height() { return geom.height(); }
    Rect(IRectGeom geom) { this.geom = geom; }
    public final IRectGeom geom;
  }

  /**
   * The ellipse's own x, y, width and height serve as its box.
   */
  public static class Ellipse
    extends DefaultGeomPeer
  {
    public final IGeom geom() { return geom; }
    public final double x() { return geom.x(); }
    public final double y() { return geom.y(); }
    public final double width() { return geom.width(); }
    public final double height() { return geom.height(); }
    Ellipse(IEllipseGeom geom) { this.geom = geom; }
    public final IEllipseGeom geom;
  }

  /**
   * Bounds live in the fields x, y, w, h, set by computeBounds from the constructor.
   */
  public static class Polygon
    extends DefaultGeomPeer
  {
    public final IGeom geom() { return geom; }
    public double x() { return x; }
    public double y() { return y; }
    public double width() { return w; }
    public double height() { return h; }

    protected void computeBounds()
    {
      int size = geom.size();
      // An empty polygon leaves all four fields at Java's default 0.0, giving a box of 0,0,0,0.
      if (size == 0) return;
      // Starting at the infinities lets the first vertex set both minimum and maximum. Until the
      // subtraction after the loop, w and h hold the maximum x and y. For vertices (3,4), (7,1),
      // (5,9): x=3, y=1, maxima 7 and 9, so w=4 and h=8.
      x = y = Double.POSITIVE_INFINITY;
      w = h = Double.NEGATIVE_INFINITY;
      for (int i=0; i<size; ++i)
      {
        double dx = geom.x(i);
        double dy = geom.y(i);
        x = Math.min(x, dx);
        y = Math.min(y, dy);
        w = Math.max(w, dx);
        h = Math.max(h, dy);
      }
      w -= x;
      h -= y;
    }

    Polygon(IPolygonGeom geom)
    {
      this.geom = geom;
      computeBounds();
    }
    public final IPolygonGeom geom;
    double x, y, w, h;
  }

  /**
   * Bounds are computed once from the path's segments in the constructor and stored in x, y, w, h.
   */
  public static class Path
    extends DefaultGeomPeer
  {
    public final IGeom geom() { return geom; }
    public double x() { return x; }
    public double y() { return y; }
    public double width() { return w; }
    public double height() { return h; }
    /**
     * Walks the segments, tracking the current point, which starts at 0,0 but is counted only when
     * a segment sets it. NaN in each extent means no value yet, so the first coordinate seen seeds
     * it.
     */
    protected void computeBounds()
    {
      double currentX             = 0.0;
      double currentY             = 0.0;
      double controlX             = java.lang.Double.NaN;
      double controlY             = java.lang.Double.NaN;
      double controlX2            = java.lang.Double.NaN;
      double controlY2            = java.lang.Double.NaN;
      double min_x                = java.lang.Double.NaN;
      double max_x                = java.lang.Double.NaN;
      double min_y                = java.lang.Double.NaN;
      double max_y                = java.lang.Double.NaN;
      IPathGeom.Segment[] segments = this.geom.segments();
      for (int ii=0; (ii<segments.length); ++ii)
      {
        IPathGeom.Segment segment = this.geom.segment(ii);
        // ClosePath adds no coordinates here and leaves the current point unchanged.
        if (segment instanceof IPathGeom.ClosePath) {continue;}
        if (segment instanceof IPathGeom.MoveTo)
        {
          IPathGeom.MoveTo seg = (IPathGeom.MoveTo)segment;
          // Absolute coordinates replace the current point; relative ones are offsets, so from
          // (10,10) a relative move of (5,-3) gives (15,7).
          if (seg.isAbsolute())
          {
            currentX = seg.getX();
            currentY = seg.getY();
          }
          else
          {
            currentX += seg.getX();
            currentY += seg.getY();
          }
          min_x = Double.isNaN(min_x)?currentX:Math.min(min_x, currentX);
          max_x = Double.isNaN(max_x)?currentX:Math.max(max_x, currentX);
          min_y = Double.isNaN(min_y)?currentY:Math.min(min_y, currentY);
          max_y = Double.isNaN(max_y)?currentY:Math.max(max_y, currentY);
        }
        else if (segment instanceof IPathGeom.LineTo)
        {
          IPathGeom.LineTo seg = (IPathGeom.LineTo)segment;
          if (seg.isAbsolute())
          {
            currentX = seg.getX();
            currentY = seg.getY();
          }
          else
          {
            currentX += seg.getX();
            currentY += seg.getY();
          }
          min_x = Double.isNaN(min_x)?currentX:Math.min(min_x, currentX);
          max_x = Double.isNaN(max_x)?currentX:Math.max(max_x, currentX);
          min_y = Double.isNaN(min_y)?currentY:Math.min(min_y, currentY);
          max_y = Double.isNaN(max_y)?currentY:Math.max(max_y, currentY);
        }
        else if (segment instanceof IPathGeom.HLineTo)
        {
          // Horizontal lines move only x, so only the x extents change.
          IPathGeom.HLineTo seg = (IPathGeom.HLineTo)segment;
          if (seg.isAbsolute())
          {
            currentX = seg.getX();
          }
          else
          {
            currentX += seg.getX();
          }
          min_x = Double.isNaN(min_x)?currentX:Math.min(min_x, currentX);
          max_x = Double.isNaN(max_x)?currentX:Math.max(max_x, currentX);
        }
        else if (segment instanceof IPathGeom.VLineTo)
        {
          // Vertical lines move only y, so only the y extents change.
          IPathGeom.VLineTo seg = (IPathGeom.VLineTo)segment;
          if (seg.isAbsolute())
          {
            currentY = seg.getY();
          }
          else
          {
            currentY += seg.getY();
          }
          min_y = Double.isNaN(min_y)?currentY:Math.min(min_y, currentY);
          max_y = Double.isNaN(max_y)?currentY:Math.max(max_y, currentY);
        }
        else if (segment instanceof IPathGeom.CurveTo)
        {
          IPathGeom.CurveTo seg = (IPathGeom.CurveTo)segment;
          // Both control points are folded into the extents along with the endpoint, so the box
          // covers the control points and not just the curve's ends. Relative control points are
          // offsets from the segment's starting point.
          if (seg.isAbsolute())
          {
            double tmp_min1 = Double.isNaN(min_x)? seg.getX1(): Math.min(min_x, seg.getX1());
            double tmp_max1 = Double.isNaN(max_x)? seg.getX1(): Math.max(max_x, seg.getX1());
            double tmp_miny = Double.isNaN(min_y)? seg.getY1(): Math.min(min_y, seg.getY1());
            double tmp_maxy = Double.isNaN(max_y)? seg.getY1(): Math.max(max_y, seg.getY1());

            controlX = Double.isNaN(tmp_min1)? seg.getX2(): Math.min(tmp_min1, seg.getX2());
            controlX2 = Double.isNaN(tmp_max1)? seg.getX2(): Math.max(tmp_max1, seg.getX2());
            controlY = Double.isNaN(tmp_miny)? seg.getY2(): Math.min(tmp_miny, seg.getY2());
            controlY2 = Double.isNaN(tmp_maxy)? seg.getY2(): Math.max(tmp_maxy, seg.getY2());
          }
          else
          {
            double tmp_min1 = Double.isNaN(min_x)? currentX+seg.getX1(): Math.min(min_x, currentX+seg.getX1());
            double tmp_max1 = Double.isNaN(max_x)? currentX+seg.getX1(): Math.max(max_x, currentX+seg.getX1());
            double tmp_miny = Double.isNaN(min_y)? currentY+seg.getY1(): Math.min(min_y, currentY+seg.getY1());
            double tmp_maxy = Double.isNaN(max_y)? currentY+seg.getY1(): Math.max(max_y, currentY+seg.getY1());

            controlX = Double.isNaN(tmp_min1)? currentX+seg.getX2(): Math.min(tmp_min1, currentX+seg.getX2());
            controlX2 = Double.isNaN(tmp_max1)? currentX+seg.getX2(): Math.max(tmp_max1, currentX+seg.getX2());
            controlY = Double.isNaN(tmp_miny)? currentY+seg.getY2(): Math.min(tmp_miny, currentY+seg.getY2());
            controlY2 = Double.isNaN(tmp_maxy)? currentY+seg.getY2(): Math.max(tmp_maxy, currentY+seg.getY2());
          }
          // The current point moves only after the control points are handled, because the
          // relative control offsets above must be measured from the segment's start.
          if (seg.isAbsolute())
          {
            currentX = seg.getX();
            currentY = seg.getY();
          }
          else
          {
            currentX += seg.getX();
            currentY += seg.getY();
          }
          // Here controlX/controlX2 and controlY/controlY2 hold the running minima and maxima that
          // include the control points, and the new endpoint is folded into them.
          min_x = Double.isNaN(controlX)? currentX: Math.min(controlX, currentX);
          max_x = Double.isNaN(controlX2)? currentX: Math.max(controlX2, currentX);
          min_y = Double.isNaN(controlY)? currentY: Math.min(controlY, currentY);
          max_y = Double.isNaN(controlY2)? currentY: Math.max(controlY2, currentY);
        }
      }
      // If no segment supplies a coordinate, the extents stay NaN and so do x, y, w and h.
      // Absolute MoveTo(0,0) then LineTo(10,5) gives x=0, y=0, w=10, h=5.
      x = min_x;
      y = min_y;
      w = max_x - min_x;
      h = max_y - min_y;
    }

    Path(IPathGeom geom)
    {
      this.geom = geom;
      computeBounds();
    }
    IPathGeom geom;
    double x, y, w, h;
  }

}
