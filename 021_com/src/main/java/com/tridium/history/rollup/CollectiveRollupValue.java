/*
 * Accumulates the numeric trend records passed to doAddElement into a running count, minimum,
 * maximum and sum, and turns them into a BHistoryRollupRecord through getValue. reset clears the
 * totals between buckets. Records that are not BNumericTrendRecord are skipped and not counted.
 */
package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;

/**
 * Rollup value collecting count, min, max, average and sum of numeric trend records.
 */
public class CollectiveRollupValue
    extends TrendRecordRollupValue
{
  private double sum;
  private int count;
  private double min;
  private double max;
  private boolean firstElement;

  public CollectiveRollupValue()
  {
    initialize();
  }

  public CollectiveRollupValue(BStatus status, BTrendFlags dontAdd, BTrendFlags mustAdd)
  {
    super(status, dontAdd, mustAdd);
    initialize();
  }

  @Override
  protected synchronized void doAddElement(BHistoryRecord hr)
  {
    if (hr instanceof BNumericTrendRecord)
    {
      double value = ((BNumericTrendRecord)hr).getValue();
      // The first value seeds both min and max, so values 3, 7 and 5 give min 3, max 7, sum 15 and
      // count 3.
      if (firstElement)
      {
        max = value;
        min = value;
        firstElement = false;
      }
      else
      {
        if (value > max)
          max = value;
        if (value < min)
          min = value;
      }

      sum += value;
      count++;
    }
  }

  @Override
  public BHistoryRecord getValue(BAbsTime rollupTs, BAbsTime rollupEndTimestamp)
  {
    // When nothing was counted, avg is 0 instead of a division by zero, and min and max stay 0.
    // For the values above, avg is 15 / 3 = 5.
    return new BHistoryRollupRecord(
        rollupTs,
        rollupEndTimestamp,
        count,
        min,
        max,
        (count > 0) ? sum / count : 0,
        sum);

  }

  public synchronized void reset()
  {
    sum = 0;
    count = 0;
    min = 0;
    max = 0;
    firstElement = true;
  }

  private final void initialize()
  {
    sum = 0.0D;
    count = 0;
    min = 0.0D;
    max = 0.0D;
    firstElement = true;
  }
}
