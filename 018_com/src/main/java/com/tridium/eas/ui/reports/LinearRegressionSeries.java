/*
 * Draws a fitted straight line as a two-row series: row 0 sits at the smallest x of the x series,
 * row 1 at the largest, and each value is the regression function evaluated there. The function is
 * fitted in the constructor by LinearRegression from an x and a y value population, optionally
 * shifted against each other by lag, or built directly from a given intercept and coefficient.
 * Custom-range constructors pull the minimum x down to 0 and may extend the maximum to maxValue.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.function.LinearFunction;
import com.tridium.eas.function.LinearRegression;
import com.tridium.eas.function.Subpopulation;
import com.tridium.eas.ui.chart.FloatSeries;
import com.tridium.eas.ui.chart.Series;

import java.awt.Color;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class LinearRegressionSeries
  extends FloatSeries
{
  private int yValueIndex;
  private int xValueIndex;
  private Series xSeries;
  private Series ySeries;
  private LinearFunction regressionFunction;
  private Color color;
  private int lag;
  private Lexicon lex;
  private boolean useCustomMax = false;
  private boolean useCustomMin = false;
  /**
   * Only read when useCustomMax is true.
   */
  private double maxValue = -1;

  public LinearRegressionSeries(Series xSeries,
                                Series ySeries,
                                int xValueIndex,
                                int yValueIndex,
                                Color color,
                                Lexicon lex)
  {
    this(xSeries, ySeries, xValueIndex, yValueIndex, color, 0, lex);
  }

  public LinearRegressionSeries(Series xSeries,
                                Series ySeries,
                                int xValueIndex,
                                int yValueIndex,
                                Color color,
                                int lag,
                                Lexicon lex)
  {
    this.xSeries = xSeries;
    this.ySeries = ySeries;
    this.xValueIndex = xValueIndex;
    this.yValueIndex = yValueIndex;
    this.lag = lag;
    this.lex = lex;

    // With no lag the regression also receives each series' mean.
    if (lag == 0)
    {
      this.regressionFunction = LinearRegression.getLinearRegressionFunction(xSeries.getValuePopulation(xValueIndex),
                                                                             xSeries.getValueMean(xValueIndex),
                                                                             ySeries.getValuePopulation(yValueIndex),
                                                                             ySeries.getValueMean(yValueIndex));
    }
    else if (lag > 0)
    {
      // Positive lag: x values start lag samples in and y values start at 0, both subpopulations
      // given xSeries.getRowCount() - lag as last argument; e.g. 10 rows and lag 3 give x from
      // sample 3, y from sample 0, argument 7.
      this.regressionFunction = LinearRegression.getLinearRegressionFunction(
        new Subpopulation(xSeries.getValuePopulation(xValueIndex),
                          lag,
                          xSeries.getRowCount() - lag),
        new Subpopulation(ySeries.getValuePopulation(yValueIndex),
                          0,
                          xSeries.getRowCount() - lag));
    }
    else
    {
      // Negative lag swaps the roles: x starts at 0 and y starts -lag samples in; e.g. 10 rows and
      // lag -2 give y from sample 2 with argument 8.
      this.regressionFunction = LinearRegression.getLinearRegressionFunction(
        new Subpopulation(xSeries.getValuePopulation(xValueIndex),
                          0,
                          xSeries.getRowCount() + lag),
        new Subpopulation(ySeries.getValuePopulation(yValueIndex),
                          (-1 * lag),
                          xSeries.getRowCount() + lag));
    }
    this.color = color;
  }

  public LinearRegressionSeries(Series xSeries,
                                Series ySeries,
                                int xValueIndex,
                                int yValueIndex,
                                Color color,
                                int lag,
                                Lexicon lex,
                                boolean useCustomMax,
                                double maxValue)
  {
    this(xSeries, ySeries, xValueIndex, yValueIndex, color, lag, lex);
    // Every custom-range series anchors the minimum x at 0 or below.
    this.useCustomMin = true;
    this.useCustomMax = useCustomMax;
    this.maxValue = maxValue;
  }

  public LinearRegressionSeries(Series xSeries,
                                Series ySeries,
                                int xValueIndex,
                                int yValueIndex,
                                Color color,
                                int lag,
                                Lexicon lex,
                                double y_intercept,
                                double regressionCoefficient,
                                boolean useCustomMax,
                                double maxValue)
  {
    this.xSeries = xSeries;
    this.ySeries = ySeries;
    this.xValueIndex = xValueIndex;
    this.yValueIndex = yValueIndex;
    this.lag = lag;
    this.lex = lex;

    // The line is taken as given; nothing is fitted from the series.
    this.regressionFunction = new LinearFunction(y_intercept, regressionCoefficient);
    this.color = color;
    this.useCustomMin = true;
    this.useCustomMax = useCustomMax;
    this.maxValue = maxValue;
  }

  public String getSeriesName()
  {
    return lex.getText("linearRegression");
  }

  public int getRowCount()
  {
    // Two rows, the left and right ends of the line.
    return 2;
  }

  public int getValueType()
  {
    return 0;
  }

  public Color getValueColor(int valueIndex)
  {
    return this.color;
  }

  public double getValue(int row, int valueIndex)
  {
    double x = getDouble(row);
    return regressionFunction.getScalar(x);
  }

  public BUnit getValueUnits()
  {
    return ySeries.getValueUnits();
  }

  public double getMin(int valueIndex)
  {
    // valueIndex is ignored; whichever endpoint is lower is returned, so with a falling line that
    // is row 1.
    return Math.min(getValue(0, 0), getValue(1, 0));
  }

  public double getMax(int valueIndex)
  {
    return Math.max(getValue(0, 0), getValue(1, 0));
  }

  public double getDouble(int row)
  {
    if (row == 0)
    {
      return getMinDouble();
    }
    else
    {
      return getMaxDouble();
    }
  }

  public double getMinDouble()
  {
    double min = xSeries.getMin(xValueIndex);
    if (useCustomMin)
    {
      // Example: an x range starting at 5 becomes 0; one starting at -3 stays -3.
      min = Math.min(0, min);
    }
    return min;
  }

  public double getMaxDouble()
  {
    double max = xSeries.getMax(xValueIndex);
    if (useCustomMax)
    {
      // The custom maximum is used only if it lies above the minimum; e.g. min 0, x max 40 and
      // maxValue 100 give 100, while maxValue -1 keeps 40.
      if (maxValue > getMinDouble())
      {
        max = maxValue;
      }
    }
    return max;
  }

  public BUnit getDoubleUnits()
  {
    return xSeries.getValueUnits();
  }

  public LinearFunction getRegressionFunction()
  {
    return this.regressionFunction;
  }
}
