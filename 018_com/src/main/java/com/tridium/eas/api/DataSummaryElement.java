/*
 * Accumulates statistics over a series of timestamped demand values: a running sum and sum of
 * squares, a count, the minimum and peak with the time each occurred, and a cycle divisor for
 * totals. Values flagged invalid go into a separate nested element, bad, so they stay apart from
 * the valid statistics. The getters fall back to bad when no valid value was counted. Elements can
 * be merged with add(DataSummaryElement), converted between units, and ordered by compareTo over a
 * list of field codes such as TOTAL or COUNT.
 */
package com.tridium.eas.api;

import java.util.Date;

import javax.baja.units.BUnit;

public class DataSummaryElement
{
  public DataSummaryElement(double sum, double avgDemand, double minDemand, long dateOfMinDemand, double peakDemand, long dateOfPeakDemand,
    int count, int goodCount, int nCycles)
  {
    this.sum = sum;
    this.avgDemand = avgDemand;
    this.minDemand = minDemand;
    this.dateOfMinDemand = dateOfMinDemand;
    this.peakDemand = peakDemand;
    this.dateOfPeakDemand = dateOfPeakDemand;
    this.count = count;
    this.goodCount = goodCount;
    this.sum2 = sum2;
    this.nCycles = nCycles;
  }

  /**
   * Field codes for compareTo; a negated code sorts that field in descending order.
   */
  public static final int TOTAL = 1;
  public static final int AVERAGE = 2;
  public static final int STD_DEV = 3;
  public static final int MIN_VAL = 4;
  public static final int MAX_VAL = 5;
  public static final int MAX_DATE = 6;
  public static final int MIN_DATE = 7;
  public static final int COUNT = 8;
  public static final int CYCLES = 9;

  public DataSummaryElement(DataSummaryElement copyFrom)
  {
    sum = copyFrom.sum;
    avgDemand = copyFrom.avgDemand;
    minDemand = copyFrom.minDemand;
    dateOfMinDemand = copyFrom.dateOfMinDemand;
    peakDemand = copyFrom.peakDemand;
    dateOfPeakDemand = copyFrom.dateOfPeakDemand;
    count = copyFrom.count;
    goodCount = copyFrom.goodCount;
    sum2 = copyFrom.sum2;
    nCycles = copyFrom.nCycles;
    // Copies the nested invalid-data element as well, so later adds to the copy leave the source's
    // bad element untouched.
    bad = copyFrom.bad == null ? null : new DataSummaryElement(copyFrom.bad);
  }

  public DataSummaryElement()
  {
    sum = 0.0;
    sum2 = 0.0;
    // The extremes start at opposite ends of the double range so the first added value replaces
    // both. nCycles starts at 1 so getTotalConsumption returns the plain sum.
    peakDemand = -Double.MAX_VALUE;
    minDemand = Double.MAX_VALUE;
    count = 0;
    goodCount = 0;
    nCycles = 1;
  }

  /**
   * Merges another element's valid totals into this one; its bad element is not merged. The min
   * and peak dates move only when the other side holds a strictly lower or higher value, so ties
   * keep this element's dates.
   */
  public void add(DataSummaryElement d)
  {
    count += d.count;
    goodCount += d.goodCount;
    sum += d.sum;
    sum2 += d.sum2;

    if (d.minDemand < minDemand)
    {
      minDemand = d.minDemand;
      dateOfMinDemand = d.dateOfMinDemand;
    }
    if (d.peakDemand > peakDemand)
    {
      peakDemand = d.peakDemand;
      dateOfPeakDemand = d.dateOfPeakDemand;
    }
  }

  /**
   * Counts one value into sum, sum2 and the extremes without touching goodCount; both the valid
   * path and the bad element go through here.
   */
  private void add(double currentDemand, long date)
  {
    count++;
    sum += currentDemand;
    sum2 += currentDemand * currentDemand;

    if (currentDemand < minDemand)
    {
      minDemand = currentDemand;
      dateOfMinDemand = date;
    }
    if (currentDemand > peakDemand)
    {
      peakDemand = currentDemand;
      dateOfPeakDemand = date;
    }
  }

  public void add(double value, long date, boolean isValid)
  {
    if (isValid)
    {
      goodCount++;
      add(value, date);
    }
    else
    {
      // The first invalid value creates bad as a copy of this element's current state. That value
      // and later invalid ones accumulate there, so this element's own count covers valid values
      // only.
      if (bad == null)
        bad = new DataSummaryElement(this);
      bad.add(value, date);
    }
  }

/**
 * Finalize all calculations in the DataSummaryElement element.
 */
  public void doFinal()
  {
    // if invalid data only, then report invalid in place of valid
    if (count == 0 && bad != null)
    {
      // With no valid value counted, bad's figures replace this element's own and bad is dropped,
      // so callers read the invalid figures directly.
      sum = bad.sum;
      avgDemand = bad.avgDemand;
      minDemand = bad.minDemand;
      dateOfMinDemand = bad.dateOfMinDemand;
      peakDemand = bad.peakDemand;
      dateOfPeakDemand = bad.dateOfPeakDemand;
      count = bad.count;
      goodCount = bad.goodCount;
      sum2 = bad.sum2;
      nCycles = bad.nCycles;
      bad = null;
    }
  }

  public void setNumberOfCycles(int n)
  {
    // Zero or negative cycle counts are rejected, which keeps the divisor in getTotalConsumption
    // positive.
    if (n > 0)
      nCycles = n;
    else
      throw new IllegalArgumentException("number of cycles can't be less than 1");
  }

  public float getTotalConsumption()
  {
    // Total per cycle: for example, a sum of 120 over nCycles 4 gives 30. With no valid values it
    // reports bad's total, and 0 when there is no data at all.
    if (count > 0)
      return (float)(sum / nCycles);
    else if (bad != null)
      return bad.getTotalConsumption();
    else
      return 0;
  }

  public double getTotalConsumption(int cycles)
  {
    // The cycles argument takes the place of nCycles; cycles of 0 or less throws before any data
    // is checked.
    if (cycles > 0)
    if (count > 0)
      return (sum / cycles);
    else if (bad != null)
      return bad.getTotalConsumption(cycles);
    else
      return 0;
      
    else
      throw new IllegalArgumentException("number of cycles can't be less than 1");
  }

  public double getStdDev()
  {
    // Sample standard deviation from the running sums. For values 2 and 4, sum is 6, sum2 is 20
    // and count is 2, so (20 - 36/2) / 1 = 2 and the result is about 1.414. Fewer than two valid
    // values fall back to bad, or to 0.
    return count > 1 ? Math.sqrt((sum2 - sum * sum / count) / (count - 1)) : bad == null ? 0.0 : bad.getStdDev();
  }

  public double getAvgDemand()
  {
    // Mean of the valid values, for example a sum of 30 over a count of 3 gives 10; it falls back
    // to bad, then to 0.
    return count > 0 ? sum / count : bad == null ? 0.0 : bad.getAvgDemand();
  }

  public double getMinDemand()
  {
    return count > 0 ? minDemand : bad == null ? 0.0 : bad.getMinDemand();
  }

  public Date getDateOfMinDemand()
  {
    // Wraps the stored epoch milliseconds, which start at 0 in the no-argument constructor.
    return new Date(dateOfMinDemand);
  }

  public double getPeakDemand()
  {
    return count > 0 ? peakDemand : bad == null ? 0.0 : bad.getPeakDemand();
  }

  public Date getDateOfPeakDemand()
  {
    return new Date(dateOfPeakDemand);
  }

  public int getCount()
  {
    return count;
  }

  public int getGoodCount()
  {
    return goodCount;
  }

  public boolean isValid()
  {
    // True once any value was added with isValid set, or merged in from an element that had one.
    return (goodCount > 0);
  }

  public int getNCycles()
  {
    return nCycles;
  }

  public void convertUnit(BUnit fromUnit, BUnit toUnit)
  {
    // Rescales sum through the units' normal form and repeats the conversion on bad; units that
    // are not convertible leave everything unchanged.
    if (toUnit.isConvertible(fromUnit))
    {
      sum = toUnit.fromNormal(fromUnit.toNormal(sum));
      if (bad != null)
        bad.convertUnit(fromUnit, toUnit);
    }
  }

  /**
   * Accumulator for invalid values; null until the first invalid value arrives, unless it was
   * copied from a source that had one.
   */
  private DataSummaryElement bad = null;

  private double sum;
  private double avgDemand;
  private double minDemand;
  private long dateOfMinDemand;
  private double peakDemand;
  private long dateOfPeakDemand;
  private int count;
  private int goodCount;
  private double sum2 = 0.0;
  private int nCycles;

  /** return positive if first element is greater than the second
    */
  public int compareTo(DataSummaryElement x, int[] sortByField)
  {
    for (int ii = 0; ii < sortByField.length; ii++)
    {
      // A negative code such as -TOTAL means descending for that field. For example, {-TOTAL,
      // COUNT} orders by total from high to low, then by count from low to high.
      boolean asc = true;
      int fieldCode = sortByField[ii];
      if (fieldCode < 0)
      {
        asc = false;
        fieldCode = -fieldCode;
      }
      double me = 0, them = 0;
      switch (fieldCode)
      {
        case TOTAL: me = getTotalConsumption(); them = x.getTotalConsumption(); break;
        case AVERAGE: me = getAvgDemand(); them = x.getAvgDemand(); break;
        case STD_DEV: me = getStdDev(); them = x.getStdDev(); break;
        case MIN_VAL: me = getMinDemand(); them = x.getMinDemand(); break;
        case MAX_VAL: me = getPeakDemand(); them = x.getPeakDemand(); break;
        // Dates are compared as raw epoch milliseconds held in a double.
        case MAX_DATE: me = dateOfPeakDemand; them = x.dateOfPeakDemand; break;
        case MIN_DATE: me = dateOfMinDemand; them = x.dateOfMinDemand; break;
        case COUNT: me = count; them = x.count; break;
        case CYCLES: me = nCycles; them = x.nCycles; break;
        // Any code outside 1 to 9, once its sign is dropped, is rejected.
        default: throw new IllegalArgumentException("Illegal value of sortByField " + fieldCode);
      }
      int reverser = asc ? 1 : -1;
      if (me > them)
        return reverser;
      else if (me < them)
        return -reverser;
      // otherwise, continue with next field, if any
    }
    // lastly, they are the same
    return 0;
  }
}
