/*
 * Maps milliseconds after midnight onto pixels along a chart axis and paints hour:minute ticks and
 * labels. getTickSpacing chooses a tick increment from the axis length and caches the spacing; the
 * conversion, label-building and painting methods each call it before using that pair, and
 * resetLayout clears it. doZoomIn narrows the shown range and returns the old one, which zoomOut
 * restores.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * TimeOfDayAxis displays and renders time-of-day values.
 *
 */
public class TimeOfDayAxis
        extends Axis {
  // Use longs for all time-related constants
  private long MILLIS_IN_MINUTE = 1000 * 60;
  private long MILLIS_IN_HOUR   = 1000 * 60 * 60;
  private long MILLIS_IN_DAY    = 1000 * 60 * 60 * 24;

  /**
   * Tick increments start at one minute, step to five and then fifteen minutes, then double.
   */
  private long DEFAULT_INCREMENT = MILLIS_IN_MINUTE;
  private long MIN_5  = 1000 * 60 * 5;
  private long MIN_15 = 1000 * 60 * 15;

  /**
   * Visible range in milliseconds after midnight, kept within 0 to MILLIS_IN_DAY by zooming.
   */
  private long displayMin = 0;
  private long displayMax = MILLIS_IN_DAY;
  private long tickIncrement = DEFAULT_INCREMENT;
  /**
   * -1 means not yet computed; getTickSpacing fills it and resetLayout clears it.
   */
  private int tickSpacing = -1;
  /**
   * Per-tick label text and pixel widths plus the widest width, read by paintAxis for its overlap
   * checks.
   */
  private String[] labels;
  private int[] labelLens;
  private int maxLabelLen;
  private StringBuffer sbuf;

  /**
   * Creates a new TimeOfDayAxis.
   *
   * @param axisPos  Position of the axis
   * @param axisInfo Axis information and settings
   */
  public TimeOfDayAxis(int axisPos, AxisInfo axisInfo) {
    super(axisPos, axisInfo);
  }

  @Override
  public int indexToPixel(Series s, int rowIdx) {
    throw new UnsupportedOperationException("this axis type does not use series row index");
  }

  @Override
  public int valueToPixel(Object val) {
    // Non-numeric values yield -1, meaning no position.
    return val instanceof Number ? valueToPixel(((Number) val).longValue()) : -1;
  }

  @Override
  public int valueToPixel(long time) {
    int spacing = getTickSpacing();
    // Whole ticks give the base pixel and the remainder is scaled within its tick: with displayMin
    // 0, 10-pixel 30-minute ticks and time 4,500,000, idx 2 gives 20 and the 900,000 remainder
    // adds 5, so the result is 25.
    int idx = (int) ((time - displayMin) / tickIncrement);

    int pixel = idx * spacing;

    // Now add the fractional part
    double fraction = (double) time - (displayMin + idx * tickIncrement);
    pixel += (int) (spacing * (fraction / tickIncrement));

    return isHorizontal() ? pixel : getFullLength() - pixel;
  }

  public long pixelToValue(int pixel) {
    if (!isHorizontal()) {
      pixel = getHeight() - pixel;
    }

    int spacing = getTickSpacing();
    // Inverse of valueToPixel: pixel 25 gives idx 2 (3,600,000) plus half a tick (900,000), so
    // 4,500,000.
    int idx = pixel / spacing;

    long millis = displayMin + (idx * tickIncrement);

    int progress = pixel - (idx * spacing);
    millis += (long) (tickIncrement * ((double) progress / (double) spacing));

    return millis;
  }

  @Override
  public String pixelToLabel(int pixel) {
    Long millis = new Long(pixelToValue(pixel));
    return getValueLabel(millis);
  }

  /**
   * Should return the String label that this axis will use to display the
   * specified tick value.
   */ 
  public synchronized String getDefaultTickLabel(Object val) {
    // The hour is unpadded and the minute always two digits, so 5,400,000 gives "1:30";
    // synchronized because every call shares sbuf.
    if (val instanceof Number) {
      long millis = ((Number) val).longValue();
      int hour = (int) (millis / MILLIS_IN_HOUR);
      int min = (int) ((millis - (hour * MILLIS_IN_HOUR)) / MILLIS_IN_MINUTE);

      // Make sure the string buffer is created
      if (sbuf == null) {
        sbuf = new StringBuffer(5);
      }

      sbuf.setLength(0);
      sbuf.append(Integer.toString(hour));
      sbuf.append(':');
      if (min < 10) {
        sbuf.append('0');
      }
      sbuf.append(Integer.toString(min));

      return sbuf.toString();
    } else {
      return null;
    }
  }

  private String[] getLabels() {
    if (labels == null) {
      buildLabels();
    }

    return labels;
  }

  public String[] buildLabels() {
    checkFont();
    getTickSpacing();
    // One label per tick plus one: a full day at 30-minute ticks gives 49.
    int tickCnt = (int) ((displayMax - displayMin) / tickIncrement) + 1;
    labels = new String[tickCnt];
    labelLens = new int[tickCnt];

    long t = displayMin + tickIncrement;

    maxLabelLen = 0;
    
    // Create the string buffer
    new StringBuffer(5);
    
    for (int i = 0; i < tickCnt; i++) {
      labels[i] = getTickLabel(new Long(t));
      int strLen = labelFm.stringWidth(labels[i]);
      labelLens[i] = strLen;
      maxLabelLen = Math.max(maxLabelLen, strLen);
      t += tickIncrement;
    }

    return labels;
  }

  private double getPixelsPerUnit() {
    double ppu = (double) getAxisLength() / (displayMax - displayMin);
    if (ppu == 0.0) {
      ppu = 0.0001f;
    }

    return ppu;
  }

  public int getTickSpacing() {
    if (tickSpacing != -1) {
      return tickSpacing;
    }

    double ppu = getPixelsPerUnit();

    // Widen the increment until ticks are at least 10 pixels apart; on a 500-pixel full day, 1, 5
    // and 15 minutes give 0, 1 and 5 pixels, and 30 minutes gives 10 and stops.
    while ((tickSpacing = (int) (tickIncrement * ppu)) < 10) {
      if (tickIncrement == DEFAULT_INCREMENT) {
        tickIncrement = MIN_5;
      } else if (tickIncrement == MIN_5) {
        tickIncrement = MIN_15;
      } else {
        tickIncrement *= 2;
      }
    }

    return tickSpacing;
  }

  public Dimension getPreferredSize() {
    int width = 0;
    int height = 0;
    checkFont();

    // Horizontal height is label height plus 4 for ticks and 8 of padding; vertical width fits the
    // label of the day's last millisecond.
    if (isHorizontal()) {
      width = 50;
      height = labelFm.getHeight() + 4 + 8;
    } else {
      String label = getTickLabel(new Long(MILLIS_IN_DAY - 1));
      width = labelFm.stringWidth(label) + 4 + 8;
      height = 50;
    }

    return new Dimension(width, height);
  }

  public void doLayout() {
    super.doLayout();
    if (getDrawTickLabels()) {
      buildLabels();
    }
  }

  protected void resetLayout() {
    // Restoring the one-minute start lets getTickSpacing choose the increment afresh.
    tickSpacing = -1;
    tickIncrement = DEFAULT_INCREMENT;
  }

  protected void paintAxis(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    boolean drawTicks = getDrawTicks();
    boolean drawLabels = getDrawTickLabels();
    boolean leftBottom = isLeftBottom();
    String[] l = null;
    int prevY = 0;
    int prevLabelEndX = 0;
    boolean draw = false;

    checkFont();

    if (drawLabels) {
      l = getLabels();
    }

    // Use the label font for this component
    setFont(labelFont);

    // Ticks climb from one spacing above the bottom; a label is drawn only if its baseline sits
    // more than 4 pixels above the previous label and its top is inside the component, and its
    // tick is then drawn longer.
    if (!isHorizontal()) {
      prevY = h;
      int y = h - getTickSpacing();
      int x = 0;

      long t = displayMin + tickIncrement;
      int labelH = labelFm.getAscent() / 2;
      g.setColor(Color.black);

      for (int i = 0; t <= displayMax;) {
        if (drawLabels && i < l.length) {
          int tempY = y + labelH - 1;
          draw = (tempY + 2 < prevY - 2 && y - labelH > 0);
          if (draw) {
            prevY = tempY;
            if (leftBottom) {
              x = (w - 4 - 4 - labelLens[i]);
            } else {
              x = 8;
            }

            g.drawString(l[i], x, prevY);
          }
        }

        if (drawTicks) {
          if (draw) {
            if (leftBottom) {
              g.drawLine(w - 4, y, w, y);
            } else {
              g.drawLine(0, y, 6, y);
            }
          } else {
            if (leftBottom) {
              g.drawLine(w - 4 + 2, y, w, y);
            } else {
              g.drawLine(0, y, 4, y);
            }
          }
        }
        y -= tickSpacing;
        t += tickIncrement;
        i++;
      }
    } else {
      // Ticks run right from one spacing in; each label is centred on its tick and drawn only if
      // half the widest label clears the previous label's end by more than 4 pixels and it ends
      // inside the width.
      prevLabelEndX = 0;
      int x = getTickSpacing();
      int y = 0;
      int prevX = 0;

      int halfMaxLabelLen = maxLabelLen / 2;

      // With leftBottom the ticks hang from the top edge and labels sit below them; otherwise
      // ticks rise from the bottom edge with labels above.
      if (leftBottom) {
        y = 8 + labelFm.getAscent();
      } else {
        y = h - 4 - 4;
      }

      g.setColor(Color.black);

      for (int i = 0; x < w;) {
        if (drawLabels && i < l.length) {
          prevX = x - (labelLens[i] / 2);

          draw = (x - halfMaxLabelLen - 2 > prevLabelEndX + 2 &&
              prevX + labelLens[i] < w);

          if (draw) {
            g.drawString(l[i], prevX, y);
            prevLabelEndX = x + halfMaxLabelLen;
          }
        }

        if (drawTicks) {
          if (draw) {
            if (leftBottom) {
              g.drawLine(x, 0, x, 4);
            } else {
              g.drawLine(x, h - 4, x, h);
            }
          } else {
            if (leftBottom) {
              g.drawLine(x, 0, x, 2);
            } else {
              g.drawLine(x, h - 4 + 2, x, h);
            }
          }
        }
        x += tickSpacing;
        i++;
      }
    }
  }

  protected ZoomRec doZoomIn(int start, int end) {
    long min, max;
    // Vertical pixels grow downward, so the start pixel gives the later time.
    if (isHorizontal()) {
      min = pixelToValue(start);
      max = pixelToValue(end);
    } else {
      max = pixelToValue(start);
      min = pixelToValue(end);
    }

    if (min >= max) {
      return null;
    }

    // Snap outward to whole ticks within one day: with 30-minute ticks, 1:10 to 2:40 becomes 1:00
    // to 3:00.
    min = Math.max(0, ((min / tickIncrement) * tickIncrement));
    max = Math.min(MILLIS_IN_DAY, ((max / tickIncrement) * tickIncrement) + tickIncrement);

    TimeOfDayZoomRec zoomRec = new TimeOfDayZoomRec(displayMin, displayMax);
    displayMin = min;
    displayMax = max;

    return zoomRec;
  }

  protected void zoomOut(ZoomRec zoomRec) {
    TimeOfDayZoomRec zr = (TimeOfDayZoomRec) zoomRec;
    displayMin = zr.min;
    displayMax = zr.max;
    // The restored range needs a fresh tick increment before relayout and repaint.
    resetLayout();
    revalidate();
    repaint();
  }

  private class TimeOfDayZoomRec
      implements ZoomRec {
    public long min, max;

    public TimeOfDayZoomRec(long min, long max) {
      this.min = min;
      this.max = max;
    }
  }  // end TimeOfDayZoomRec

  private String todToString(long time) {
    long hour = time / MILLIS_IN_HOUR;
    long min = (time - (hour * MILLIS_IN_HOUR)) / MILLIS_IN_MINUTE;

    StringBuffer buf = new StringBuffer(5);
    buf.append(hour);
    buf.append(':');
    if (min < 10) {
      buf.append('0');
    }
    buf.append(min);

    return buf.toString();
  }

}  // end TimeOfDayAxis
