/*
 * Maps integer values, such as row indexes, onto a horizontal or vertical chart axis and paints
 * its ticks, labels and title. updateRange grows the range, and doLayout settles tick increment,
 * spacing and labels for paintAxis. The value and pixel conversions use that same increment and
 * spacing, so points line up with ticks. These results are cached in fields until resetLayout
 * clears them after a resize or zoom.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class
        IntAxis
  extends
    Axis
{
  public IntAxis(int type, AxisInfo opts)
  {
    super(type, opts);
  }

  /**
   * Merges min..max into the data range and shows all of it: (5,20) then (0,10) gives 0..20, and
   * the first call replaces the initial empty 1..0.
   */
  public void updateRange(int min, int max)
  {
    if (this.min > this.max)
    {
      this.min = min;
      this.max = max;
    }

    this.min = displayMin = Math.min(this.min, min);
    this.max = displayMax = Math.max(this.max, max);
  }

  /**
   * Grows the increment one unit at a time until at most 30 ticks fit the displayed range: for a
   * range of 100, 3 still gives 33 ticks and 4 gives 25, so the result is 4.
   */
  private int getTickIncrement()
  {
    if (tickIncrement != -1)
      return tickIncrement;

    int range = displayMax - displayMin;

    int step = 1;
    int maxTicks = 30;
    tickIncrement = step;

    int ticks = range / tickIncrement;

    while (ticks > maxTicks)
    {
      tickIncrement++;
      ticks = range / tickIncrement;
    }

    return tickIncrement;
  }

  private int getFirstIncrement()
  {
    int increment = getTickIncrement();
    return displayMin + increment;
  }

  private double getPixelsPerUnit()
  {
    return ((double)getAxisLength()) / (displayMax - displayMin);
  }

  /**
   * With 200 pixels over a range of 100 (2 pixels per unit) and an increment of 4, spacing starts
   * at 8, below 10, so the increment doubles to 8 and spacing becomes 16.
   */
  public int getTickSpacing()
  {
    if (tickSpacing != -1)
      return tickSpacing;

    // this double entry logic (calculating the spacing based on the increment
    // and then changing the size until large enough) keeps the spacing at
    // whole numbers no matter what the axis length is instead of what would
    // likely happen if just the tick spacing was changed.
    double ppu = getPixelsPerUnit();
    tickSpacing = (int)(ppu * getTickIncrement());
    // An axis with no length yet gives no pixels per unit, so no increment can make it large enough.
    while (tickSpacing < 10 && ppu > 0)
    {
      tickIncrement *= 2;
      tickSpacing = (int)(ppu * getTickIncrement());
    }
    // At least one pixel, so buildLabels can divide by it and the paint loops always advance.
    tickSpacing = Math.max(tickSpacing, 1);
    return tickSpacing;
  }

  public int indexToPixel(Series series, int indx)
  {
    return valueToPixel(indx);
  }

  public int valueToPixel(Object p)
  {
    if (p instanceof Number)
    {
      int v = ((Number)p).intValue();
      return valueToPixel(v);
    }

    return -1;
  }

  /**
   * Scales by spacing over increment rather than raw pixels per unit, so values land on the tick
   * grid: with minimum 0, increment 8 and spacing 16, value 20 maps to 40.
   */
  public int valueToPixel(int v)
  {
    return (int)(((double)(v - displayMin)) / getTickIncrement() * getTickSpacing());
  }

  public int pixelToValue(int px)
  {
    int axisLength = getAxisLength();

    // Vertical pixels are measured back from the axis end: on a 200-pixel axis, pixel 50 becomes
    // 150, which with spacing 16 and increment 8 gives displayMin + 75.
    int p = (isHorizontal()) ? px : axisLength - px;

    return displayMin + (int)((double)p / getTickSpacing() * getTickIncrement());
  }

  private String getLabels()[]
  {
    if (labels == null)
      buildLabels();

    return labels;
  }

  private void buildLabels()
  {
    checkFont();
    int axisLen = getAxisLength();
    int tickSpace = getTickSpacing();

    // One label per tick that fits, e.g. 200 pixels at spacing 16 gives 13, starting one increment
    // above displayMin; each width and the widest are kept for paintAxis.
    int nLabels = axisLen / tickSpace + 1;
    labels = new String[nLabels];
    labelLens = new int[nLabels];
    int p = displayMin + getTickIncrement();
    maxLabelLen = 0;

    for (int i = 0; i < nLabels; i++)
    {
      labels[i] = getTickLabel(new Integer(p));
      labelLens[i] = labelFm.stringWidth(labels[i]);
      maxLabelLen = Math.max(labelLens[i], maxLabelLen);

      p += getTickIncrement();
    }
  }

  public String getDefaultTickLabel(Object p)
  {
    if (p instanceof Number)
    {
      int v = ((Number)p).intValue();
      return Integer.toString(v);
    }

    return null;
  }

  public String pixelToLabel(int px)
  {
    int val = pixelToValue(px);
    return getValueLabel(new Integer(val));
  }

  public Dimension getPreferredSize()
  {
    int w = 0;
    int h = 0;

    checkFont();

    if (isHorizontal())
    {
      w = 50;
      h = labelFm.getHeight() + 4 + 8;
      if (getAxisTitle() != null)
        h += titleFm.getHeight();
    }
    else
    {
      String lbl = getTickLabel(new Integer(displayMax));
      w = labelFm.stringWidth(lbl) + 4 + 8;
      if (getAxisTitle() != null)
        w += titleFm.getHeight();
      h = 50;
    }

    return new Dimension(w, h);
  }

  protected void resetLayout()
  {
    tickIncrement = -1;
    tickSpacing = -1;
    labels = null;
    labelLens = null;
    maxLabelLen = 0;
  }

  public void doLayout()
  {
    super.doLayout();

    checkFont();

    // An axis that never received a range falls back to 0..100 before spacing is computed.
    if (displayMin > displayMax)
    {
      displayMin = 0;
      displayMax = 100;
    }

    tickSpacing = getTickSpacing();

    if (getDrawTickLabels())
      buildLabels();
  }

  protected void axisResized()
  {
    resetLayout();
  }

  public void paintAxis(Graphics g)
  {
    final int width = getWidth();
    final int height = getHeight();
    final boolean drawTicks = getDrawTicks();
    final boolean drawTickLabels = getDrawTickLabels();
    final boolean top = isLeftBottom();

    checkFont();

    String labels[] = null;
    boolean visible = false;

    if (drawTickLabels)
      labels = getLabels();

    setFont(labelFont);

    // Ticks run left to right from getFirstTickSpacing, with labels centered on them; overlap is
    // judged by half the widest label, not each label's own width. Labeled ticks are 4 pixels long
    // and others 2, so with labels off every tick is short.
    if (isHorizontal())
    {
      int lastRight = 0;
      int left = getFirstTickSpacing();
      int centerX = maxLabelLen / 2;

      int start = (top) ? 8 + labelFm.getAscent() : height - 4 - 4;

      int i = 0;
      g.setColor(Color.black);

      while (left < width)
      {
        if (drawTickLabels)
        {
          int center = left - labelLens[i] / 2;

          // a label is only drawn when it neither overlaps the previous one nor the axis end
          visible = left - centerX - 2 > lastRight + 2 && center + labelLens[i] < width;
          if (visible)
          {
            g.drawString(labels[i], center, start);
            lastRight = left + centerX;
          }
        }

        if (drawTicks)
        {
          if (visible)
          {
            if (top)
              g.drawLine(left, 0, left, 4);
            else
              g.drawLine(left, height - 4, left, height);
          }
          else
          {
            if (top)
              g.drawLine(left, 0, left, 2);
            else
              g.drawLine(left, height - 4 + 2, left, height);
          }
        }

        left += tickSpacing;
        i++;
      }

      String t = getAxisTitle();
      if (t != null)
      {
        int y = (top) ? start + labelFm.getHeight() : start - labelFm.getHeight();
        g.drawString(t, (getWidth() - labelFm.stringWidth(t))/2, y);
      }
    }
    else
    {
      // Ticks run upward from the bottom; each baseline is shifted by half the ascent to center
      // the label on its tick, and it is drawn only if it clears the label below and the top edge.
      int lastBottom = height;
      int tickY = height - getFirstTickSpacing();
      int halfAscent = labelFm.getAscent() / 2;

      int i = 0;
      g.setColor(Color.black);
      while (tickY > 0)
      {
        if (drawTickLabels && i < labels.length)
        {
          int y = tickY + halfAscent - 1;
          visible = y + 2 < lastBottom - 2 && tickY - halfAscent > 0;
          if (visible)
          {
            int x = (top) ? width - 4 - 4 - labelLens[i] : 8;
            g.drawString(labels[i], x, y);
            lastBottom = y;
          }
        }

        if (drawTicks)
        {
          if (visible)
          {
            if (top)
              g.drawLine(width - 4, tickY, width, tickY);
            else
              g.drawLine(0, tickY, 6, tickY);
          }
          else
          {
            if (top)
              g.drawLine(width - 4 + 2, tickY, width, tickY);
            else
              g.drawLine(0, tickY, 4, tickY);
          }
        }

        tickY -= tickSpacing;
        i++;
      }
    }
  }

  protected Axis.ZoomRec doZoomIn(int start, int end)
  {
    int min, max;

    // Vertical pixels grow downward while values grow upward, so the end pixel gives the lower
    // value.
    if (isHorizontal())
    {
      min = pixelToValue(start);
      max = pixelToValue(end);
    }
    else
    {
      min = pixelToValue(end);
      max = pixelToValue(start);
    }

    // An empty or inverted selection leaves the range unchanged and returns null.
    if (min >= max)
      return null;

    IntZoomRec rec = new IntZoomRec(displayMin, displayMax);

    displayMin = min;
    displayMax = max;

    return rec;
  }

  protected void zoomOut(Axis.ZoomRec r)
  {
    IntZoomRec rec = (IntZoomRec)r;
    displayMin = rec.min;
    displayMax = rec.max;

    resetLayout();
    revalidate();
    repaint();
  }

  //////////////////////////////////////////////////////////////////////////

  private class IntZoomRec implements Axis.ZoomRec
  {
    public IntZoomRec(int min, int max)
    {
      this.min = min;
      this.max = max;
    }

    public int min, max;
  }

  /**
   * min above max marks that updateRange has not run yet.
   */
  private int min = 1;
  private int max = 0;

  private int displayMin;
  private int displayMax;

  /**
   * -1 means not yet computed.
   */
  private int tickIncrement = -1;
  private int tickSpacing = -1;

  private String labels[];
  private int labelLens[];
  private int maxLabelLen;
}
