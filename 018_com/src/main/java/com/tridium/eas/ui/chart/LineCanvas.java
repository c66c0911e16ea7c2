/*
 * Paints one chart series as lines, one path per value column, optionally as steps or as a filled
 * area. paint chooses the axis types from the kind of series and hands off to paintSeries, which
 * converts each row to pixels through the axes and builds a GeneralPath. main shows a sample area
 * chart built from the nested TestSeries.
 */
package com.tridium.eas.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.util.Random;

import javax.baja.units.BUnit;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class LineCanvas extends ChartCanvas
{
  public LineCanvas(Chart chart, Id id)
  {
    super(chart, id);
  }

  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g;

    Stroke oldStroke = g2.getStroke();

    LineConfig cfg = (LineConfig) getConfig();

    // The stroke is read from the config on the first paint only and reused afterwards.
    if (stroke == null)
      stroke = cfg.getStroke();

    g2.setStroke(stroke);

    Series series = getSeries();

    // TimeSeries is tested before FloatSeries; any other series is plotted by row index on an
    // IntAxis. The casts require axes of the matching types.
    if (series instanceof TimeSeries)
      paintSeries(g, (TimeAxis) getXAxis(), (FloatAxis) getYAxis(), (TimeSeries) series);
    else if (series instanceof FloatSeries)
      paintSeries(g, (FloatAxis) getXAxis(), (FloatAxis) getYAxis(), (FloatSeries) series);
    else
      paintSeries(g, (IntAxis) getXAxis(), (FloatAxis) getYAxis(), series);

    g2.setStroke(oldStroke);
  }

  private void paintSeries(Graphics g, Axis xAxis, FloatAxis yAxis, Series series)
  {
    Graphics2D g2 = (Graphics2D)g;

    int rows = series.getRowCount();
    int values = series.getValueCount();

    if (rows == 0)
      return;

    LineConfig cfg = (LineConfig) getConfig();
    boolean area;
    // chart type 3 fills the area below the line
    area = (cfg.getChartType() == 3);
    boolean step;
    step = cfg.isDiscrete();

    Color bg = null;
    Color lcolor = null;

    // Each value column gets its own path starting at row 0, colored from the config by column
    // index.
    for (int i = 0; i < values; i++)
    {
      int x_start;
      int y_start;
      x_start = xAxis.indexToPixel(series, 0);
      y_start = yAxis.valueToPixel(series.getValue(0, i));

      // Area charts need an AreaConfig for the line color, while the fill takes the value color.
      if (area)
      {
        bg = cfg.getValueColor(i);
        lcolor = ((AreaConfig)cfg).getLineColor(i);
      }
      else
      {
        lcolor = cfg.getValueColor(i);
      }

      // Step mode adds two points per row; the extra capacity is for the moveTo.
      int pSize = step ? rows * 2 : rows;
      GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, pSize + 1);
      gp.moveTo(x_start, y_start);
      int lastx, lasty;
      lastx = x_start;
      lasty = y_start;
      int x, y;
      for (int j = 0; j < rows; j++)
      {
        x = xAxis.indexToPixel(series, j);
        y = yAxis.valueToPixel(series.getValue(j, i));

        // Steps go level first, then vertical: rows at x 0, 10, 20 with y 50, 30, 40 give, after
        // the start, (10,50), (10,30), (20,30), (20,40), then on to the right edge at y 40.
        if (step)
        {
          gp.lineTo(x, lasty);
          gp.lineTo(x, y);
        }
        else
        {
          gp.lineTo(x, y);
        }

        lasty = y;
        lastx = x;
      }

      if (step)
      {
        lastx = getWidth();
        gp.lineTo(lastx, lasty);
      }

      if (area)
      {
        // The area closes 5 pixels below the canvas so its bottom edge stays out of view.
        gp.lineTo(lastx, getHeight() + 5);
        gp.lineTo(x_start, getHeight() + 5);
        g2.setColor(bg);
        g2.fill(gp);
      }

      // on area charts the line is only drawn when it has a color
      if (!area || lcolor != null)
      {
        g2.setColor(lcolor);
        g2.draw(gp);
      }

      // Repaints the right closing edge, which draw stroked in the line color, with the fill
      // color.
      if (area)
      {
        g2.setColor(bg);
        g2.drawLine(lastx, lasty + 1, lastx, getHeight() + 5);
      }
    }
  }

  /**
   * Opens a 500-pixel window charting ten random samples at 15-minute intervals.
   */
  public static void main(String args[])
  {
    Chart c = new Chart();
    TestSeries ts = new TestSeries(10, 1000 * 60 * 15);
    c.getModel().addSeries(ts, new DefaultAreaConfig(2, false, Color.red, Color.black), null, null);

    JFrame f = new JFrame();

    f.setBounds(200, 200, 500, 500);
    JComponent content = (JComponent) f.getContentPane();
    content.setLayout(new BorderLayout());
    content.add(c, BorderLayout.CENTER);
    f.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent we)
      {
        System.exit(0);
      }
    });

    f.setVisible(true);
  }

  static public class TestSeries
    extends
      FloatSeries
  {
    long startTime;
    long endTime;
    long interval;
    double vals[];
    double min;
    double max;

    public TestSeries(int numSamples, long intervalLength)
    {
      startTime = System.currentTimeMillis();
      interval = intervalLength;
      endTime = startTime + (numSamples * interval);

      Random r = new Random();
      vals = new double[numSamples];
      min = Double.MAX_VALUE;
      max = -Double.MAX_VALUE;
      for (int i = 0; i < numSamples; i++)
      {
        // Values lie in 100..120; min and max are tracked for the range getters.
        vals[i] = 100 + 20 * r.nextFloat();
        min = Math.min(min, vals[i]);
        max = Math.max(max, vals[i]);
      }
    }

    public String getSeriesName()
    {
      return "TestSeries";
    }

    public int getRowCount()
    {
      return vals.length;
    }

    public String getRowName(int i)
    {
      return "rowName" + i;
    }

    public int getValueCount()
    {
      return 1;
    }

    public String getValueName(int i)
    {
      return "valueName" + i;
    }

    public int getValueType()
    {
      return 0;
    }

    public long getTimestamp(int sample)
    {
      return startTime + sample * interval;
    }

    public double getValue(int sample, int metricIndex)
    {
      return vals[sample];
    }

    public String getValueLabel(int sample, int valueIndex)
    {
      return null;
    }

    public double getMin(int i)
    {
      return min;
    }

    public double getMax(int i)
    {
      return max;
    }

    public double getMin()
    {
      return min;
    }

    public double getMax()
    {
      return max;
    }

    public double getMinRowTotal()
    {
      return min;
    }

    public double getMaxRowTotal()
    {
      return max;
    }

    public BUnit getValueUnits()
    {
      return BUnit.getUnit("kilowatt hour");
    }

    /**
     * Each row's float value is its own index.
     */
    public double getDouble(int row)
    {
      return row;
    }

    public double getMinDouble()
    {
      return 0;
    }

    public double getMaxDouble()
    {
      return getRowCount();
    }

    public BUnit getDoubleUnits()
    {
      return BUnit.getUnit("kilowatt hour");
    }
  }

  private Stroke stroke;
}
