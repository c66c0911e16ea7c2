package com.tridium.chart.test;

import java.util.Random;

import javax.baja.chart.Series;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

/**
 * A two-column series of random values: column 0 is the row index and column 1 is a value in [0,
 * maxValue).
 */
public class TestSeries extends Series
{
  /**
   * One generator is shared by all instances, so each run produces different data.
   */
  static Random rand = new Random();
  private String name;
  private double[] data;
  private double min;
  private double max;
  private boolean even;
  private BFacets column0Facets;
  private BFacets column1Facets;

  public String getName()
  {
    return name;
  }

  ////////////////////////////////////////////////////////////////
  // Table
  ////////////////////////////////////////////////////////////////

  /**
   * Return the column type.
   */
  public Type getColumnType(int column)
  {
    return BDouble.TYPE;
  }

  /**
   * Return the number of columns.  By convention column 0 is
   * the "global" series of independent values for all other columns.
   */
  public int getColumnCount()
  {
    return 2;
  }

  /**
   * Return the column name.
   */
  public String getColumnName(int column)
  {
    return new StringBuffer("Column-").append(column).toString();
  }

  /**
   * Return the column display name.
   */
  public String getColumnDisplayName(int column)
  {
    return getColumnName(column);
  }

  /**
   * Get the column facets
   */
  public BFacets getColumnFacets(int column)
  {
    return column == 0 ? column0Facets : column1Facets;
  }

  /**
   * Return the number of rows.
   */
  public int getRowCount()
  {
    return data.length;
  }

  /**
   * Return the value at "row,column".
   */
  public Object getValue(int row, int column)
  {
    // Row must be in 0 to getRowCount()-1, otherwise the array access throws.
    return column == 0 ? BDouble.make(row) : BDouble.make(data[row]);
  }

  public Object getMin(int column)
  {
    return column == 0 ? BDouble.make(0.0) : BDouble.make(min);
  }

  public Object getMax(int column)
  {
    // With 5 rows the column 0 range is 0 to 4. With zero rows it is 0 to -1.
    return column == 0 ? BDouble.make(data.length - 1) : BDouble.make(max);
  }

  public TestSeries(String name, int numValues, double maxValue,
                    boolean even,
                    BFacets column0Facets,
                    BFacets column1Facets)
  {
    this.name = name;
    this.even = even;
    this.column0Facets = column0Facets;
    this.column1Facets = column1Facets;
    this.data = new double[numValues];
    min = 0.0;
    max = 0.0;
    for(int i=0; i<numValues; i++)
    {
      // The first value sets both min and max; later values only widen the range.
      data[i] = maxValue * rand.nextDouble();
      if(i == 0)
        max = min = data[i];
      else
      {
        max = Math.max(data[i], max);
        min = Math.min(data[i], min);
      }
    }
    // Equal min and max, as with one row or zero rows, are widened by 5 each way so the axis range
    // is never zero-width; zero rows gives -5 to 5.
    if(min == max) { min -= 5.0; max += 5.0; }
  }
}
