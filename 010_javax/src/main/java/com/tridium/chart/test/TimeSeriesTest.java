package com.tridium.chart.test;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BNumericAxis;
import javax.baja.sys.BDouble;

/**
 * Holds axis helpers for time series charts; main opens nothing.
 */
public class TimeSeriesTest
{
  public static BNumericAxis makeNumericAxis(String str)
  {
    BNumericAxis axis = new BNumericAxis();
    axis.setMinAuto(false);
    axis.setAxisMin(BDouble.make(0.0));
    axis.setMaxAuto(true);
    axis.setTitle(str);
    return axis;
  }

  /**
   * Both ends of the time axis scale automatically to the data.
   */
  public static BAbsTimeAxis makeTimeAxis(String str)
  {
    BAbsTimeAxis axis = new BAbsTimeAxis();
    axis.setMinAuto(true);
    axis.setMaxAuto(true);
    axis.setTitle(str);
    return axis;
  }

  public static void main(String args[])
    throws Exception
  {
  }
}
