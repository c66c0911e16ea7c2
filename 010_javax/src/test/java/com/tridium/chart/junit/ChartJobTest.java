package com.tridium.chart.junit;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The chart test mains open their charts: each builds a model of random series, a chart and its
 * pane, and opens them in a frame. The tests run headless (surefire sets java.awt.headless), where
 * the widget toolkit refuses the frame's window: each main must get that far. Under Xvfb the same
 * mains open their windows (see the README).
 */
public class ChartJobTest
{
  @Test public void chartTestMainsBuildTheirCharts() throws Throwable
  {
    TestHome.boot();
    String[] mains = { "PieTest", "BarTest", "LineTest", "AreaTest", "StackedBarTest" };
    for (String m : mains)
    {
      try
      {
        javax.baja.sys.Sys.loadClass("chart", "com.tridium.chart.test." + m)
          .getMethod("main", String[].class).invoke(null, (Object)new String[] { "6", "100", "3" });
        fail(m + " opened a frame in a headless runtime");
      }
      catch (java.lang.reflect.InvocationTargetException e)
      {
        Throwable c = e.getCause();
        assertTrue(m + ": " + c, c instanceof UnsupportedOperationException);
        boolean atFrame = false;
        for (StackTraceElement f : c.getStackTrace())
          if (f.getMethodName().equals("makeFramePeer")) atFrame = true;
        assertTrue(m + " stopped before its frame: " + c, atFrame);
      }
    }
  }
}
