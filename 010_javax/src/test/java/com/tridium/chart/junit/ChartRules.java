package com.tridium.chart.junit;

import static org.junit.Assert.*;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BAreaChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.SimpleChartModel;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.gx.BImage;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Type;

/**
 * The axis scaling rules the charts rest on, run on the module classes as the runtime loads
 * them.
 */
public final class ChartRules
{
  /**
   * Assumes every tick value is a BINumeric.
   */
  static double[] ticks(BNumericAxis a)
  {
    Object[] t = a.getTickValues();
    double[] d = new double[t.length];
    for (int i = 0; i < t.length; ++i) d[i] = ((BINumeric)t[i]).getNumeric();
    return d;
  }

  /**
   * Resets the axis, then feeds each value to both the auto minimum and the auto maximum.
   */
  static BNumericAxis autoAxis(double... values)
  {
    BNumericAxis a = new BNumericAxis();
    a.setMinAuto(true);
    a.setMaxAuto(true);
    a.reset();
    for (double v : values)
    {
      a.updateAutoMin(BDouble.make(v));
      a.updateAutoMax(BDouble.make(v));
    }
    return a;
  }

  /**
   * An auto axis takes the range of its values, maps values linearly into it, widens a
   * constant series by 10 each side, ignores NaN, and picks round ticks: a range of 74.5 gets
   * steps of 5 starting at or below the minimum; a range of 500 gets no more than 20 ticks.
   */
  public static void axisScaling()
  {
    // The NaN changes neither bound, so the range is 12.5 to 87, a span of 74.5.
    BNumericAxis a = autoAxis(40, 12.5, Double.NaN, 87);
    assertEquals(12.5, ((BINumeric)a.getAxisMin()).getNumeric(), 0.0);
    assertEquals(87, ((BINumeric)a.getAxisMax()).getNumeric(), 0.0);
    a.doLayout();
    double[] t = ticks(a);
    // 16 ticks of step 5 run from 8 to 83.
    assertEquals(16, t.length);
    assertEquals(8, t[0], 1e-9);
    for (int i = 1; i < t.length; ++i) assertEquals(5, t[i] - t[i - 1], 1e-9);

    // The minimum is fixed at 0 and only the maximum follows the data, here 500.
    BNumericAxis b = new BNumericAxis();
    b.setMinAuto(false);
    b.setAxisMin(BDouble.make(0));
    b.setMaxAuto(true);
    b.reset();
    b.updateAutoMax(BDouble.make(500));
    b.doLayout();
    double[] u = ticks(b);
    assertTrue("at most 20 ticks: " + u.length, u.length <= 20);
    assertEquals(0, u[0], 0.0);
    // A step of 40 gives 13 ticks from 0 to 480, within the limit of 20.
    assertEquals(40, u[1] - u[0], 1e-9);
    assertEquals(13, u.length);

    // Two equal values make a zero range, which is widened to 40 to 60.
    BNumericAxis c = autoAxis(50, 50);
    assertEquals(40, ((BINumeric)c.getAxisMin()).getNumeric(), 0.0);
    assertEquals(60, ((BINumeric)c.getAxisMax()).getNumeric(), 0.0);

    BNumericAxis d = autoAxis(0, 200);
    // On 0 to 200, 50 lies at 0.25 and half the range maps back to 100.
    assertEquals(0.25, d.toPercentOfRange(BDouble.make(50)), 1e-12);
    assertEquals(100, ((BINumeric)d.fromPercentOfRange(0.5)).getNumeric(), 1e-12);
  }

  /**
   * A time axis takes the span of its times and steps its ticks by a round increment for the
   * span: two hours get quarter hours (9 ticks, shown to the minute); a 50 s span would get 51
   * one-second ticks, more than 30, so the step doubles to 2 s (26 ticks, labels to the second);
   * under 10 s the labels show milliseconds.
   */
  public static void timeAxisScaling()
  {
    BAbsTime t0 = BAbsTime.make(2024, javax.baja.sys.BMonth.march, 4, 8, 0);
    // The range is set by the extreme times only; the 70-minute value lies inside it.
    BAbsTimeAxis a = timeAxis(t0, t0.add(BRelTime.makeMinutes(70)), t0.add(BRelTime.makeHours(2)));
    assertEquals(t0, a.getAxisMin());
    assertEquals(t0.add(BRelTime.makeHours(2)), a.getAxisMax());
    Object[] t = a.getTickValues();
    // Two hours in 15-minute steps make 8 steps, so 9 ticks.
    assertEquals(9, t.length);
    for (int i = 0; i < t.length; ++i)
      assertEquals(t0.getMillis() + i * 15 * 60000L, ((BAbsTime)t[i]).getMillis());
    String label = a.valueToString(t[1]);
    assertTrue(label, label.contains("8:15 AM"));

    // The times come in descending order, yet the span is still the 50 s between them.
    BAbsTimeAxis b = timeAxis(t0.add(BRelTime.makeSeconds(50)), t0);
    t = b.getTickValues();
    assertEquals(26, t.length);
    // 50 s in 2 s steps make 25 steps, so 26 ticks.
    assertEquals(2000L, ((BAbsTime)t[1]).getMillis() - ((BAbsTime)t[0]).getMillis());
    label = b.valueToString(t[1]);
    assertTrue(label, label.contains("8:00:02 AM"));

    // A 4.5 s span is under 10 s, so labels carry milliseconds.
    BAbsTimeAxis c = timeAxis(t0, t0.add(BRelTime.make(4500)));
    label = c.valueToString(c.getAxisMax());
    assertTrue(label, label.contains("8:00:04.500 AM"));
  }

  static BAbsTimeAxis timeAxis(BAbsTime... times)
  {
    BAbsTimeAxis a = new BAbsTimeAxis();
    a.setMinAuto(true);
    a.setMaxAuto(true);
    a.reset();
    for (BAbsTime t : times)
    {
      a.updateAutoMin(t);
      a.updateAutoMax(t);
    }
    a.updateFacets(javax.baja.sys.BFacets.NULL);   // as the chart does before its layout
    a.doLayout();
    return a;
  }

  /**
   * Exporting a chart's data joins its series on their x values: one row per x value, sorted,
   * one column per series; a series with no value at an x shows NaN there.
   */
  public static void exportJoinsSeriesOnX()
  {
    SimpleChartModel m = new SimpleChartModel();
    BNumericAxis x = new BNumericAxis(), y = new BNumericAxis();
    // The x values are out of order, and the two series share only x = 2.
    m.add(new ChartSpec(new FixedSeries("a", new double[] { 2, 1 }, new double[] { 20, 10 }), x, y));
    m.add(new ChartSpec(new FixedSeries("b", new double[] { 3, 2 }, new double[] { 300, 200 }), x, y));
    BITable t = m.export();
    ColumnList cols = t.getColumns();
    assertEquals(3, cols.size());
    // Rows sort x as 1, 2, 3; columns are x, then a, then b, with NaN where a series has no row.
    double[][] want = { { 1, 10, Double.NaN }, { 2, 20, 200 }, { 3, Double.NaN, 300 } };
    assertEquals(want.length, t.size());
    for (int r = 0; r < want.length; ++r)
      for (int c = 0; c < 3; ++c)
        assertEquals("row " + r + " column " + c, want[r][c], t.getDouble(r, cols.get(c)), 0.0);
  }

  /**
   * An area chart paints the series that have rows and skips one that has none yet (a history
   * with no records).
   */
  public static void areaChartSkipsAnEmptySeries()
  {
    SimpleChartModel m = new SimpleChartModel();
    BNumericAxis x = new BNumericAxis(), y = new BNumericAxis();
    m.add(new ChartSpec(new FixedSeries("a", new double[] { 1, 2, 3 }, new double[] { 10, 30, 20 }), x, y));
    // A series with no rows at all.
    m.add(new ChartSpec(new FixedSeries("none", new double[0], new double[0]), x, y));
    BAreaChart chart = new BAreaChart(m);
    BChartPane pane = new BChartPane(chart);
    // The pane is built and laid out before painting; the test passes when paint throws nothing.
    pane.setBounds(0, 0, 400, 300);
    pane.build();
    pane.layout();
    chart.paint(BImage.make(400, 300).getGraphics());
  }

  /** A series of fixed x and y numbers. */
  static final class FixedSeries extends Series
  {
    FixedSeries(String name, double[] xs, double[] ys) { this.name = name; this.xs = xs; this.ys = ys; }
    public String getName() { return name; }
    public String getColumnName(int column) { return column == 0 ? "x" : name; }
    public String getColumnDisplayName(int column) { return getColumnName(column); }
    public Type getColumnType(int column) { return BDouble.TYPE; }
    public int getRowCount() { return xs.length; }
    public Object getValue(int row, int column) { return BDouble.make(column == 0 ? xs[row] : ys[row]); }
    /**
     * The bounds are fixed at 0 and 1000 whatever the data holds.
     */
    public Object getMin(int column) { return BDouble.make(0); }
    public Object getMax(int column) { return BDouble.make(1000); }
    final String name;
    final double[] xs, ys;
  }
}
