/*
 * Opens a window with a line chart of random series; the arguments are row count, maximum value
 * and series count. Every ChartSpec shares both axes from makeAxis, and each TestSeries plots its
 * row index against a random value tagged in kilowatt hours.
 */
package com.tridium.chart.test;

import javax.baja.chart.BChartPane;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.SimpleChartModel;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.ui.BFrame;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.units.BUnit;

public class LineTest
{
  public static BNumericAxis makeAxis(String str)
  {
    BNumericAxis axis = new BNumericAxis();
    axis.setMinAuto(false);
    axis.setAxisMin(BDouble.make(0.0));
    axis.setMaxAuto(true);
    axis.setTitle(str);
    return axis;
  }

  public static void main(String args[])
    throws Exception
  {
    // Missing arguments throw ArrayIndexOutOfBoundsException and non-numeric ones throw
    // NumberFormatException before any window opens.
    int rows   = Integer.parseInt(args[0]);
    double max = Double.parseDouble(args[1]);
    int nSeries = Integer.parseInt(args[2]);

    SimpleChartModel model = new SimpleChartModel();
    BNumericAxis xAxis = makeAxis("BAxis 0");
    BNumericAxis yAxis = makeAxis("BAxis 1");
    BFacets kwHr = BFacets.make("units", BUnit.getUnit("kilowatt hour"));
    Series[] s = new Series[nSeries];
    for(int i=0; i<nSeries; i++)
    {
      String name = new StringBuffer("TestSeries").append(i).toString();
      boolean even = false;
      // Even indexes get true, so the flag alternates: 0 true, 1 false, 2 true.
      if(i % 2 == 0) even = true;
      model.add(new ChartSpec(new TestSeries(name, rows, max, even, BFacets.NULL, kwHr), xAxis, yAxis));
    }

    BLineChart chart = new BLineChart(model);

    BFrame frame = new BFrame();
    frame.setContent(new BBorderPane(new BChartPane(chart)));
    frame.setScreenBounds(200, 10, 700, 500);
    frame.open();
  }
}
