/*
 * Opens a window with a bar chart of random series; the arguments are row count, maximum value and
 * series count. The x axis is discrete with one category per row, the y axis is numeric from zero,
 * and every series tags its value column in kilowatt hours.
 */
package com.tridium.chart.test;

import javax.baja.chart.BBarChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.SimpleChartModel;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.ui.BFrame;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.units.BUnit;

public class BarTest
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

  public static BDiscreteAxis makeDiscreteAxis(String str, Object values[])
  {
    BDiscreteAxis axis = new BDiscreteAxis();
    axis.setTitle(str);
    axis.setRange(values);
    return axis;
  }

  public static void main(String args[])
    throws Exception
  {
    int rows   = Integer.parseInt(args[0]);
    double max = Double.parseDouble(args[1]);
    int nSeries = Integer.parseInt(args[2]);

    SimpleChartModel model = new SimpleChartModel();

    // Categories are BDouble row indexes, the same values TestSeries reports in column 0, so each
    // row lands on its own bar position; for 3 rows they are 0.0, 1.0 and 2.0.
    Object[] xAxisData = new Object[rows];
    for(int i=0; i<rows; i++)
      xAxisData[i] = BDouble.make(i);
    BDiscreteAxis xAxis = makeDiscreteAxis("BAxis 0", xAxisData);
    BNumericAxis yAxis = makeNumericAxis("BAxis 1");

    // These unit facets go to column 1 only; column 0 gets BFacets.NULL.
    BFacets kwHr = BFacets.make("units", BUnit.getUnit("kilowatt hour"));
    Series[] s = new Series[nSeries];
    for(int i=0; i<nSeries; i++)
    {
      String name = new StringBuffer("TestSeries").append(i).toString();
      boolean even = false;
      if(i % 2 == 0) even = true;
      model.add(new ChartSpec(new TestSeries(name, rows, max, even, BFacets.NULL, kwHr), xAxis, yAxis));
    }

    BBarChart chart = new BBarChart(model);

    BFrame frame = new BFrame();
    frame.setContent(new BBorderPane(new BChartPane(chart)));
    frame.setScreenBounds(200, 10, 700, 500);
    frame.open();
  }
}
