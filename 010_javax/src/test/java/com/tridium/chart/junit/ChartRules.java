package com.tridium.chart.junit;

import static org.junit.Assert.*;

import javax.baja.chart.BNumericAxis;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;

/**
 * The axis scaling rules the charts rest on, run on the module classes as the runtime loads
 * them.
 */
public final class ChartRules
{
  static double[] ticks(BNumericAxis a)
  {
    Object[] t = a.getTickValues();
    double[] d = new double[t.length];
    for (int i = 0; i < t.length; ++i) d[i] = ((BINumeric)t[i]).getNumeric();
    return d;
  }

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
    BNumericAxis a = autoAxis(40, 12.5, Double.NaN, 87);
    assertEquals(12.5, ((BINumeric)a.getAxisMin()).getNumeric(), 0.0);
    assertEquals(87, ((BINumeric)a.getAxisMax()).getNumeric(), 0.0);
    a.doLayout();
    double[] t = ticks(a);
    assertEquals(16, t.length);
    assertEquals(8, t[0], 1e-9);
    for (int i = 1; i < t.length; ++i) assertEquals(5, t[i] - t[i - 1], 1e-9);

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
    assertEquals(40, u[1] - u[0], 1e-9);
    assertEquals(13, u.length);

    BNumericAxis c = autoAxis(50, 50);
    assertEquals(40, ((BINumeric)c.getAxisMin()).getNumeric(), 0.0);
    assertEquals(60, ((BINumeric)c.getAxisMax()).getNumeric(), 0.0);

    BNumericAxis d = autoAxis(0, 200);
    assertEquals(0.25, d.toPercentOfRange(BDouble.make(50)), 1e-12);
    assertEquals(100, ((BINumeric)d.fromPercentOfRange(0.5)).getNumeric(), 1e-12);
  }
}
