/*
 * makeTimeAxis and makeNumericAxis build one shared pair of axes, main adds a TestTimeSeries per
 * series to a SimpleChartModel on that pair, and the line chart is shown in a framed chart pane.
 */
package com.tridium.chart.test;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.SimpleChartModel;
import javax.baja.sys.BDouble;
import javax.baja.ui.BFrame;
import javax.baja.ui.pane.BBorderPane;

/**
 * Opens a line chart of random time series, one row a minute. Arguments: row count, maximum
 * value, series count.
 */
public class TimeSeriesTest
{
  public static BNumericAxis makeNumericAxis(String str)
  {
    BNumericAxis axis = new BNumericAxis();
    // The value floor is fixed at zero.
    axis.setMinAuto(false);
    axis.setAxisMin(BDouble.make(0.0));
    axis.setMaxAuto(true);
    axis.setTitle(str);
    return axis;
  }

  public static BAbsTimeAxis makeTimeAxis(String str)
  {
    // Both ends scale automatically, so the axis spans whatever timestamps the series hold.
    BAbsTimeAxis axis = new BAbsTimeAxis();
    axis.setMinAuto(true);
    axis.setMaxAuto(true);
    axis.setTitle(str);
    return axis;
  }

  public static void main(String args[])
    throws Exception
  {
    int rows   = Integer.parseInt(args[0]);
    double max = Double.parseDouble(args[1]);
    int nSeries = Integer.parseInt(args[2]);

    SimpleChartModel model = new SimpleChartModel();
    BAbsTimeAxis xAxis = makeTimeAxis("Time");
    BNumericAxis yAxis = makeNumericAxis("Value");
    for(int i=0; i<nSeries; i++)
      model.add(new ChartSpec(new TestTimeSeries("TimeSeries" + i, rows, max, 60000L), xAxis, yAxis));

    BFrame frame = new BFrame();
    frame.setContent(new BBorderPane(new BChartPane(new BLineChart(model))));
    frame.setScreenBounds(200, 10, 700, 500);
    frame.open();
  }
}
