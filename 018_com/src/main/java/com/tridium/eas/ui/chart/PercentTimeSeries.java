package com.tridium.eas.ui.chart;

import com.tridium.eas.function.Population;

import java.awt.Color;

import javax.baja.units.BUnit;

/**
 * PercentTimeSeries is a PopulationTimeSeries which draws
 * a filled percentage of the base population.
 *
 */
public class PercentTimeSeries extends PopulationTimeSeries
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * The rangeMin and rangeMax are set to -100.0 and 100.0, respectively
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops)
  {
    this(basePop, fillPops, -100.0, 100.0);
  }

  /**
   * Constructor.
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   * @param rangeMin Minimum percentage represented by range
   * @param rangeMax Maximum percentage represented by range
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops, double rangeMin, double rangeMax)
  {
    // Percentages are stored as fractions, so a range of -100 to 100 reaches the base class as
    // -1.0 to 1.0.
    super(basePop, fillPops, BUnit.getUnit("null"), rangeMin / 100, rangeMax / 100);
  }

  /**
   * Constructor.
   * The rangeMin and rangeMax are set to -100.0 and 100.0, respectively
   * @param basePop The base population to derive values from.
   * @param fillPop Population to show percentage filled.
   * @param name The label to show in the legend for this series.
   * @param color The color of the data in the drawable area.
   */
  public PercentTimeSeries(Population basePop, Population fillPop, String name, Color color)
  {
    this(basePop, fillPop, name, color, -100.0, 100.0);
  }

  /**
   * Constructor.
   * @param basePop The base population to derive values from.
   * @param fillPop Populations to show percentage filled.
   * @param name The label to show in the legend for this series.
   * @param color The color of the data in the drawable area.
   * @param rangeMin Minimum percentage represented by range
   * @param rangeMax Maximum percentage represented by range
   */
  public PercentTimeSeries(Population basePop, Population fillPop, String name, Color color, double rangeMin, double rangeMax)
  {
    super(basePop, fillPop, name, color,  rangeMin / 100, rangeMax / 100);
  }

  /**
   * Constructor.
   * The rangeMin and rangeMax are set to -100.0 and 100.0, respectively
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   * @param xSeries Series containing the x data
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops, Series xSeries)
  {
    this(basePop, fillPops, xSeries, -100.0, 100.0);
  }

  /**
   * Constructor.
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   * @param xSeries Series containing the x data
   * @param rangeMin Minimum percentage represented by range
   * @param rangeMax Maximum percentage represented by range
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops, Series xSeries, double rangeMin, double rangeMax)
  {
    super(basePop, fillPops, BUnit.getUnit("null"), xSeries, rangeMin / 100, rangeMax / 100);
  }

  /**
   * Constructor.
   * The rangeMin and rangeMax are set to -100.0 and 100.0, respectively
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   * @param names The label to show in the legend for each series.
   * @param colors The color of the data in the drawable area.
   * @param xUnit The unit passed on to the full constructor.
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops, String[] names, Color[] colors, BUnit xUnit)
  {
    this(basePop, fillPops, names, colors, xUnit, -100.0, 100.0);
  }

  /**
   * Constructor.
   * @param basePop The base population to derive values from.
   * @param fillPops Populations to show percentage filled.
   * @param names The label to show in the legend for each series.
   * @param colors The color of the data in the drawable area.
   * @param xUnit Not used; the series always uses the "null" unit.
   * @param rangeMin Minimum percentage represented by range
   * @param rangeMax Maximum percentage represented by range
   */
  public PercentTimeSeries(Population basePop, Population[] fillPops, String[] names, Color[] colors, BUnit xUnit, double rangeMin, double rangeMax)
  {
    // The xUnit argument is ignored and the "null" unit is passed instead.
    super(basePop, fillPops, names, colors, BUnit.getUnit("null"), rangeMin / 100, rangeMax / 100);
  }

////////////////////////////////////////////////////////////////
// Series Data Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the y value as a percentage for this nth series in the datapoint.
   */
  public double getValue(int nth, int datapoint)
  {
    // The base class works in fractions, so 0.25 is reported as 25.
    return super.getValue(nth, datapoint) * 100;
  }

  /**
   * Get the minimum value that can be displayed for the nth series expressed as a percentage.
   */
  public double getMin(int nth)
  {
    // Minimum and maximum are scaled by the same factor as values, so they stay on the same
    // percentage scale.
    return super.getMin(nth) * 100;
  }

  /**
   * Get the maximum value that can be displayed for the nth series expressed as a percentage.
   */
  public double getMax(int nth)
  {
    return super.getMax(nth) * 100;
  }

  /**
   * Set the top of the valid range expressed as a percentage.
   */
  public void setRangeMax(double max)
  {
    // Setters take percentages and store fractions, so passing 50 stores 0.5, mirroring the
    // getters.
    super.setRangeMax(max / 100);
  }

  /**
   * Set the bottom of the valid range expressed as a percentage.
   */
  public void setRangeMin(double min)
  {
    super.setRangeMin(min / 100);
  }

////////////////////////////////////////////////////////////////
// PopulationTimeSeries Methods
////////////////////////////////////////////////////////////////
  /**
   * Always reports values as valid on the range.
   */
  protected boolean checkValidOnRange() {
    // Always returning true lets every value through, even one outside the configured range.
    return true;
  }
}
