package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

/**
 * RollupValue accumulates the records of one rollup interval and then makes the record that
 * sums them up.
 */
public interface RollupValue
{
  /** Add one record of the interval. */
  public void addElement(BHistoryRecord rec);

  /** The record summing up the records added since the last reset. */
  public BHistoryRecord getValue(BAbsTime rollupTimestamp, BAbsTime rollupEndTimestamp);

  /** Forget the added records. */
  public void reset();
}
