package com.tridium.eas.ui.chart;

import com.tridium.eas.function.Population;

import javax.baja.units.BUnit;

/**
 * A series whose rows also carry a numeric x value, letting it be plotted against a FloatAxis
 * instead of by row index.
 */
abstract public class FloatSeries extends Series
{
  abstract public double getDouble(int row);

  abstract public double getMinDouble();

  abstract public double getMaxDouble();

  abstract public BUnit getDoubleUnits();

  /**
   * Whether the value of the series at the given index is valid and
   * may be used to calculate statistics. by default, any index is valid.
   * subclasses can override this method if values may be invalid.
   */
  public boolean isValid(int row)
  {
    return true;
  }

  /**
   * Create a Population based on this series.
   */
  public Population getDoublePopulation()
  {
    // The population reads through to this series on every call, so later changes to the rows show
    // up in it.
    return new Population()
    {
      public int getSize()
      {
        return getRowCount();
      }

      public double getSample(int i)
      {
        return getDouble(i);
      }

      public BUnit getUnit()
      {
        return getDoubleUnits();
      }

      public boolean isValid(int i)
      {
        return FloatSeries.this.isValid(i);
      }
    };
  }
}
