package com.tridium.eas.ui.chart;

import com.tridium.eas.function.Population;

import javax.baja.units.BUnit;

/**
 * TimeSeries is a Series whose rows carry millisecond timestamps.
 */
public abstract class TimeSeries
  extends Series
{
  // ---------------------------------------------------------------------------
  // SERIES METHODS
  // ---------------------------------------------------------------------------

  /**
   * Returns the timestamp for a value in the series by index/row.
   *
   * @param   i   Index/row of the series
   */
  public abstract long getTimestamp(int i);

  // ---------------------------------------------------------------------------
  // TIME SERIES HELPERS
  // ---------------------------------------------------------------------------

  /**
   * Returns the minimum timestamp in the series.
   */
  public long getMinTimestamp()
  {
    // Assumes rows are in time order and at least one exists; an empty series throws here.
    return getTimestamp(0);
  }

  /**
   * Returns the maximum timestamp in the series.
   */
  public long getMaxTimestamp()
  {
    // Takes the last row as the maximum, which only holds if rows are sorted by time.
    return getTimestamp(getRowCount() - 1);
  }

  /**
   * Returns a Population object for this TimeSeries.
   */
  public Population getTimestampPopulation()
  {
    // Gives a view of the timestamps as millisecond samples without copying them; it follows later
    // row changes.
    return new Population()
    {
      public int getSize()
      {
        return getRowCount();
      }

      public double getSample(int i)
      {
        return getTimestamp(i);
      }

      public BUnit getUnit()
      {
        return BUnit.getUnit("millisecond");
      }

      public boolean isValid(int i)
      {
        // Nothing will ever be invalid
        return true;
      }

    };
  }
}  // end TimeSeries
