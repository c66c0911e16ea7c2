package com.tridium.eas.ui.chart;

import com.tridium.eas.function.Maximum;
import com.tridium.eas.function.Minimum;
import com.tridium.eas.function.Population;

import java.awt.Color;

import javax.baja.units.BUnit;

/**
  * PopulationTimeSeries is a concrete TimeSeries
  * whose data values are backed by the samples of a Population.  This allows
  * clients to easily create a TimeSeries Chart based on a time Population and a Population
  * of values.
  *
  * @see         Population
  */
public class PopulationTimeSeries extends TimeSeries
  implements ValueColors
{
  /**
    * Construct a PopulationTimeSeries from the time Population and value Populations given.
    * 
    * @param timeSample    the Population representing timestamps in millisecs since the epoch.
    * @param valueSamples  an array of value Populations that will be the values to plot
    * @param unitType      the BUnit to which all values will be converted
    * @param rangeMin      lower bound that the minimum of the value Populations is compared against
    * @param rangeMax      upper bound that the maximum of the value Populations is compared against
    */
  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, BUnit unitType, double rangeMin, double rangeMax)
  {
    // The empty name and color arrays have no entries, so getValueName and getValueColor will
    // throw for any column when this constructor is used.
    this(timeSample, valueSamples, new String[0], new Color[0], unitType, rangeMin, rangeMax);
  }

  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, BUnit unitType)
  {
    // Double.MAX_VALUE and -Double.MAX_VALUE act as neutral range bounds, so getMin and getMax
    // return the data's own extremes.
    this(timeSample, valueSamples, new String[0], new Color[0], unitType, Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  public PopulationTimeSeries(Population timeSample, Population valueSample, String valueName, Color valueColor)
  {
    // Values are reported in the value Population's own unit, so no conversion applies.
    this(timeSample, valueSample, valueName, valueColor, valueSample.getUnit(), Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  public PopulationTimeSeries(Population timeSample, Population valueSample, String valueName, Color valueColor, double rangeMin, double rangeMax)
  {
    this(timeSample, valueSample, valueName, valueColor, valueSample.getUnit(), rangeMin, rangeMax);
  }

  public PopulationTimeSeries(Population timeSample, Population valueSample, String valueName, Color valueColor, BUnit unitType)
  {
    this(timeSample, new Population[] { valueSample }, new String[] { valueName }, new Color[] { valueColor }, unitType, Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  public PopulationTimeSeries(Population timeSample, Population valueSample, String valueName, Color valueColor, BUnit unitType, double rangeMin, double rangeMax)
  {
    this(timeSample, new Population[] { valueSample }, new String[] { valueName }, new Color[] { valueColor }, unitType, rangeMin, rangeMax);
  }

  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, BUnit unitType, Series modelInfo)
  {
    this(timeSample, valueSamples, unitType, modelInfo, Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  /**
   * Names and colors are copied from modelInfo. If modelInfo does not supply colors, every value
   * is drawn light gray. modelInfo's value count should match valueSamples.length.
   */
  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, BUnit unitType, Series modelInfo, double rangeMin, double rangeMax)
  {
    timePopulation = timeSample;
    valuePopulations = valueSamples;
    valueUnit = unitType;
    this.rangeMin = rangeMin;
    this.rangeMax = rangeMax;
    
    valueNames = new String[modelInfo.getValueCount()];
    valueColors = new Color[modelInfo.getValueCount()];
    for( int i=0; i<modelInfo.getValueCount(); i++ )
    {
      valueNames[i] = modelInfo.getValueName(i);
      if( modelInfo instanceof ValueColors )
        valueColors[i] = ( (ValueColors)modelInfo ).getValueColor(i);
      else
        valueColors[i] = Color.lightGray;
    }
  }
  
  /**
   * The name and color arrays are stored as given, not copied, and are indexed by value column.
   */
  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, String[] valueNames, Color[] valueColors, BUnit unitType)
  {
    this(timeSample, valueSamples, valueNames, valueColors, unitType, Double.MAX_VALUE, -Double.MAX_VALUE);
  }
    
  public PopulationTimeSeries(Population timeSample, Population[] valueSamples, String[] valueNames, Color[] valueColors, BUnit unitType, double rangeMin, double rangeMax)
  {
    this.timePopulation = timeSample;
    this.valuePopulations = valueSamples;
    this.valueNames = valueNames;
    this.valueColors = valueColors;
    valueUnit = unitType;
    this.rangeMin = rangeMin;
    this.rangeMax = rangeMax;

  }

  public long getTimestamp(int i)
  {
    // Timestamps are stored as doubles in milliseconds, and the cast drops any fraction.
    return (long)timePopulation.getSample(i); // converting to long risks precision loss
  }
  
  public long getMinTimestamp()
  {
    return (long)timePopulation.getSample(0); // converting to long risks precision loss
  }
  
  public long getMaxTimestamp()
  {
    // Assumes the time Population is in ascending order and non-empty; an empty one fails here.
    return (long)timePopulation.getSample(timePopulation.getSize()-1);
  }
  
  public String getSeriesName()
  {
    return seriesName;
  }
  
  public void setSeriesName(String seriesName)
  {
    this.seriesName = seriesName;
  }
  
  public int getRowCount()
  {
    return timePopulation.getSize();
  }
  
  public int getValueCount()
  {
    return valuePopulations.length;
  }
  
  public int getValueType()
  {
    return 0;
  }
  
  public double getValue(int row, int col)
  {
    // need to convert units to requested valueUnits (normalling them first)
    return getValueUnits().fromNormal(valuePopulations[col].getUnit().toNormal(valuePopulations[col].getSample(row)));
  }
      
  public boolean isValid(int row, int col)
  {
    return valuePopulations[col].isValid(row);
  }
  
  public Color getValueColor(int i)
  {
    return valueColors[i];
  }
  
  public double getMin(int col)
  {
    // rangeMin can only widen the range downward; a value above the data minimum has no effect.
    return Math.min(rangeMin,  getValueUnits().fromNormal(valuePopulations[col].getUnit().toNormal(Minimum.getMinimum(valuePopulations[col], checkValidOnRange()))));
  }
  
  public double getMax(int col)
  {
    // rangeMax can only widen the range upward, mirroring getMin.
    return Math.max(rangeMax, getValueUnits().fromNormal(valuePopulations[col].getUnit().toNormal(Maximum.getMaximum(valuePopulations[col], checkValidOnRange()))));
  }

  /**
   * Subclasses return true to make the min and max scans consider only valid samples.
   */
  protected boolean checkValidOnRange()
  {
    return false;
  }
  
  public String getValueName(int col)
  {
    return valueNames[col];
  }
  
  public BUnit getValueUnits()
  {
    return valueUnit;
  }
  
   
  /**
    * Get the time Population.
    *
    */
  public Population getTimePopulation()
  {
    return timePopulation;
  }
    
  
  public void setRangeMin(double min)
  {
    rangeMin = min;
  }
  
  public void setRangeMax(double max)
  {
    rangeMax = max;
  }
  
  protected Population[] valuePopulations;
  protected Color[] valueColors;
  protected String[] valueNames;
  private Population timePopulation;
  private BUnit valueUnit;
  private String seriesName;
  private double rangeMin;
  private double rangeMax;
  
}
