/*
 * Supplies a two-column chart series of random values stamped at fixed time steps: column 0 holds
 * BAbsTime timestamps and column 1 holds BDouble values. The constructor fills both arrays and
 * records the value range once, and the getters only read those arrays, so getMin and getMax for
 * column 0 are the first and last timestamps.
 */
package com.tridium.chart.test;

import java.util.Random;

import javax.baja.chart.Series;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Type;

public class TestTimeSeries extends Series
{
  /**
   * The field is static, so every instance draws from one shared generator.
   */
  static Random rand = new Random();
  private String name;
  private double[] data;
  private BAbsTime[] times;
  private double min;
  private double max;

  public String getName()
  {
    return name;
  }

  ////////////////////////////////////////////////////////////////
  // Table
  ////////////////////////////////////////////////////////////////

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
   * Return the column type.
   */
  public Type getColumnType(int column)
  {
    return column == 0 ? BAbsTime.TYPE : BDouble.TYPE;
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
    return column == 0 ? (Object)times[row] : (Object)BDouble.make(data[row]);
  }

  public Object getMin(int column)
  {
    // This indexes the first and last timestamps, so a series needs at least one row or the call
    // throws ArrayIndexOutOfBoundsException.
    return column == 0 ? times[0] : (Object)BDouble.make(min);
  }

  public Object getMax(int column)
  {
    return column == 0 ? times[times.length - 1] : (Object)BDouble.make(max);
  }

  public TestTimeSeries(String name, int numValues, double maxValue,
                        long timeInc)
  {
    this.name = name;
    this.data = new double[numValues];
    this.times = new BAbsTime[numValues];
    this.min = 0.0;
    this.max = 0.0;
    BAbsTime time = BAbsTime.now();
    BRelTime reltime = BRelTime.make(timeInc);
    for(int i=0; i<numValues; i++)
    {
      times[i] = time;
      time = time.add(reltime);
      data[i] = maxValue * rand.nextDouble();
      if(i == 0)
        max = min = data[i];
      else
      {
        max = Math.max(data[i], max);
        min = Math.min(data[i], min);
      }
    }
    // A flat range is widened so the axis has height; a single row of 3.2 gives -1.8 to 8.2, and
    // zero rows give -5 to 5.
    if(min == max) { min -= 5.0; max += 5.0; }
  }
}
