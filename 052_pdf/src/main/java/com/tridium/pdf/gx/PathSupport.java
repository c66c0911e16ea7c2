package com.tridium.pdf.gx;

import java.io.IOException;

import javax.baja.gx.IPathGeom;

/* ----------------------------------------------------------------
 * PathSupport
 * ---------------------------------------------------------------- */

/**
  * PathSupport writes an SVG style path (IPathGeom) as PDF path operators:
  * m (move), l (line), c (cubic curve) and h (close). Relative segments are
  * made absolute, quadratic curves are raised to cubic ones, smooth curves
  * reflect the previous control point, and elliptical arcs are split into
  * cubic curves of at most a quarter turn. Each point goes through the
  * graphics' transX/transY, like every other shape it draws.
  */
public class PathSupport
{

  /**
   * Write the operators of path g to the content stream of the graphics'
   * page. The caller adds the painting operator.
   */
  public static void doPath(PdfGraphics pg, IPathGeom g)
    throws IOException
  {
    // A fresh instance per path, so the current point and the start point begin at (0,0) and there
    // is no control point.
    new PathSupport(pg).run(g);
  }

  private PathSupport(PdfGraphics pg)
  {
    this.pg = pg;
    this.s = pg.target.getContentStream();
  }

  private void run(IPathGeom g)
    throws IOException
  {
    IPathGeom.Segment[] segs = g.segments();
    for (int i=0; i<segs.length; ++i)
    {
      IPathGeom.Segment seg = segs[i];
      boolean rel = seg.isRelative();
      switch (seg.getCommand())
      {
        case 'M': case 'm':
        {
          IPathGeom.MoveTo m = (IPathGeom.MoveTo)seg;
          double x = m.getX(), y = m.getY();
          // Relative coordinates are offsets from the current point before this segment.
          if (rel) { x += lastX; y += lastY; }
          moveTo(x, y);
          // The subpath start, which Z returns to.
          startX = x; startY = y;
          // Moves, lines and arcs end the smooth chain, so a following S or T uses the current
          // point as its first control point.
          noControl();
          break;
        }
        case 'L': case 'l':
        {
          IPathGeom.LineTo l = (IPathGeom.LineTo)seg;
          double x = l.getX(), y = l.getY();
          if (rel) { x += lastX; y += lastY; }
          lineTo(x, y);
          noControl();
          break;
        }
        case 'H': case 'h':
        {
          double x = ((IPathGeom.HLineTo)seg).getX();
          if (rel) x += lastX;
          lineTo(x, lastY);
          noControl();
          break;
        }
        case 'V': case 'v':
        {
          double y = ((IPathGeom.VLineTo)seg).getY();
          if (rel) y += lastY;
          lineTo(lastX, y);
          noControl();
          break;
        }
        case 'C': case 'c':
        {
          IPathGeom.CurveTo c = (IPathGeom.CurveTo)seg;
          double x1 = c.getX1(), y1 = c.getY1(), x2 = c.getX2(), y2 = c.getY2(), x = c.getX(), y = c.getY();
          if (rel) { x1 += lastX; y1 += lastY; x2 += lastX; y2 += lastY; x += lastX; y += lastY; }
          curveTo(x1, y1, x2, y2, x, y);
          // The second control point is kept, marked cubic, for a following S.
          control(x2, y2, false);
          break;
        }
        case 'S': case 's':
        {
          IPathGeom.SmoothCurveTo c = (IPathGeom.SmoothCurveTo)seg;
          double x2 = c.getX2(), y2 = c.getY2(), x = c.getX(), y = c.getY();
          if (rel) { x2 += lastX; y2 += lastY; x += lastX; y += lastY; }
          // the first control point reflects the last cubic one through the current point
          double x1 = lastX, y1 = lastY;
          // Example: current point (10,10) and last control point (8,6) give (12,14). After Q or T
          // the current point is used instead.
          if (hasControl && !controlQuad) { x1 = 2*lastX - ctrlX; y1 = 2*lastY - ctrlY; }
          curveTo(x1, y1, x2, y2, x, y);
          control(x2, y2, false);
          break;
        }
        case 'Q': case 'q':
        {
          IPathGeom.QuadTo q = (IPathGeom.QuadTo)seg;
          double cx = q.getX1(), cy = q.getY1(), x = q.getX(), y = q.getY();
          if (rel) { cx += lastX; cy += lastY; x += lastX; y += lastY; }
          quadTo(cx, cy, x, y);
          // The quadratic control point is kept before it is raised to cubic, so a following T
          // reflects the right point.
          control(cx, cy, true);
          break;
        }
        case 'T': case 't':
        {
          IPathGeom.SmoothQuadTo q = (IPathGeom.SmoothQuadTo)seg;
          double x = q.getX(), y = q.getY();
          if (rel) { x += lastX; y += lastY; }
          double cx = lastX, cy = lastY;
          if (hasControl && controlQuad) { cx = 2*lastX - ctrlX; cy = 2*lastY - ctrlY; }
          quadTo(cx, cy, x, y);
          control(cx, cy, true);
          break;
        }
        case 'A': case 'a':
        {
          IPathGeom.ArcTo a = (IPathGeom.ArcTo)seg;
          double x = a.getX(), y = a.getY();
          if (rel) { x += lastX; y += lastY; }
          arcTo(a.getRadiusX(), a.getRadiusY(), a.getXAxisRotation(), a.getLargeArcFlag(), a.getSweepFlag(), x, y);
          noControl();
          break;
        }
        case 'Z': case 'z':
        {
          s.println("h");
          // Relative segments after Z count from the subpath start.
          lastX = startX; lastY = startY;
          noControl();
          break;
        }
        default:
          // Any other command stops with the segment's text. Operators already written stay in the
          // stream.
          throw new IllegalStateException(seg.toString());
      }
    }
  }

////////////////////////////////////////////////////////////////
// Operators
////////////////////////////////////////////////////////////////

  private void moveTo(double x, double y)
    throws IOException
  {
    // Only the written numbers are transformed. lastX and lastY stay in path coordinates, so
    // relative segments add untransformed offsets.
    s.println("" + pg.transX(x) + ' ' + pg.transY(y) + " m");
    lastX = x; lastY = y;
  }

  private void lineTo(double x, double y)
    throws IOException
  {
    s.println("" + pg.transX(x) + ' ' + pg.transY(y) + " l");
    lastX = x; lastY = y;
  }

  private void curveTo(double x1, double y1, double x2, double y2, double x, double y)
    throws IOException
  {
    s.println("" + pg.transX(x1) + ' ' + pg.transY(y1) + ' ' +
                   pg.transX(x2) + ' ' + pg.transY(y2) + ' ' +
                   pg.transX(x)  + ' ' + pg.transY(y)  + " c");
    lastX = x; lastY = y;
  }

  /**
   * A quadratic curve is the cubic one with control points two thirds of
   * the way from each end to the quadratic control point.
   */
  private void quadTo(double cx, double cy, double x, double y)
    throws IOException
  {
    // Example: from (0,0) with control point (3,3) to (6,0), the cubic control points are (2,2)
    // and (4,2).
    double x1 = lastX + 2.0/3.0*(cx - lastX);
    double y1 = lastY + 2.0/3.0*(cy - lastY);
    double x2 = x + 2.0/3.0*(cx - x);
    double y2 = y + 2.0/3.0*(cy - y);
    curveTo(x1, y1, x2, y2, x, y);
  }

  /**
   * An SVG elliptical arc (endpoint form) from the current point to (x,y),
   * converted to its centre form and drawn as cubic curves.
   */
  private void arcTo(double rx, double ry, double angle, boolean largeArc, boolean sweep, double x, double y)
    throws IOException
  {
    double x0 = lastX, y0 = lastY;
    // An arc whose ends coincide draws nothing.
    if (x0 == x && y0 == y) return;
    rx = Math.abs(rx);
    ry = Math.abs(ry);
    // A zero radius makes the arc a straight line.
    if (rx == 0 || ry == 0) { lineTo(x, y); return; }

    double phi = Math.toRadians(angle);
    double cos = Math.cos(phi), sin = Math.sin(phi);

    // step 1: the midpoint in the ellipse's own axes
    double dx = (x0 - x) / 2, dy = (y0 - y) / 2;
    double x1p =  cos*dx + sin*dy;
    double y1p = -sin*dx + cos*dy;

    // radii too small to reach the end point are scaled up
    double lambda = (x1p*x1p)/(rx*rx) + (y1p*y1p)/(ry*ry);
    // Scaling by sqrt(lambda) makes the ellipse just pass through both ends. The centre is then
    // the midpoint, and the arc is half the ellipse.
    if (lambda > 1) { double r = Math.sqrt(lambda); rx *= r; ry *= r; }

    // step 2: the centre in the ellipse's axes
    double num = rx*rx*ry*ry - rx*rx*y1p*y1p - ry*ry*x1p*x1p;
    double den = rx*rx*y1p*y1p + ry*ry*x1p*x1p;
    // max(0, …) keeps rounding after the scaling from taking the root of a slightly negative
    // number. den is zero only when both ends coincide.
    double coef = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
    // Of the two possible centres, the flags pick the one that gives the requested arc size and
    // direction.
    if (largeArc == sweep) coef = -coef;
    double cxp =  coef * rx * y1p / ry;
    double cyp = -coef * ry * x1p / rx;

    // step 3: the centre in user space
    double cx = cos*cxp - sin*cyp + (x0 + x) / 2;
    double cy = sin*cxp + cos*cyp + (y0 + y) / 2;

    // step 4: start angle and sweep
    double theta1 = angle(1, 0, (x1p - cxp)/rx, (y1p - cyp)/ry);
    double dtheta = angle((x1p - cxp)/rx, (y1p - cyp)/ry, (-x1p - cxp)/rx, (-y1p - cyp)/ry);
    // A set sweep flag means a positive sweep angle, and a clear one a negative sweep.
    if (!sweep && dtheta > 0) dtheta -= 2*Math.PI;
    else if (sweep && dtheta < 0) dtheta += 2*Math.PI;

    // quarter turns at most, each a cubic curve
    int n = (int)Math.ceil(Math.abs(dtheta) / (Math.PI/2) - 1e-9);
    if (n < 1) n = 1;
    double delta = dtheta / n;
    // k is the handle length of a cubic that approximates a unit circle arc of delta. A quarter
    // turn gives about 0.5523.
    double k = 4.0/3.0 * Math.tan(delta/4);
    double t = theta1;
    for (int i=0; i<n; ++i)
    {
      double c1 = Math.cos(t), s1 = Math.sin(t);
      double c2 = Math.cos(t+delta), s2 = Math.sin(t+delta);
      // points on the unit circle, then scaled, rotated and moved to the centre
      double ax1 = c1 - k*s1, ay1 = s1 + k*c1;
      double ax2 = c2 + k*s2, ay2 = s2 - k*c2;
      double ex = c2, ey = s2;
      boolean last = i == n-1;
      // The last curve ends exactly at (x,y), so later relative segments start from the requested
      // point.
      curveTo(px(ax1, ay1, rx, ry, cos, sin, cx), py(ax1, ay1, rx, ry, cos, sin, cy),
              px(ax2, ay2, rx, ry, cos, sin, cx), py(ax2, ay2, rx, ry, cos, sin, cy),
              last ? x : px(ex, ey, rx, ry, cos, sin, cx), last ? y : py(ex, ey, rx, ry, cos, sin, cy));
      t += delta;
    }
  }

  private static double px(double ux, double uy, double rx, double ry, double cos, double sin, double cx)
  {
    return cos*rx*ux - sin*ry*uy + cx;
  }

  private static double py(double ux, double uy, double rx, double ry, double cos, double sin, double cy)
  {
    return sin*rx*ux + cos*ry*uy + cy;
  }

  /**
   * Signed angle from vector (ux,uy) to (vx,vy).
   */
  private static double angle(double ux, double uy, double vx, double vy)
  {
    // atan2 of the cross and dot products gives an angle in (-PI, PI].
    return Math.atan2(ux*vy - uy*vx, ux*vx + uy*vy);
  }

  private void control(double x, double y, boolean quad)
  {
    ctrlX = x; ctrlY = y;
    controlQuad = quad;
    hasControl = true;
  }

  private void noControl()
  {
    hasControl = false;
  }

  private PdfGraphics pg;
  private PdfStream s;
  private double lastX, lastY;
  private double startX, startY;
  private double ctrlX, ctrlY;
  private boolean hasControl;
  private boolean controlQuad;
}
