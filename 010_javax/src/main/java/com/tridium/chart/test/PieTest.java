/*
 * Opens a window with a pie chart of random series; the arguments are row count, maximum value and
 * series count. Each ChartSpec is built from the series alone, and neither column carries unit
 * facets.
 */
package com.tridium.chart.test;

import javax.baja.chart.BChartPane;
import javax.baja.chart.BPieChart;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.SimpleChartModel;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.ui.BFrame;
import javax.baja.ui.pane.BBorderPane;

public class PieTest
{

  public static void main(String args[])
    throws Exception
  {
    // Rows set each series' value count; with zero rows TestSeries widens its 0 to 0 range to -5
    // to 5.
    int rows   = Integer.parseInt(args[0]);
    double max = Double.parseDouble(args[1]);
    int nSeries = Integer.parseInt(args[2]);

    SimpleChartModel model = new SimpleChartModel();

    Object[] xAxisData = new Object[rows];
    for(int i=0; i<rows; i++)
      xAxisData[i] = BDouble.make(i);

    Series[] s = new Series[nSeries];
    for(int i=0; i<nSeries; i++)
    {
      String name = new StringBuffer("TestSeries").append(i).toString();
      boolean even = false;
      if(i % 2 == 0) even = true;
      TestSeries testSeries = new TestSeries(name, rows, max, even, BFacets.NULL, BFacets.NULL);
      // No axes are passed here, unlike the ChartSpecs in the bar and line tests.
      model.add(new ChartSpec(testSeries));
    }

    BPieChart chart = new BPieChart(model);

    BFrame frame = new BFrame();
    frame.setContent(new BBorderPane(new BChartPane(chart)));
    frame.setScreenBounds(200, 10, 700, 500);
    frame.open();
  }
}
