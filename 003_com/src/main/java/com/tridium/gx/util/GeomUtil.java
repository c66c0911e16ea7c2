/*
 * Plane geometry helpers for hit-testing. They cover point-to-point and point-to-segment distance,
 * the nearest segment of a polyline or closed polygon, a rectangle built from two corners in any
 * order, and a containment test that handles rectangles of zero width or height. Segment distance
 * uses the foot of the perpendicular when it falls within the segment and otherwise the nearer
 * endpoint. The polyline methods take the minimum over consecutive point pairs.
 */
package com.tridium.gx.util;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;

public abstract
class GeomUtil
{
            public final static double NEAR = 3;

      /**
       * returns the index of the line segment closest to the point
       * @param p the point under consideration
       * @param points the points connected by line segments
       * @param loop if true, the first and the last points are connected
       * by a line segment as well
       */
      public static
      int nearest
            (
                  Point       p,
                  Point       points[],
                  boolean     loop
            )
      {
            double      dist, d;
            int         i, nearestSegment = 0;

            // Needs at least two points; segment i joins points[i] and points[i+1]. Segment 0 is
            // measured before the loop, so the loop starts at 1, and ties keep the earlier segment
            // because the test is strict. With loop, index length-1 stands for the closing segment
            // from the last point back to the first.
            dist = dist(p, points[0], points[1]);
            for (i = 1; i < points.length-1; i++)
            {
                  d = dist(p, points[i], points[i + 1]);
                  if (d < dist)
                  {
                        nearestSegment = i;
                        dist = d;
                  }
            }
            if (loop)
            {
                  d = dist(p, points[points.length - 1], points[0]);
                  if (d < dist)
                        nearestSegment = points.length - 1;
            }
            return nearestSegment;
      }

      /**
       * returns the distance from the point to the closest of the line segments
       * connecting the points
       */
      public static
      double dist
            (
                  Point       p,
                  Point       points[]
            )
      {
            double      dist, d;
            int         i;

            // Uses the same pairing as nearest, without a closing segment, and needs at least two
            // points.
            dist = dist(p, points[0], points[1]);
            for (i = 1; i < points.length-1; i++)
            {
                  d = dist(p, points[i], points[i+1]);
                  if (d < dist)
                        dist = d;
            }
            return dist;
      }

      /**
       * return the distance from the point, p to the line segment p1- p2
       */
      public static
      double dist
            (
                  Point       p,
                  Point       p1,
                  Point       p2
            )
      {
            Point       foot;
            double      x1, x2, dist;

                  //  degenerate case
              if (p1.equals(p2))
            {
                  // Coincident endpoints make the segment a single point.
                  dist = dist(p, p1);
            }
            else
                  //  horizontal line
              if (p1.y == p2.y)
            {
                  // For axis-aligned segments the perpendicular distance applies only when p lies
                  // within the segment's span; otherwise the nearer endpoint is used. For the
                  // segment (0,0)-(10,0), p=(5,3) gives 3, and p=(13,4) gives 5, the distance to
                  // (10,0).
                  x1 = Math.min(p1.x, p2.x);
                  x2 = Math.max(p1.x, p2.x);
                  if (p.x < x1 || p.x > x2)
                        dist = Math.min(dist(p, p1), dist(p, p2));
                  else
                        dist = Math.abs(p.y - p1.y);
            }
            else
                  //  vertical line
              if (p1.x == p2.x)
            {
                  x1 = Math.min(p1.y, p2.y);
                  x2 = Math.max(p1.y, p2.y);
                  if (p.y < x1 || p.y > x2)
                        dist = Math.min(dist(p, p1), dist(p, p2));
                  else
                        dist = Math.abs(p.x - p1.x);
            }
            else
            {
                  // For a sloped segment, foot.x alone decides whether the foot lies on the
                  // segment. For p1=(0,0), p2=(4,4), p=(0,4), the foot is (2,2), which lies within
                  // 0..4, so the distance is sqrt(8)≈2.83.
                  foot = getFoot(p, p1, p2);
                  x1 = Math.min(p1.x, p2.x);
                  x2 = Math.max(p1.x, p2.x);
                  if (foot.x >= x1 && foot.x <= x2)
                        dist = dist(p, foot);
                  else
                        dist = Math.min(dist(p, p1), dist(p, p2));
            }

            return dist;
      }

      /**
       * the distance between two points
       */
      public static
      double dist
            (
                  Point       p1,
                  Point       p2
            )
      {
            return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
      }

      public static
      RectGeom makeRectangle
            (
                  double            x1,
                  double            y1,
                  double            x2,
                  double            y2
            )
      {
            double            x, y, w, h;

            // Corners may come in any order: (10,5) and (2,8) give x 2, y 5, width 8 and height 3.
            x = Math.min(x1, x2);
            y = Math.min(y1, y2);
            w = Math.max(x1, x2) - x;
            h = Math.max(y1, y2) - y;
            return new RectGeom(x, y, w, h);
      }

      public static
      boolean contains
            (
                  IRectGeom         r1,
                  IRectGeom         r2
            )
      {
            boolean         result;

            result = false;
            // A container with zero width or height never contains anything.
            if (isDegenerate(r1))
            {
                  result = false;
            }
            else if (isDegenerate(r2))
            {
                  // A zero-width or zero-height r2 counts as contained when both its top-left and
                  // bottom-right corners are inside r1.
                  if (r1.contains(r2.x(), r2.y()) &&
                      r1.contains(r2.x()+r2.width(), r2.y()+r2.height()))
                        result = true;
            }
            else result = r1.contains(r2);

            return result;
      }

      private final static boolean isDegenerate(IRectGeom r1)
      {
            boolean         result;

            result = false;
            if (r1.width() == 0 || r1.height() == 0)
            {
                  result = true;
            }

            return result;
      }

      /** Compute foot of perpendicular from p to line p1,p2
       **/
      private final static Point getFoot
            (
                  Point       p,
                  Point       p1,
                  Point       p2
            )
      {
            double      m, b, x, y;

              // dist handles coincident endpoints before calling this, so that case reaches here
              // only from other callers.
              if (p1.equals(p2))
                  throw new IllegalArgumentException();

              if (p1.y == p2.y)
                  return new Point(p.x, p1.y);

              if (p1.x == p2.x)
                  return new Point(p1.x, p.y);

            // Uses slope-intercept form: (x, y) is the projection of p onto y = m*x + b. The
            // axis-aligned cases above keep m from being zero or infinite here.
            m = (p1.y - p2.y) / (p1.x - p2.x);
            b = p1.y - m*p1.x;
            x = (m*p.y + p.x - m*b) / (m*m + 1);
            y = (m*m*p.y + m*p.x + b) / (m*m + 1);

            return new Point(x, y);
      }
}
