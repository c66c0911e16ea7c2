/*
 * Maps approximate 2D positions to values. Coordinates are truncated to int and stored in a
 * TreeMap keyed by x, whose values are TreeMaps keyed by y. Each PointKey compares equal to any
 * key within the search radius, so a lookup near a stored point on both axes finds it. A put near
 * a stored point replaces that point's value and keeps its original key. getKeys and getValues
 * both walk the x tree and then each y tree in ascending order, so their arrays match index for
 * index.
 */
package com.tridium.gx.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.gx.IPoint;
import javax.baja.gx.Point;

public
class PointMap
{
      public Object put
            (
                  double            x,
                  double            y,
                  Object            value
            )
      {
            PointKey        pkx, pky;
            Map             m;

            // The (int) casts truncate toward zero, so 2.9 maps to 2 and -0.9 maps to 0.
            pkx = new PointKey((int)x, searchRadius);
            pky = new PointKey((int)y, searchRadius);
            m = (Map)xTree.get(pkx);
            if (m == null)
            {
                  m = new TreeMap();
                  xTree.put(pkx, m);
            }
            // Returns the previous value, or null if the key was new, as Map.put does.
            return m.put(pky, value);
      }

      public Object get
            (
                  double            x,
                  double            y
            )
      {
            PointKey        pkx, pky;
            Map             m;

            pkx = new PointKey((int)x, searchRadius);
            pky = new PointKey((int)y, searchRadius);
            // A miss on x returns null without creating a y tree.
            if ((m = (Map)xTree.get(pkx)) == null)
            return null;
            return m.get(pky);
      }

      public IPoint[] getKeys()
      {
            ArrayList points;
            Map yTree;
            Point p;
            PointKey pkx, pky;
            Iterator xi, yi;

            points = new ArrayList();
            for (xi = xTree.keySet().iterator(); xi.hasNext();)
            {
                  pkx = (PointKey)xi.next();
                  yTree = (Map)xTree.get(pkx);
                  for (yi = yTree.keySet().iterator(); yi.hasNext();)
                  {
                        pky = (PointKey)yi.next();
                        // Keys hold the stored truncated ints, not the doubles first passed to
                        // put.
                        p = new Point(pkx.val, pky.val);
                        points.add(p);
                  }
            }

            return (Point[])points.toArray(new Point[0]);
      }

      public Object[] getValues()
      {
            ArrayList       elems;
            Map             yTree;
            PointKey        pkx, pky;

            elems = new ArrayList();
            for (Iterator xi = xTree.keySet().iterator(); xi.hasNext();)
            {
                  pkx = (PointKey)xi.next();
                  yTree = (Map)xTree.get(pkx);
                  for (Iterator yi = yTree.keySet().iterator(); yi.hasNext();)
                  {
                        pky = (PointKey)yi.next();
                        elems.add(yTree.get(pky));
                  }
            }
            return elems.toArray(new Object[0]);
      }

      public
      PointMap
            (
                  int               fudgeFactor
            )
      {
            searchRadius = fudgeFactor;
            xTree = new TreeMap();
      }

      /** key that compares equal to any key within fudgeFactor of its value
       **/
      private
      class PointKey
      implements
            Comparable
      {
            public
            int compareTo
                  (
                        Object               o
                  )
            {
                  PointKey          p;

                  p = (PointKey)o;
                  // Keys within fudgeFactor compare equal; otherwise the plain difference gives
                  // the order. With fudge 2, 5 against 7 gives 0 and 5 against 8 gives -3.
                  if (Math.abs(val - p.val) <= fudgeFactor)
                        return 0;
                  else
                        return val - p.val;
            }

            public
            boolean equals
                  (
                        Object               o
                  )
            {
                  boolean           result;

                  result = false;
                  // Equality follows compareTo, so it has the same tolerance.
                  if (compareTo(o) == 0)
                        result = true;

                  return result;
            }

            private
            PointKey
                  (
                        int               val,
                        int               fudgeFactor
                  )
            {
                  this.val = val;
                  this.fudgeFactor = fudgeFactor;
            }

            int       val;
            int       fudgeFactor;
      }

      /**
       * Passed to each new key as its tolerance.
       */
      private int       searchRadius;
      /**
       * TreeMap from x PointKey to a TreeMap from y PointKey to the stored value.
       */
      private Map       xTree;
}
