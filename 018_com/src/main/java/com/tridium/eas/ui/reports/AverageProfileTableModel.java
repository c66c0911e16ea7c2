/*
 * Shows several average profile series side by side: column 0 holds time-of-day labels and each
 * further column holds one series' values, row by row. The row count is the length of the longest
 * series and is cached together with the time labels. Every change to the series list calls reset
 * to drop both caches and, unless updates are held, fires a structure change. setHoldUpdates lets
 * a caller batch several changes and emit one notification when the hold is released.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;
import com.tridium.eas.util.CompoundUnitUtil;

import java.util.Collection;
import java.util.Iterator;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Table model holding a list of average profile series.
 *
 */
public class AverageProfileTableModel
  extends AbstractRowMappedTableModel
{


public AverageProfileTableModel(Lexicon lex)
{
  this.lex = lex;
}
//------------------------------------------------------------------------
// Report output access
//------------------------------------------------------------------------
/**
 * Suspend or resume table structure change notifications.
 */
public void setHoldUpdates(boolean holdUpdates)
{
  // Only a real change of the flag matters; releasing a hold fires a single structure change that
  // covers every change made in the meantime.
  if (holdUpdates == this.holdUpdates)
    return;
  this.holdUpdates = holdUpdates;
  if (!this.holdUpdates)
    fireTableStructureChanged();
}


private void reset()
{
  // -1 marks the row count as not yet computed, and getRowCount rebuilds it on demand; the time
  // labels are rebuilt the same way.
  rowCount = -1;
  timeLabels = null;
}


/**
 * Set the data for the table model.
 */
public void setData(AvgProfileParameters params, AverageProfileSeries[] seriesList)
{
  this.params = params;
  // The caller's array is stored by reference, so later changes the caller makes to it show up in
  // the table.
  this.seriesList = seriesList;
  reset();
  if (!holdUpdates)
    fireTableStructureChanged();
}


/**
 * Add a series.
 */
public void addSeries(AverageProfileSeries series)
{
  if (seriesList == null)
    seriesList = new AverageProfileSeries[] { series };
  else
  {
    // Grows by copying into a new array one element longer, so an array handed in earlier is not
    // modified.
    AverageProfileSeries[] newSeriesList =
      new AverageProfileSeries[seriesList.length + 1];
    System.arraycopy(seriesList, 0, newSeriesList, 0, seriesList.length);
    newSeriesList[seriesList.length] = series;
    seriesList = newSeriesList;
  }
  reset();
  if (!holdUpdates)
    fireTableStructureChanged();
}


/**
 * Add a series.
 */
public void addSeries(AverageProfileSeries[] series)
{
  // When the list is empty, the caller's array becomes the list itself; later additions copy it
  // into a new array.
  if (seriesList == null)
    seriesList = series;
  else
  {
    AverageProfileSeries[] newSeriesList =
      new AverageProfileSeries[seriesList.length + series.length];
    System.arraycopy(seriesList, 0, newSeriesList, 0, seriesList.length);
    System.arraycopy(series, 0, newSeriesList, seriesList.length,
                     series.length);
    seriesList = newSeriesList;
  }
  reset();
  if (!holdUpdates)
    fireTableStructureChanged();
}


/**
 * Add a series.
 */
public void addSeries(Collection series)
{
  if (seriesList == null)
    seriesList = (AverageProfileSeries[])series.toArray(new AverageProfileSeries[0]);
  else
  {
    AverageProfileSeries[] newSeriesList =
      new AverageProfileSeries[seriesList.length + series.size()];
    System.arraycopy(seriesList, 0, newSeriesList, 0, seriesList.length);
    int index = seriesList.length;
    for (Iterator iter = series.iterator(); iter.hasNext(); )
      newSeriesList[index++] = (AverageProfileSeries)iter.next();
    seriesList = newSeriesList;
  }
  reset();
  if (!holdUpdates)
    fireTableStructureChanged();
}


/**
 * Remove a series from the table.
 */
public void removeSeries(AverageProfileSeries s)
{
  // Compares by identity, removes only the first match, and does nothing when the series is
  // absent.
  int len = seriesList == null ? 0 : seriesList.length;
  for (int i = 0; i < len; i++)
    if (seriesList[i] == s)
    {
      removeSeries(i);
      return;
    }
}


/**
 * Remove a series from the table.
 */
public void removeSeries(int index)
{
  int len = seriesList == null ? 0 : seriesList.length;
  // Needs a non-null list and a valid index. For example, with length 4 and index 1, element 0 is
  // copied first and then elements 2 and 3 go to slots 1 and 2.
  AverageProfileSeries[] newSeriesList =
    new AverageProfileSeries[seriesList.length - 1];
  if (index > 0)
    System.arraycopy(seriesList, 0, newSeriesList, 0, index);
  if (index < len - 1)
    System.arraycopy(seriesList, index + 1, newSeriesList, index,
                     len - index - 1);
  seriesList = newSeriesList;

  reset();
  if (!holdUpdates)
    fireTableStructureChanged();
}


//------------------------------------------------------------------------
// TableModel implementation
//------------------------------------------------------------------------

public int getRowCount()
{
  if (rowCount == -1)
  {
    // A null list returns 0 without caching, so the count is looked at again on the next call.
    if (seriesList == null)
      return 0;
    rowCount = 0;
    int len = seriesList == null ? 0 : seriesList.length;
    for (int i = 0; i < len; i++)
      rowCount = Math.max(rowCount, seriesList[i].getRowCount());
  }
  return rowCount;
}


public int getColumnCount()
{
  // With no series there are still two columns, the time of day and a placeholder named inputName,
  // so the table keeps a shape.
  return seriesList == null || seriesList.length == 0 ? 2 : 1 + seriesList.length;
}


public String getColumnName(int column)
{
  if (column == 0)
    return lex.getText("timeOfDay");

  if (seriesList == null || seriesList.length == 0)
    return lex.getText("inputName");

  // Column n shows seriesList[n - 1]. The header unit is combined first with the normalizing
  // point's unit and then with the first item's floor area unit when those normalizations apply.
  // If either step fails, the stack trace is printed and the unit built so far is kept.
  ReportInput input = seriesList[column - 1].getInput();
  BUnit units = input.getUnit();
  if (units != null)
  {
    try
    {
      if (input.hasNormalizingPoint())
        units = CompoundUnitUtil.make(units, input.getNormalizingPoint().getUnit());
      if (params.isNormalizedByFloorArea())
        units = CompoundUnitUtil.make(units, ((SiteDataPoint)input.getInputItem(0)).getDataPoint().getFloorAreaUnit());
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  String name = input.getName();
  if (units == null)
    return name;
  return name + " (" + units.toString() + ")";
}


public Class getColumnClass(int column)
{
  // Each Class object is looked up by name once and then cached in a static field shared by all
  // instances.
  if (column == 0)
    return stringClass != null ? stringClass
           : (stringClass = classForName("java.lang.String"));
  return numberClass != null ? numberClass
         : (numberClass = classForName("java.lang.Number"));
}


public Object getModelValueAt(int row, int column)
{
  if (column == 0)
  {
    // get the time strings
    if (timeLabels == null)
    {
      // Labels for every row are built together on the first request for column 0 and are kept
      // until reset.
      timeLabels = new String[getRowCount()];
      int interval = params.getInterval();
      int minutes = 0;
      StringBuffer buf = new StringBuffer(5);

      // check if there is a switch for daylight savings time
      BTimeZone tz = params.getTimeZone();
      ReportPeriod period = params.getPeriod();
      long startMillis = period.getStartTimeMillis(tz);
      long endMillis = period.getEndTimeMillis(tz);
      long duration = endMillis - startMillis;
      boolean startDst = BAbsTime.make(startMillis, tz).inDaylightTime();
      boolean endDst = BAbsTime.make(endMillis, tz).inDaylightTime();
      // Uses the same rule that sizes the series: a period of up to 24 hours that enters daylight
      // time has one hour fewer, and a period of up to 25 hours (90,000,000 ms) that leaves
      // daylight time has one hour more.
      boolean dstSwitch = ((duration <= 86400000L) && (!startDst && endDst))
        || ((duration <= 90000000L) && (startDst && !endDst));

      for (int i = 0; i < timeLabels.length; i++)
      {
        // Without a switch, labels are offsets from midnight; with a 15-minute interval, row 5 is
        // minute 75 and becomes "1:15".
        int hour = minutes / 60;
        int min = minutes % 60;
        if (dstSwitch)
        {
          // On a switch day the label is the actual local time at that offset from the period
          // start, so labels skip or repeat an hour around the change.
          BAbsTime absTime = BAbsTime.make(startMillis + minutes * 60L * 1000L, tz);
          hour = absTime.getHour();
          min = absTime.getMinute();
        }
        buf.append(hour);
        buf.append(':');
        // Minutes are zero-padded and hours are not, which gives labels such as "9:05" and
        // "13:30".
        if (min < 10)
          buf.append('0');
        buf.append(min);
        timeLabels[i] = buf.toString();
        buf.setLength(0);
        minutes += interval;
      }
    }
    return timeLabels[row];
  }
  else
  {
    double val = seriesList[column - 1].getValue(row, 0);
    return new Double(val);
  }
}


/**
 * Turns a missing class into the unchecked NoClassDefFoundError, so callers need no try block.
 */
static Class classForName(String name)
{
  try
  {
    return Class.forName(name);
  }
  catch (ClassNotFoundException ex)
  {
    throw new NoClassDefFoundError(ex.getMessage());
  }
}


//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------

private AvgProfileParameters params;
private AverageProfileSeries[] seriesList;
private String[] timeLabels;
private boolean holdUpdates = false;
private int rowCount = -1;
private Lexicon lex;

static Class stringClass;
static Class numberClass;

}
