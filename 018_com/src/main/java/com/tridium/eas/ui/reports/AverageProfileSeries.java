package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.FuncDataSummary;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Data series for average profile plot components.
 *
 */
public class AverageProfileSeries
  extends Series
  implements ValueColors
{
private static final int MIN = 0;
private static final int MAX = 1;

/**
 * Construct a series for an average profile report that has not yet
 * been loaded.
 */
public AverageProfileSeries(ReportInput input,
                            AvgProfileParameters params,
                            Lexicon lex)
{
  this.input = input;
  this.params = params;
  this.lex = lex;
}


/**
 * Construct a series for an average profile report using an
 * existing result and parameters.
 */
public AverageProfileSeries(ReportInput input,
                            AvgProfileParameters params,
                            TSDataSummary result,
                            Lexicon lex)
{
  // A single input item reuses the given result for slot 0; with several items every slot starts
  // null and is filled on demand by getResultForIndex.
  this.input = input;
  this.params = params;
  this.result = result;
  this.lex = lex;

  if (input.getInputItemCount() == 1)
    results = new TSDataSummary[] { result };
  else
    results = new TSDataSummary[input.getInputItemCount()];

  // Only the first input item is inspected; any failure, including a non-SiteDataPoint item, falls
  // back to OTHER.
  try {
    rcSubtype = ((SiteDataPoint)input.getInputItem(0)).getDataPoint().
      getRcSubTypeObj();
  } catch (Exception ex) {
    ex.printStackTrace();
    rcSubtype = RcSubtype.OTHER;
  }
}


/**
 * Get the name of the series.
 */
public String getSeriesName()
{
  return lex.getText("avgProfile");
}


/**
 * Get the report input for this series.
 */
public ReportInput getInput()
{
  return input;
}


/**
 * Get the number of report input items.
 */
public int getInputItemCount()
{
  return input.getInputItemCount();
}


/**
 * Get a report input item.
 */
public ReportInputItem getInputItem(int index)
{
  return input.getInputItem(index);
}


/**
 * Get the average profile for a report input item.
 */
public TSDataSummary getResultForIndex(int index)
{
  // Each slot is computed at most once and cached; a failed load leaves it null, so the next call
  // tries again and this call returns null.
  try
  {
    // check if the results need to be loaded
    if (results[index] == null)
    {
      ReportInputItem[] items = input.getInputItems();
      ReportPeriod period = params.getPeriod();
      int interval = params.getInterval();

      DataPoint[] pts = new DataPoint[] {
        ((SiteDataPoint)items[index]).getDataPoint()};

      // get average profile
      final int HRS_PER_DAY = 24;
      // One point per interval across 24 hours, e.g. a 15 minute interval gives 24 * 4 = 96. The
      // interval is expected to divide 60; 0 would throw here and be caught below.
      int numPoints = HRS_PER_DAY * (60 / interval);

      // check if there is a switch for daylight savings time
      BTimeZone tz = pts[0].getTimeZone();
      long startMillis = period.getStartTimeMillis(tz);
      long endMillis = period.getEndTimeMillis(tz);
      long duration = endMillis - startMillis;
      boolean startDst = BAbsTime.make(startMillis, tz).inDaylightTime();
      boolean endDst = BAbsTime.make(endMillis, tz).inDaylightTime();
      // Single-day periods crossing a DST change have a 25 or 23 hour day. Leaving daylight time
      // adds an hour of points (96 becomes 100 at 15 minutes); entering it removes one (92). The
      // 90000000 ms limit is 25 hours and 86400000 ms is 24 hours, so longer periods keep the
      // plain count.
      if ((duration <= 90000000L) &&
          (startDst && !endDst))
        numPoints += 60 / interval;
      else if ((duration <= 86400000L) && (!startDst && endDst))
        numPoints -= 60 / interval;

      results[index] = FuncDataSummary.getCycled(pts, input.getUnit(),
                                                 period.getStartTime(),
                                                 period.getEndTime(),
                                                 period.getDaysOfWeek(),
                                                 0,
                                                 new TimeInterval(interval, 3),
                                                 numPoints,
                                                 params.isNormalizedByFloorArea(),
                                                 pts[0].getFloorAreaUnit(),
                                                 params.isNormalizedByTemperature(),
                                                 params.getNormalTemperature(),
                                                 params.getNormalTemperatureUnit(),
                                                 params.getDataCleanse(),
                                                 params.getDataCleanseWindow(),
                                                 params.getDataCleansePercentage(),
                                                 input.hasNormalizingPoint(),
                                                 input.getNormalizingPoint());
    }
  }
  catch (Exception ex)
  {
    ex.printStackTrace();
  }
  return results[index];
}


/**
 * Get the average profile for a report input item.
 */
public TSDataSummary getResultForInputItem(ReportInputItem item)
{
  int inputItemCount = input.getInputItemCount();
  for (int i = 0; i < inputItemCount; i++)
    if (input.getInputItem(i) == item)
      return getResultForIndex(i);
  return null;
}


/**
 * Get the parameters for this series.
 */
public AvgProfileParameters getParameters()
{
  return params;
}


/**
 * Set the parameters for this series.
 */
public void setParameters(AvgProfileParameters params)
{
  this.params = params;
}

//------------------------------------------------------------------------
// TableModel implementation
//------------------------------------------------------------------------

/**
 * Get the number of rows.
 */
public int getRowCount()
{
  // Throws if no result is present, as before load or after a failed load.
  return result.getSize();
}


/**
 * Get the value at the specified row and column.
 */
public double getValue(int row, int column)
{
  try
  {
    // Each row is one time slot of the combined profile; the column is ignored and a failed lookup
    // shows as 0.
    return result.getDataSummary(row).getAvgDemand();
  }
  catch (Exception ex)
  {
    ex.printStackTrace();
    return 0.;
  }
}


/**
 * Get the type of values.
 */
public int getValueType()
{
  return 0;
}


/**
 * Get the units of values.
 */
public BUnit getValueUnits()
{
  return result.getValueUnit();
}


//------------------------------------------------------------------------
// ValueColors implementation
//------------------------------------------------------------------------

/**
 * Get the color to paint a value.
 */
public Color getValueColor(int row)
{
  return input.getColor();
}


/**
 * Get the minimum value in a row.
 */
public double getMin(int row)
{
  // The range is shared by all rows and rebuilt only after load clears it.
  if (range == null)
    computeRange();

  return range[MIN];
}


/**
 * Get the maximum value in a row.
 */
public double getMax(int row)
{
  if (range == null)
    computeRange();

  return range[MAX];
}


private void computeRange()
{
  final int rows = getRowCount();

  range = new double[2];
  // An empty series gets a fixed 0..100 range so the axis still has a span.
  if (rows == 0)
  {
    range[MIN] = 0.;
    range[MAX] = 100.;
  }
  else
  {
    range[MIN] = Double.MAX_VALUE;
    range[MAX] = -Double.MAX_VALUE;
    for (int i = 0; i < rows; i++)
    {
      double val = getValue(i, 0);
      range[MIN] = Math.min(range[MIN], val);
      range[MAX] = Math.max(range[MAX], val);
    }
    // A single value would otherwise give a zero-width range, e.g. 42 becomes 32..52.
    if (rows == 1)  // widen the range of a single value by 10 on each side
    {
      range[MIN] -= 10.0;
      range[MAX] += 10.0;
    }
  }
}


/**
 * Load the series.
 */
public void load()
{
  // Clearing the range first makes the next getMin or getMax recompute from the new result.
  range = null;

  ReportInputItem[] items = input.getInputItems();
  int interval = params.getInterval();
  ReportPeriod period = params.getPeriod();

  try {
    rcSubtype = ((SiteDataPoint)items[0]).getDataPoint().
      getRcSubTypeObj();
  } catch (Exception ex) {
    ex.printStackTrace();
    rcSubtype = RcSubtype.OTHER;
  }

  try
  {
    // All items are combined into one cycled profile in result; the per-item results array is only
    // reset here and filled lazily later.
    DataPoint[] pts = new DataPoint[items.length];
    for (int i = 0; i < pts.length; i++)
      pts[i] = ((SiteDataPoint)items[i]).getDataPoint();
    results = new TSDataSummary[pts.length];

    final int HRS_PER_DAY = 24;
    int numPoints = HRS_PER_DAY * (60 / interval);

    // check if the number of points needs to be adjusted for
    // daylight savings time
    if (pts.length > 0)
    {
      // check if there is a switch for daylight savings time
      BTimeZone tz = pts[0].getTimeZone();
      long startMillis = period.getStartTimeMillis(tz);
      long endMillis = period.getEndTimeMillis(tz);
      long duration = endMillis - startMillis;
      boolean startDst = BAbsTime.make(startMillis, tz).inDaylightTime();
      boolean endDst = BAbsTime.make(endMillis, tz).inDaylightTime();
      if ((duration <= 90000000L) &&
          (startDst && !endDst))
        numPoints += 60 / interval;
      else if ((duration <= 86400000L) && (!startDst && endDst))
        numPoints -= 60 / interval;
    }

    result = FuncDataSummary.getCycled(pts, input.getUnit(),
                                       period.getStartTime(),
                                       period.getEndTime(),
                                       period.getDaysOfWeek(),
                                       0,
                                       new TimeInterval(interval, 3),
                                       numPoints,
                                       params.isNormalizedByFloorArea(),
                                       pts[0].getFloorAreaUnit(),
                                       params.isNormalizedByTemperature(),
                                       params.getNormalTemperature(),
                                       params.getNormalTemperatureUnit(),
                                       params.getDataCleanse(),
                                       params.getDataCleanseWindow(),
                                       params.getDataCleansePercentage(),
                                       input.hasNormalizingPoint(),
                                       input.getNormalizingPoint());
  }
  catch (Exception ex)
  {
    ex.printStackTrace();
  }
}

//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------

private ReportInput input;
private AvgProfileParameters params;
private TSDataSummary result;
private TSDataSummary[] results;
private double[] range;
private RcSubtype rcSubtype;
private Lexicon lex;

}
