/*
 * Pairs one column of a "double" series with one or more value-series columns, each shifted by its
 * own integer lag, so rows can be read as (double, value) pairs for scatter, correlation and
 * regression views. Each added series is kept in three parallel lists (series, column index, lag),
 * and the largest and smallest lag seen so far decide how many rows are trimmed and where reading
 * starts in the double series. getDouble, getValue and isValid share that alignment.
 * getCorrelation, getCorrelatingSeries and the regression factories instead use only the requested
 * series' own lag. All value series must have the double series' row count.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.function.Correlation;
import com.tridium.eas.function.Population;
import com.tridium.eas.function.Subpopulation;
import com.tridium.eas.ui.chart.FloatSeries;
import com.tridium.eas.ui.chart.PopulationTimeSeries;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;
import java.util.ArrayList;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class BivariateSeries extends FloatSeries implements ValueColors 
{

  /**
   * The shared first column of every pair; each value series added later must match its row count.
   */
  private Series        doubleSeries;
  /**
   * The three lists are parallel: entry i of each describes value series i, and they grow together
   * only in addValueSeries.
   */
  private ArrayList     valueSeriesList;
  private ArrayList     valueIndexList;
  private ArrayList     valueLagList;
  private int           doubleValueIndex;
  /**
   * Largest and smallest lag over all added series; together they fix the trimmed row count and
   * the offsets used by getDouble, getValue and isValid.
   */
  private int           maxLag;

  private int           minLag;
  private Color         valueColor;
  
  private Lexicon       lex;

  /**
   * Same as the full constructor with a lag of zero and no fixed colour, so colours come from the
   * value series.
   */
  public BivariateSeries(Series doubleSeries, int doubleValueIndex, 
                         Series valueSeries, int valueIndex,
                         Lexicon lex)
  {
    this(doubleSeries, doubleValueIndex, valueSeries, valueIndex, 0, null, lex);
  }

  public BivariateSeries(Series doubleSeries, int doubleValueIndex, 
                         Series valueSeries, int valueIndex,
                         int valueLag, Lexicon lex)
  {
    this(doubleSeries, doubleValueIndex, valueSeries, valueIndex, valueLag, null, lex);
  }
  
  /**
   * The full constructor that the others delegate to; it registers the first value series through
   * addValueSeries, which can throw if the row counts differ.
   */
  public BivariateSeries(Series doubleSeries, int doubleValueIndex, 
                         Series valueSeries, int valueIndex,
                         int valueLag, Color valueColor, Lexicon lex)
  {
    super();
      
    this.doubleSeries = doubleSeries;
    this.doubleValueIndex = doubleValueIndex;
    
    this.valueSeriesList = new ArrayList();
    this.valueIndexList = new ArrayList();
    this.valueLagList = new ArrayList();

    // Both extremes start at the first lag, so the first addValueSeries call leaves them unchanged
    // and later calls widen them.
    this.maxLag = valueLag;
    this.minLag = valueLag;
    
    this.valueColor = valueColor;
    
    // lex must be set before addValueSeries, which reads it to build the error message when the
    // row counts differ.
    this.lex = lex;
    addValueSeries(valueSeries, valueIndex, valueLag);
    
  }
  
  /**
   * Drops a positive maxLag from the front and a negative minLag from the end. Example: 10 rows
   * with lags 2 and -1 gives 10 - 2 + (-1) = 7 rows.
   */
  public int getRowCount()
  {
    return doubleSeries.getRowCount() - Math.max(maxLag, 0) + Math.min(minLag, 0);
  }
  
  public String getSeriesName()
  {
    return "";
  }

  public int getValueType()
  {
    return 0;
  }

  /**
   * Correlates the double column with one value column, using only that series' lag and trimming
   * both populations to their overlapping rows. With lag 0 the precomputed means and standard
   * deviations of both columns are passed in; otherwise Subpopulation windows are built.
   */
  public double getCorrelation(int series)
  {
    if(getValueLag(series) == 0)
    {
      return Correlation.getCorrelation(doubleSeries.getValuePopulation(doubleValueIndex), 
                                        doubleSeries.getValueMean(doubleValueIndex), 
                                        doubleSeries.getValueStandardDeviation(doubleValueIndex), 
                                        getValueSeries(series).getValuePopulation(getValueIndex(series)), 
                                        getValueSeries(series).getValueMean(getValueIndex(series)), 
                                        getValueSeries(series).getValueStandardDeviation(getValueIndex(series)));
    }
    else if(getValueLag(series) > 0)
    {
      // Positive lag: the double window starts at the lag and the value window at 0. Both have
      // rowCount - lag rows. Example: 10 rows with lag 2 pairs double rows 2..9 with value rows
      // 0..7.
      return Correlation.getCorrelation(new Subpopulation(doubleSeries.getValuePopulation(doubleValueIndex), 
                                                          getValueLag(series), 
                                                          doubleSeries.getRowCount() - getValueLag(series)),
                                        new Subpopulation(getValueSeries(series).getValuePopulation(getValueIndex(series)),
                                                          0,
                                                          doubleSeries.getRowCount() - getValueLag(series)));
    }
    else
    {
      // Negative lag: the double window starts at 0 and the value window at -lag. Both have
      // rowCount + lag rows. Example: 10 rows with lag -3 pairs double rows 0..6 with value rows
      // 3..9.
      return Correlation.getCorrelation(new Subpopulation(doubleSeries.getValuePopulation(doubleValueIndex), 
                                                          0, 
                                                          doubleSeries.getRowCount() + getValueLag(series)),
                                        new Subpopulation(getValueSeries(series).getValuePopulation(getValueIndex(series)),
                                                         -1 * getValueLag(series),
                                                          doubleSeries.getRowCount() + getValueLag(series)));
    }
  }
  
  /**
   * Both series must be TimeSeries, or the casts throw ClassCastException. The result is a
   * two-column time series trimmed in the same way as getCorrelation. It has lexicon labels, red
   * for the double column, dark gray for the value column and the double series' units.
   */
  public Series getCorrelatingSeries(int series)
  {
    TimeSeries doubleSeries = (TimeSeries) this.doubleSeries;
    TimeSeries valueSeries  = (TimeSeries) getValueSeries(series);
    
    if(getValueLag(series) == 0)
    {
      return new PopulationTimeSeries(doubleSeries.getTimestampPopulation(), 
                                      new Population[] {
                                        doubleSeries.getValuePopulation(doubleValueIndex),
                                        valueSeries.getValuePopulation(getValueIndex(series))
                                      },
                                      new String[] {
                                        lex.getText("series1"), lex.getText("series2")
                                      },
                                      new Color[] {
                                        Color.red,
                                        Color.darkGray
                                      },
                                      doubleSeries.getValueUnits());
    }
    else if(getValueLag(series) > 0)
    {
      // The timestamps come from the double series and start at the same row as its values, so
      // each row keeps the double column's time.
      return new PopulationTimeSeries(new Subpopulation(doubleSeries.getTimestampPopulation(), 
                                                        getValueLag(series), 
                                                        doubleSeries.getRowCount() - getValueLag(series)),
                                      new Population[] {
                                        new Subpopulation(doubleSeries.getValuePopulation(doubleValueIndex),
                                                          getValueLag(series),
                                                          doubleSeries.getRowCount() - getValueLag(series)),
                                        new Subpopulation(valueSeries.getValuePopulation(getValueIndex(series)),
                                                          0, 
                                                          doubleSeries.getRowCount() - getValueLag(series))
                                      },
                                      new String[] {
                                        lex.getText("series1"), lex.getText("series2")
                                      },
                                      new Color[] {
                                        Color.red,
                                        Color.darkGray
                                      },
                                      doubleSeries.getValueUnits());
    }
    else
    {
      return new PopulationTimeSeries(new Subpopulation(doubleSeries.getTimestampPopulation(),
                                                        0, 
                                                        doubleSeries.getRowCount() + getValueLag(series)),
                                      new Population[] {
                                        new Subpopulation(doubleSeries.getValuePopulation(doubleValueIndex),
                                                          0,
                                                          doubleSeries.getRowCount() + getValueLag(series)),
                                        new Subpopulation(valueSeries.getValuePopulation(getValueIndex(series)),
                                                          -1 * getValueLag(series),
                                                          doubleSeries.getRowCount() + getValueLag(series))
                                      },
                                      new String[] {
                                        lex.getText("series1"), lex.getText("series2")
                                      },
                                      new Color[] {
                                        Color.red,
                                        Color.darkGray
                                      },
                                      doubleSeries.getValueUnits());
    }
  }
  
  /**
   * Every regression overload passes the chosen series' lag, so the regression uses the same lag
   * as getCorrelation for that series.
   */
  public LinearRegressionSeries getLinearRegressionSeries(int series, Color color) 
  {
    return new LinearRegressionSeries(doubleSeries, 
                                      getValueSeries(series), 
                                      doubleValueIndex, 
                                      getValueIndex(series),
                                      color,
                                      getValueLag(series),
                                      lex);
   
  }
  
  /**
   * Uses the colour that getValueColor picks for this series.
   */
  public LinearRegressionSeries getLinearRegressionSeries(int series) 
  {
    return getLinearRegressionSeries(series, getValueColor(series));
  }
  
  public LinearRegressionSeries getLinearRegressionSeries(int series, Color color,
                                                          boolean customSlope, double slope)
  {
    return new LinearRegressionSeries(doubleSeries, 
                                      getValueSeries(series), 
                                      doubleValueIndex, 
                                      getValueIndex(series),
                                      color,
                                      getValueLag(series),
                                      lex,
                                      customSlope,
                                      slope);
  }
  
  public LinearRegressionSeries getLinearRegressionSeries(int series, Color color, double granularity,
                                                          double offset, 
                                                          boolean customForecast, double forecast)
  {
    return new LinearRegressionSeries(doubleSeries,
                                      getValueSeries(series),
                                      doubleValueIndex,
                                      getValueIndex(series),
                                      color,
                                      getValueLag(series),
                                      lex,
                                      granularity,
                                      offset,
                                      customForecast,
                                      forecast);
  }
  
  /**
   * Reports the units of value series 0 only, even when later series have other units.
   */
  public BUnit getValueUnits() 
  {
    return getValueSeries(0).getValueUnits();
  }
  
  /**
   * A colour given to the constructor wins for every series. Without one, a series that implements
   * ValueColors supplies the colour of its column, and any other series gets light gray.
   */
  public Color getValueColor(int series) 
  {
    if(valueColor == null)
    {
      Series valueSeries = getValueSeries(series);
      
      if(valueSeries instanceof ValueColors)  
      {
        return ((ValueColors)valueSeries).getValueColor(getValueIndex(series));
      }
      
      return Color.lightGray;
      
    }
    else 
    {
      return valueColor;
    }
  }
  
  /**
   * Uses the same row offsets as getDouble and getValue. A row counts only if both the double
   * sample and the value sample at their shifted indexes are valid.
   */
  public boolean isValid(int row, int series)
  {
    boolean valueValid;
    boolean doubleValid;
    
    if(minLag < 0)
    {
      valueValid = getValueSeries(series).getValuePopulation(getValueIndex(series)).
                     isValid(row + Math.max(maxLag, 0) - getValueLag(series));
      doubleValid = doubleSeries.getValuePopulation(doubleValueIndex).isValid(row + Math.max(maxLag, 0));
    }
    else
    {
      valueValid = getValueSeries(series).getValuePopulation(getValueIndex(series)).
                     isValid(row + maxLag - getValueLag(series));
      doubleValid = doubleSeries.getValuePopulation(doubleValueIndex).isValid(row + maxLag);
    }
    
    return valueValid && doubleValid;
  }
  
  /**
   * Reads the value at row + max(maxLag, 0) - lag. With lags 2 and -1, row 0 of the lag-2 series
   * reads value row 0 and row 0 of the lag -1 series reads value row 3.
   */
  public double getValue(int row, int series)
  {
    if(minLag < 0)
    {
      // A negative minLag shifts double rows forward only by a positive maxLag, e.g. with minLag -2,
      // maxLag -2 and lag -2, row 0 reads double row 0 and value row 2.
      return getValueSeries(series).getValue(row + Math.max(maxLag, 0) - getValueLag(series), getValueIndex(series));
    }
    else
    {
      return getValueSeries(series).getValue(row + maxLag - getValueLag(series), getValueIndex(series));
    }
  }

  /**
   * When minLag is not negative, maxLag is at least minLag, so maxLag and max(maxLag, 0) are equal
   * and both branches read the same row. With lags 2 and -1, row 0 reads double row 2.
   */
  public double getDouble(int row)
  {
    if(minLag < 0)
    {
      return doubleSeries.getValue(row + Math.max(maxLag, 0), doubleValueIndex);
    }
    else
    {
      return doubleSeries.getValue(row + maxLag, doubleValueIndex);
    }
  }
  
  public BUnit getDoubleUnits() 
  {
    return doubleSeries.getValueUnits();
  }
  
  public double getMinDouble()
  {
    return doubleSeries.getMin(doubleValueIndex);
  }

  public double getMaxDouble()
  {
    return doubleSeries.getMax(doubleValueIndex);
  }
  
  public double getMin(int series)
  {
    return getValueSeries(series).getMin(getValueIndex(series));
  }
  
  public double getMax(int series)
  {
    return getValueSeries(series).getMax(getValueIndex(series));
  }
  
  /**
   * The series argument is a position in the order of addValueSeries calls; an out-of-range
   * position throws IndexOutOfBoundsException from the list.
   */
  public Series getValueSeries(int series) 
  {
    return (Series) valueSeriesList.get(series);
  }
  
  public int getValueIndex(int series) 
  {
    return ((Integer) valueIndexList.get(series)).intValue();  
  }
  
  public int getValueLag(int series)
  {
    return ((Integer) valueLagList.get(series)).intValue();
  }
    
  /**
   * Rejects a series whose row count differs from the double series with IllegalArgumentException,
   * before anything is added. This keeps the parallel lists the same length.
   */
  public void addValueSeries(Series series, int valueIndex, int valueLag) 
  {
    if(series.getRowCount() != doubleSeries.getRowCount())
    {
      throw new IllegalArgumentException(lex.getText("wrongRowNum"));
    }
    else
    {
      valueSeriesList.add(series);
      valueIndexList.add(new Integer(valueIndex));
      valueLagList.add(new Integer(valueLag));
      
      // Widening the lag extremes shrinks getRowCount and shifts the row offsets for every series
      // already added, not only the new one.
      maxLag = Math.max(maxLag, valueLag);
      minLag = Math.min(minLag, valueLag);
    }
  }
  
}
