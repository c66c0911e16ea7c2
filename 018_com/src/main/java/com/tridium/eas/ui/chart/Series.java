package com.tridium.eas.ui.chart;

import com.tridium.eas.function.Mean;
import com.tridium.eas.function.Population;
import com.tridium.eas.function.StandardDeviation;
import com.tridium.eas.ui.DecimalFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.baja.units.BUnit;

/**
 * The data a chart draws: rows (samples, bars, slices) of one or more values each, with their
 * names, units and ranges. The chart sizes its axes from getMin/getMax (or the row totals when
 * values stack) and each value column can be read as a Population.
 */
public abstract class Series
{
  public abstract String getSeriesName();

  public abstract int getRowCount();

  public abstract double getValue(int row, int value);

  public abstract BUnit getValueUnits();

  public abstract int getValueType();

  /** The smallest of the value column. */
  public abstract double getMin(int value);

  /** The largest of the value column. */
  public abstract double getMax(int value);

  public int getValueCount()
  {
    return 1;
  }

  public String getRowName(int row)
  {
    return String.valueOf(row);
  }

  public String getValueName(int value)
  {
    return getSeriesName();
  }

  public String getValueLabel(int row, int value)
  {
    return DecimalFormatter.format(getValue(row, value));
  }

  /**
   * Whether the value of a row is valid; invalid values are skipped by the charts and statistics.
   */
  public boolean isValid(int row, int value)
  {
    return true;
  }

  /** The smallest of all value columns. */
  public double getMin()
  {
    // With no value columns this returns Double.MAX_VALUE, and getMax returns -Double.MAX_VALUE,
    // so the minimum exceeds the maximum.
    double min = Double.MAX_VALUE;
    for (int i = 0; i < getValueCount(); i++) min = Math.min(min, getMin(i));
    return min;
  }

  /** The largest of all value columns. */
  public double getMax()
  {
    // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE would be the smallest
    // positive one.
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < getValueCount(); i++) max = Math.max(max, getMax(i));
    return max;
  }

  /** The smallest sum of the values of a row. */
  public double getMinRowTotal()
  {
    // With no rows the result is Double.MAX_VALUE, and getMaxRowTotal gives -Double.MAX_VALUE.
    double min = Double.MAX_VALUE;
    for (int r = 0; r < getRowCount(); r++) min = Math.min(min, getRowTotal(r));
    return min;
  }

  /** The largest sum of the values of a row. */
  public double getMaxRowTotal()
  {
    double max = -Double.MAX_VALUE;
    for (int r = 0; r < getRowCount(); r++) max = Math.max(max, getRowTotal(r));
    return max;
  }

  private double getRowTotal(int row)
  {
    double total = 0;
    // Invalid values add nothing, so a row with no valid values totals 0, which can widen the
    // row-total range to 0.
    for (int v = 0; v < getValueCount(); v++)
      if (isValid(row, v)) total += getValue(row, v);
    return total;
  }

  /**
   * The value column as a population, made once and kept in popList.
   */
  public Population getValuePopulation(int value)
  {
    // The list is created on first use and kept for the life of the series.
    if (popList == null) popList = new ArrayList<Population>();
    while (popList.size() <= value) popList.add(null);
    Population pop = popList.get(value);
    if (pop == null)
    {
      // A population reads through the series rather than copying it, so a kept one follows
      // changes to the rows.
      pop = new ValuePopulation(value);
      popList.set(value, pop);
    }
    return pop;
  }

  public Population[] getValuePopulations()
  {
    Population[] pops = new Population[getValueCount()];
    for (int i = 0; i < pops.length; i++) pops[i] = getValuePopulation(i);
    return pops;
  }

  public double getValueMean(int value)
  {
    return Mean.getMean(getValuePopulation(value));
  }

  public double getValueStandardDeviation(int value)
  {
    return StandardDeviation.getStandardDeviation(getValuePopulation(value));
  }

  /**
   * A value column read through the series: samples are the rows' values, valid as the series
   * says.
   */
  public class ValuePopulation implements Population
  {
    public ValuePopulation(int valueIndex)
    {
      this.valueIndex = valueIndex;
    }

    public int getSize() { return getRowCount(); }

    public double getSample(int i) { return getValue(i, valueIndex); }

    public BUnit getUnit() { return getValueUnits(); }

    public boolean isValid(int i) { return Series.this.isValid(i, valueIndex); }

    protected final int valueIndex;
  }

  protected List<Population> popList;
}
