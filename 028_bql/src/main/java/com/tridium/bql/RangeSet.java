package com.tridium.bql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.baja.query.expression.BComparison;
import javax.baja.sys.BObject;

/**
 * RangeSet is the set of ranges that a predicate allows for one field, or "all" when the
 * predicate does not narrow the field.
 */
public class RangeSet
{
  /**
   * all allows every value; none has no ranges and allows nothing.
   */
  public static RangeSet all() { return new RangeSet(true); }

  public static RangeSet none() { return new RangeSet(false); }

  public static RangeSet of(Range r)
  {
    RangeSet s = new RangeSet(false);
    s.ranges.add(r);
    return s;
  }

  private RangeSet(boolean all) { this.all = all; }

  public boolean isAll() { return all; }

  public int getCount() { return ranges.size(); }

  public Range getRange(int i) { return (Range)ranges.get(i); }

  /**
   * Order the ranges by their minimum (an open minimum first).
   */
  public void sort()
  {
    Collections.sort(ranges, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        Object x = ((Range)a).min, y = ((Range)b).min;
        // An open minimum sorts before any bound, e.g. [*, 3] comes before [1, 5].
        if (x == null) return y == null ? 0 : -1;
        if (y == null) return 1;
        if (BComparison.compare((BObject)x, BComparison.LT, (BObject)y)) return -1;
        if (BComparison.compare((BObject)x, BComparison.GT, (BObject)y)) return 1;
        return 0;
      }
    });
  }

  /**
   * Ranges that both sets allow.
   */
  public RangeSet intersect(RangeSet o)
  {
    // all is the identity for intersect, so the other set itself is returned, not a copy.
    if (all) return o;
    if (o.all) return this;
    RangeSet r = new RangeSet(false);
    for (int i=0; i<getCount(); ++i)
    {
      for (int j=0; j<o.getCount(); ++j)
      {
        Range a = getRange(i), b = o.getRange(j);
        // Each pair gives its overlap, the larger minimum and the smaller maximum: [1, 5] and [3,
        // 8] give [3, 5]. Pairs whose min is above max are dropped.
        Object min = pick(a.min, b.min, BComparison.GT);
        Object max = pick(a.max, b.max, BComparison.LT);
        if (min != null && max != null && BComparison.compare((BObject)min, BComparison.GT, (BObject)max)) continue;
        r.ranges.add(new Range(min, max));
      }
    }
    return r;
  }

  /**
   * Ranges that either set allows.
   */
  public RangeSet union(RangeSet o)
  {
    // Ranges are joined without merging, so overlapping ranges stay as separate entries.
    if (all || o.all) return all();
    RangeSet r = new RangeSet(false);
    r.ranges.addAll(ranges);
    r.ranges.addAll(o.ranges);
    return r;
  }

  /** The tighter of two bounds (null is open). */
  private static Object pick(Object a, Object b, String tighter)
  {
    // A null bound is open, so the other bound is the tighter one.
    if (a == null) return b;
    if (b == null) return a;
    return BComparison.compare((BObject)a, tighter, (BObject)b) ? a : b;
  }

  public String toString() { return all ? "all" : ranges.toString(); }

  private final boolean all;
  private final ArrayList ranges = new ArrayList();
}
