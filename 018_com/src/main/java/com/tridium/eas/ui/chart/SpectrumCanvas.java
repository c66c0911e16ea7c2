package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Calendar;

/**
 * Draws a time series as a spectrum: each sample is a cell in the column of its day (the time
 * axis across) at its time of day (the time of day axis up), as tall as the sample's interval,
 * colored by its value between the config's low, middle and high colors.
 */
public class SpectrumCanvas extends ChartCanvas
{
  public SpectrumCanvas(Chart chart, Id id)
  {
    super(chart, id);
  }

  public void paint(Graphics g)
  {
    TimeSeries s = (TimeSeries)getSeries();
    int rows = s.getRowCount();
    if (rows == 0) return;
    Axis xAxis = getXAxis();
    Axis yAxis = getYAxis();
    SpectrumConfig config = (SpectrumConfig)getConfig();
    // One Calendar in the default time zone is reused for every sample, so days and times of day
    // are local.
    Calendar c = Calendar.getInstance();
    for (int i = 0; i < rows; i++)
    {
      if (!s.isValid(i, 0)) continue;
      long t = s.getTimestamp(i);
      // Cell height is the gap to the previous sample, or from row 0 to row 1 for the first row; a
      // lone sample spans one day. Samples every 15 minutes give 900000 ms.
      long interval = (rows > 1) ? Math.abs(s.getTimestamp(i == 0 ? 1 : i) - s.getTimestamp(i == 0 ? 0 : i - 1)) : DAY;
      c.setTimeInMillis(t);
      long timeOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L
        + c.get(Calendar.SECOND)) * 1000L + c.get(Calendar.MILLISECOND);
      long dayStart = t - timeOfDay;
      int x1 = xAxis.valueToPixel(dayStart);
      int x2 = xAxis.valueToPixel(dayStart + DAY);
      // Min and abs make the rectangle right whichever way the axes run. A width or height of at
      // least 1 keeps very short intervals visible.
      int y1 = yAxis.valueToPixel(timeOfDay + interval);
      int y2 = yAxis.valueToPixel(timeOfDay);
      g.setColor(colorOf(config, s.getValue(i, 0)));
      g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(1, Math.abs(x2 - x1)), Math.max(1, Math.abs(y2 - y1)));
    }
  }

  /**
   * The low color at the low value and below, the high color at the high value and above, blends
   * through the middle color between.
   */
  static Color colorOf(SpectrumConfig config, double value)
  {
    double low = config.getLowValue();
    double high = config.getHighValue();
    if (value <= low) return config.getLowColor();
    if (value >= high) return config.getHighColor();
    // With low 0 and high 100, mid is 50, so a value of 25 is halfway from the low color to the
    // middle color. Equal low and high return early, so nothing divides by zero.
    double mid = (low + high) / 2;
    if (value < mid) return blend(config.getLowColor(), config.getMiddleColor(), (value - low) / (mid - low));
    return blend(config.getMiddleColor(), config.getHighColor(), (value - mid) / (high - mid));
  }

  private static Color blend(Color a, Color b, double f)
  {
    // f lies strictly between 0 and 1 here, so each channel stays within 0 to 255; the cast
    // truncates.
    return new Color((int)(a.getRed() + (b.getRed() - a.getRed()) * f),
                     (int)(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
                     (int)(a.getBlue() + (b.getBlue() - a.getBlue()) * f));
  }

  private static final long DAY = 24L * 60 * 60 * 1000;
}
