package com.tridium.bql;

import javax.baja.query.expression.BComparison;
import javax.baja.sys.BObject;

/**
 * Range is an interval of values of one field: min and max are the bounds (BObjects), null
 * for an open end; both bounds belong to the range.
 */
public class Range
{
  public Range(Object min, Object max)
  {
    this.min = min;
    this.max = max;
  }

  /**
   * The one value of a range whose bounds are equal; IllegalStateException otherwise.
   */
  public Object getSingleton()
  {
    // Equality goes through BComparison rather than equals, so both bounds must be BObjects it can
    // compare.
    if (min == null || max == null || BComparison.compare((BObject)min, BComparison.NE, (BObject)max))
      throw new IllegalStateException("Not a single value: " + this);
    return min;
  }

  public boolean isSingleton()
  {
    return min != null && max != null && BComparison.compare((BObject)min, BComparison.EQ, (BObject)max);
  }

  public String toString()
  {
    // Open ends print as *, e.g. [*, 5] for every value up to 5.
    return "[" + (min == null ? "*" : min.toString()) + ", " + (max == null ? "*" : max.toString()) + "]";
  }

  public Object min;
  public Object max;
}
