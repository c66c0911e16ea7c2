package javax.baja.chart;

import com.tridium.data.BDataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;

/**
 * A ChartModel defines the data required for BChart
 * to lay out and display a chart.
 *
 */
public abstract class ChartModel
  extends BChart.ChartSupport
{
  ///////////////////////////////////////////////////////////////////////////
  // Specifications
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * The number of ChartSpec's in this model
   */ 
  public abstract int getSpecCount(); 

  /**
   * Get a ChartSpec (Series and related axis).
   */ 
  public abstract ChartSpec getSpec(int index);
  
  /**
   * Find the ChartSpec which contains the specified
   * series.  Return null if not found.
   */
  public ChartSpec getSpecForSeries(Series series)
  {
    // Matches by identity, not equals. A null series never matches.
    if (series == null) return null;
    for (int i=0, n=getSpecCount(); i<n; ++i)
    {
      ChartSpec spec = getSpec(i);
      if (spec.getSeries() == series)
        return spec;
    }
    return null;
  }
  
  /**
   * Get all the Series in this model.
   */
  public Series[] getAllSeries()
  {
    int nspecs = getSpecCount();
    Series[] series = new Series[nspecs];
    for (int i=0; i<nspecs; ++i)
      series[i] = getSpec(i).getSeries();
    return series;
  }
  
  /**
   * Get the unique axes of the specified dimension.
   */
  public BAxis[] getAxes(BAxisDimension dim)
  {
    // get unique list of axis
    int nspecs = getSpecCount();
    // Keeps the first occurrence of each axis, in spec order, so axes shared by several specs
    // appear once. Every spec must have both axes set, since each one is dereferenced.
    ArrayList<BAxis> list = new ArrayList<BAxis>(nspecs);
    for (int i=0; i<nspecs; ++i)
    {
      ChartSpec spec = getSpec(i);
      BAxis x = spec.getXAxis();
      if (x.getDimension() == dim && !list.contains(x)) list.add(x);
      BAxis y = spec.getYAxis();
      if (y.getDimension() == dim && !list.contains(y)) list.add(y);  
    }
    return list.toArray(new BAxis[list.size()]);        
  }
  
  /**
   * Return the model's specific instance of the specified axis or null
   * if the axis is not found.  The specified axis might actually be
   * a de-serialized copy, so we have to look for a compatible axis in
   * the model which might have special state info like min, max, logMode.
   */
  public BAxis findAxis(BAxis arg)
  {
    // arg must not be null. Only X axes are searched for the x dimension, and Y axes for any other
    // dimension. Specs without that axis are skipped.
    BAxisDimension dim = arg.getDimension();
    for (int i=0, n=getSpecCount(); i<n; ++i)
    {
      ChartSpec spec = getSpec(i);
      BAxis a = null;
      if (dim == BAxisDimension.x)
        a = spec.getXAxis();
      else
        a = spec.getYAxis();
      
      if (a == null) continue;
      
      if (a.isCompatible(arg))
        return a;
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Events
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Fire a spec modified event for the series' spec, or a model
   * modified event if the series has no spec.
   */ 
  public void fireSeriesModified(Series series)
  {
    // A model not yet attached to a chart fires nothing. A null or unknown series falls back to a
    // whole-model event.
    if (getChart() == null) return;
    
    ChartSpec spec = getSpecForSeries(series);
    if (spec != null)
      fireSpecModified(spec);
    else
      fireModelModified();
  }
  
  public void fireSpecModified(ChartSpec spec)
  {
    BChart c = getChart();
    if (c == null) return;
    c.modelModified(new ChartModelEvent(this, ChartModelEvent.SPEC_MODIFIED, spec));
  }

  public void fireSpecAdded(ChartSpec spec)
  {
    BChart c = getChart();
    if (c == null) return;
    c.modelModified(new ChartModelEvent(this, ChartModelEvent.SPEC_ADDED, spec));
  }

  public void fireSpecRemoved(ChartSpec spec)
  {
    BChart c = getChart();
    if (c == null) return;
    c.modelModified(new ChartModelEvent(this, ChartModelEvent.SPEC_REMOVED, spec));
  }

  public void fireModelModified()
  {
    BChart c = getChart();
    if (c == null) return;
    c.modelModified(new ChartModelEvent(this, ChartModelEvent.MODEL_MODIFIED));
  }

  ///////////////////////////////////////////////////////////////////////////
  // Export to ITable
  ///////////////////////////////////////////////////////////////////////////
    
  /**
   * Return a collated table for this chart model as follows:
   * <ul>
   * <li>first column is "X", second and subsequent columns "Y" for 
   * each series</li>
   * <li>data is sorted by "X" column, with one row for each X value; where 
   * multiple series have the same X value they will be on the same row</li>
   * <li>items with null values (mismatched X column) in the returned table 
   * will show as BDouble.NaN or the boolean or string default, depending
   * on the type of data.</li>
   * </ul>
   */
  public BITable export()
  {
    // Example: series A has x values {1, 2} and B has {2, 3}. The rows come out as 1:[A1, NaN],
    // 2:[A2, B2] and 3:[NaN, B3]. With no series, the table has no columns and no rows.
    BDataTable dt = new BDataTable();

    // Add columns from dimensions
    Series[] allSeries = getAllSeries();
    for (int i = 0; i < allSeries.length; i++)
    {
      Series s = allSeries[i];

      // The first column is the naturally global "X" column
      if (i == 0)
      {
        // Only the first series defines the X column. The X columns of the other series are
        // assumed to share its type.
        dt.addColumn(s.getColumnName(0), s.getColumnDisplayName(0),
                     s.getColumnType(0), 0, s.getColumnFacets(0));
      }

      // The second and subsequent columns are the "Y" columns.
      dt.addColumn(s.getColumnName(1), s.getColumnDisplayName(1),
                   s.getColumnType(1), 0,
                   BFacets.make(s.getColumnFacets(1),
                                BFacets.make("SERIES_NAME", s.getName())));
    }

    // Add rows
    ArrayList<BIDataValue[]> rows = new ArrayList<BIDataValue[]>();
    for (int i = 0; i < allSeries.length; i++)
    {
      Series s = allSeries[i];
      for (int j = 0; j < s.getRowCount(); j++)
      {
        BIDataValue x = (BIDataValue)s.getValue(j, 0);
        BIDataValue y = (BIDataValue)s.getValue(j, 1);

        // Set up the temporary row if necessary
        BIDataValue[] row = null;
        // X values are matched with equals by a linear scan. If one series has the same x twice,
        // the later y overwrites the earlier one in that row.
        for (int r = 0; r < rows.size(); r++)
        {
          BIDataValue[] trow = rows.get(r);
          if (trow[0].equals(x))
          {
            row = trow;
            break;
          }
        }
        if (row == null)
        {
          // Each row is one slot longer than the series count, for the x value. Series i fills
          // slot i + 1.
          row = new BIDataValue[allSeries.length + 1];
          row[0] = x;
          rows.add(row);
        }

        // The first column holds the x value, so skip it
        row[i + 1] = y;
      }
    }

    // Sort the rows based on their x values
    Collections.sort(rows, new KeyComparator());

    // Add the row data
    dt.startRows();
    for (int i = 0; i < rows.size(); i++)
    {
      dt.startRow();
      BIDataValue[] row = rows.get(i);
      for (int j = 0; j < row.length; j++)
      {
        BObject value = (BObject)row[j];
        if (value == null)
        {
          // Get the data type symbol
          char symbol = dt.getColumns().get(j).getType().getDataTypeSymbol();
          // Set any null values to their default.  NaN for numeric values
          if (symbol == 'b')
            value = BBoolean.DEFAULT;
          else if (symbol == 's')
            value = BString.DEFAULT;
          else
            value = BDouble.NaN;
        }
        dt.set((BIDataValue)value, BFacets.NULL);
      }
      dt.endRow();
    }

    return dt;
  }

  private class KeyComparator
    implements Comparator
  {
    public int compare(Object a, Object b)
    {
      BIDataValue[] ar = (BIDataValue[])a;
      BIDataValue[] br = (BIDataValue[])b;
      // Compares on the x value when it is comparable. Otherwise it reports equal and leaves the
      // order unchanged.
      if (ar.length > 0 && br.length > 0 && ar[0] instanceof BIComparable)
        return ((BIComparable)ar[0]).compareTo(br[0]);
      else
        return 0;
    }
  }
}
