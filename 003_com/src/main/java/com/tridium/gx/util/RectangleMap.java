/*
 * Spatial index for hit-testing rectangles. A fixed bounds area is divided into a grid of buckets,
 * and each rectangle added is listed in every bucket it overlaps. get looks only in the bucket
 * under the point and keeps the entries whose rectangle contains that point. A point outside the
 * bounds, or in a bucket with no matches, gives null.
 */
package com.tridium.gx.util;

import java.util.ArrayList;

import javax.baja.gx.RectGeom;

public
class RectangleMap
{
      private static
      class Group
      {
            private
            Group
                  (
                        RectGeom        rect,
                        Object          obj
                  )
            {
                  this.rect = rect;
                  this.obj = obj;
            }

            private RectGeom  rect;
            private Object          obj;
      }

      public void put
            (
                  int               x,
                  int               y,
                  int               width,
                  int               height,
                  Object            value
            )
      {
            RectGeom        g;
            int             i, j;
            ArrayList       bucket;

            g = new RectGeom(x, y, width, height);
            // Walks every grid column the rectangle spans. With bounds x 0 and bucket width 10, a
            // rectangle at x 15 with width 20 covers columns 1 (15/10) through 3 (35/10 = 3.5).
            for (j = (int)(g.x - bounds.x) / bucketWidth; j <= (g.x - bounds.x + g.width) / bucketWidth; j++)
            {
                  for (i = (int)(g.y - bounds.y) / bucketHeight; i <= (g.y - bounds.y + g.height) / bucketHeight; i++)
                  {
                        // Cells outside the grid are skipped, so the parts of a rectangle outside
                        // the bounds are not indexed.
                        if (j < 0 || j >= xb || i < 0 || i >= yb)
                              continue;
                        if ((bucket = buckets[j][i]) == null)
                        {
                              bucket = new ArrayList();
                              buckets[j][i] = bucket;
                        }
                        // Each bucket gets its own Group, and all of them share the one RectGeom.
                        bucket.add(new Group(g, value));
                  }
            }
      }

      public Object[] get
            (
                  int               x,
                  int               y
            )
      {
            ArrayList       result, bucket;
            int             i;
            Group           g;

            if (!bounds.contains(x, y))
                  return null;
            // Uses x and y as indices, offset by bounds.x and bounds.y.
            if ((bucket = buckets[(int)(x - bounds.x) / bucketWidth][(int)(y - bounds.y) / bucketHeight]) == null)
                  return null;
            result = new ArrayList();
            for (i = 0; i < bucket.size(); i++)
            {
                  g = (Group)bucket.get(i);
                  if (g.rect.contains(x, y))
                        result.add(g.obj);
            }

            // Returns null rather than an empty array when nothing in the bucket contains the
            // point.
            return (result.size() == 0) ? null : result.toArray(new Object[result.size()]);
      }

      public
      RectangleMap
            (
                  int               x,
                  int               y,
                  int               width,
                  int               height,
                  int               bucketWidth,
                  int               bucketHeight
            )
      {
            bounds = new RectGeom(x, y, width, height);
            this.bucketWidth = bucketWidth;
            this.bucketHeight = bucketHeight;
            // Adds one extra column and row so points on the far edge still map to a cell: width
            // 100 with bucket width 30 gives 100/30+1 = 4 columns, covering offsets 0 to 119.
            xb = ((int)bounds.width / bucketWidth) + 1;
            yb = ((int)bounds.height / bucketHeight) + 1;
            // Buckets start null and are created in put the first time a rectangle reaches them.
            buckets = new ArrayList[xb][yb];
      }

      private RectGeom  bounds;
      private int             bucketWidth, bucketHeight, xb, yb;
      private ArrayList       buckets[][];
}
