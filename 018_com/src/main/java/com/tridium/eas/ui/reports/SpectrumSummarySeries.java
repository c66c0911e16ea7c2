/*
 * Adapts one report input's summarized consumption data to the chart's TimeSeries interface. load
 * gathers the data point of every input item and asks FuncDataSummary for a summary over the
 * parameters' period, using the input's unit, the data-cleanse settings and the normalizing point.
 * It keeps the resulting TSDataSummary, and each row accessor reads from it, so load must run
 * first. The single value column is each row's total consumption, whose min and max are computed
 * on first request and then cached.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.FuncDataSummary;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.chart.TimeSeries;

import java.awt.Color;

import javax.baja.units.BUnit;

public class SpectrumSummarySeries extends TimeSeries
{
  public SpectrumSummarySeries(ReportInput input, SpectrumSummaryParameters params)
  {
    this.input = input;
    this.params = params;
  }

  public void load()
  {
    ReportPeriod period = params.getPeriod();

    int drpCount = input.getInputItemCount();
    DataPoint[] dataPoints = new DataPoint[drpCount];

    for (int i = 0; i < drpCount; i++)
    {
      // Every input item is expected to be a SiteDataPoint; another type fails the cast.
      SiteDataPoint sdp = (SiteDataPoint)input.getInputItem(i);
      dataPoints[i] = sdp.getDataPoint();
    }
    try 
    {
      // A failure is printed and swallowed, so result keeps its previous value, which is null
      // before any successful load.
      result =
        FuncDataSummary.getResult(dataPoints, 
                                  input.getUnit(), 
                                  period.getStartTime(),
                                  period.getEndTime(),
                                  127,
                                  0,
                                  new TimeInterval(15L, 3),
                                  false,
                                  null,
                                  false,
                                  0.0,
                                  null,
                                  params.getDataCleanse(),
                                  params.getDataCleanseWindow(),
                                  params.getDataCleansePercentage(),
                                  input.hasNormalizingPoint(),
                                  input.getNormalizingPoint());
    } 
    catch (Exception ex){ex.printStackTrace();}
  }

  public String getSeriesName() { return null; }

  public long getTimestamp(int rowIndex) 
  { 
    return result.getLocalTime(rowIndex); 
  }
  
  public int getRowCount() 
  { 
    return result.getSize();
  }
  
  public String getValueName(int colIndex) 
  { 
    return input.getName(); 
  }
  
  public int getValueType() { return 0; }
  
  public double getValue(int rowIndex, int colIndex) 
  { 
    return result.getDataSummary(rowIndex).getTotalConsumption(); 
  }

  public boolean isValid(int rowIndex, int colIndex)
  {
    return result.getDataSummary(rowIndex).isValid();
  }
  
  public Color getValueColor(int colIndex)
    { return input.getColor(); }
  
  /**
   * Every value index maps to the range of the one consumption column.
   */
  public double getMin(int valueIndex) { return getMin(); }
  
  public double getMax(int valueIndex) { return getMax(); }
  
  public double getMin() 
  { 
    if (range == null) computeRange();
    return range[MIN];
  }
  
  public double getMax() 
  { 
    if (range == null) computeRange();
    return range[MAX];
  }

  private void computeRange()
  {
    // The sentinels make the first row replace both bounds; for example, totals 4, 7, 2 end with
    // min 2 and max 7, and timestamps are tracked the same way for earliest and latest. With no
    // rows, the sentinels themselves are returned.
    range = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
    tsRange = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};

    double x;
    long t;

    for (int i = 0, len = getRowCount(); i < len; i++)
    {
      x = getValue(i, 0);
      t = getTimestamp(i);

      range[MIN] = Math.min(range[MIN], x);
      range[MAX] = Math.max(range[MAX], x);

      tsRange[MIN] = Math.min(tsRange[MIN], t);
      tsRange[MAX] = Math.max(tsRange[MAX], t);
    }
  }

  public BUnit getValueUnits()
  {
    return result.getValueUnit();
  }

  private static final int MIN = 0;
  private static final int MAX = 1;
  private ReportInput input;
  private SpectrumSummaryParameters params;
  private TSDataSummary result;
  private double[] range;
  private long[] tsRange;
}
