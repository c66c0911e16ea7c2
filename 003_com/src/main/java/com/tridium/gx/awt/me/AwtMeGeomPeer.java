/*
 * Builds geometry peers, giving path geometries an integer point form and passing every other
 * geometry case to DefaultGeomPeer. A Path converts its segments once, in the constructor, into
 * x/y arrays, an optional closed polygon and integer bounds. AwtMeGraphics reads those fields
 * directly when it strokes or fills a path.
 */
package com.tridium.gx.awt.me;

import com.tridium.gx.DefaultGeomPeer;

import java.awt.Rectangle;

import javax.baja.gx.IGeom;
import javax.baja.gx.IPathGeom;

public abstract class AwtMeGeomPeer
  extends DefaultGeomPeer
{
  public static DefaultGeomPeer make(IGeom geom)
  {
    switch(geom.getGeomCase())
    {
      case 5: return new Path((IPathGeom)geom); // path geometry
    }
    return DefaultGeomPeer.make(geom);
  }

  public static class Path
    extends AwtMeGeomPeer
  {
    Path(IPathGeom geom)
    {
      this.geom = geom;
      draw();
    }

    public final IGeom geom() { return geom; }

    /**
     * These report the truncated integer bounds of the points, not the path's original double
     * coordinates.
     */
    public final double x() { return bounds.x; }
    public final double y() { return bounds.y; }
    public final double width() { return bounds.width; }
    public final double height() { return bounds.height; }

    void draw()
    {
      IPathGeom.Segment[] segments = geom.segments();
      size = segments.length;
      // A trailing close segment adds no point, so the arrays are one shorter; M, L, L, Z gives
      // size 3.
      if (segments[segments.length - 1] instanceof IPathGeom.ClosePath)
        size --;
      x = new int[size];
      y = new int[size];
      for (int i = 0; i < segments.length; i++)
      {
        IPathGeom.Segment segment = segments[i];
        switch(segment.getCommand())
        {
          case 'M':
            // A move always writes slot 0, so the move is expected to be the first segment.
            IPathGeom.MoveTo moveTo = (IPathGeom.MoveTo)segment;
            x[0] = (int)moveTo.getX();
            y[0] = (int)moveTo.getY();
            break;
          case 'L':
            IPathGeom.LineTo lineTo = (IPathGeom.LineTo)segment;
            x[i] = (int)lineTo.getX();
            y[i] = (int)lineTo.getY();
            break;
          case 'l':
            // A relative line adds its offset to the previous point: after (10,5), l(3,-2) stores
            // (13,3).
            IPathGeom.LineTo lineToR = (IPathGeom.LineTo)segment;
            x[i] = (int)lineToR.getX() + x[i - 1];
            y[i] = (int)lineToR.getY() + y[i - 1];
            break;
          case 'Z':
          case 'z':
            // The polygon is only created when a close segment is seen; otherwise it stays null,
            // and AwtMeGraphics then strokes an open polyline and skips filling.
            polygon = new java.awt.Polygon(x, y, size);
            break;
          default: throw new IllegalStateException(segment.toString());
        }
      }
      // Bounds cover all stored points whether or not the path is closed.
      bounds = new java.awt.Polygon(x, y, size).getBounds();
    }

    IPathGeom geom;
    Rectangle bounds;
    java.awt.Polygon polygon;
    int[] x;
    int[] y;
    int size;
  }
}
