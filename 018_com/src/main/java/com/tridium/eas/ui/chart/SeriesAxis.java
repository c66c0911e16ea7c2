package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The axis of the rows of a plain series (the bars of a bar chart): one slot of equal width per
 * row, labelled with the row's name, a row's value at the slot's center. It does not zoom.
 */
public class SeriesAxis
  extends Axis
{
  public SeriesAxis(int orientation, Series series, AxisInfo info)
  {
    super(orientation, info);
    this.series = series;
  }

  private int getSlots()
  {
    // At least one slot, so an empty series does not divide by zero.
    return Math.max(1, series.getRowCount());
  }

  public int getTickSpacing()
  {
    // Integer division leaves the remainder unused at the far end. For example, length 400 with 8
    // rows gives 50; with 500 rows it is held at 1.
    return Math.max(1, getAxisLength() / getSlots());
  }

  /**
   * The first tick sits at the center of the first slot.
   */
  public int getFirstTickSpacing()
  {
    return getTickSpacing() / 2;
  }

  public int indexToPixel(Series ser, int i)
  {
    return valueToPixel(i);
  }

  public int valueToPixel(Object value)
  {
    return (value instanceof Number) ? valueToPixel(((Number)value).intValue()) : -1;
  }

  /**
   * The center of the row's slot, measured from the low end of the axis.
   */
  public int valueToPixel(int row)
  {
    // With spacing 50, row 2 centers at 125. A vertical axis of length 400 puts it at 275, because
    // pixels count down from the top.
    int pixel = row * getTickSpacing() + getTickSpacing() / 2;
    return isHorizontal() ? pixel : getAxisLength() - pixel;
  }

  private int pixelToRow(int pixel)
  {
    if (!isHorizontal()) pixel = getAxisLength() - pixel;
    // Clamped to a real row. With no rows the result is 0, which getDefaultTickLabel then labels
    // null.
    return Math.max(0, Math.min(series.getRowCount() - 1, pixel / getTickSpacing()));
  }

  public String getDefaultTickLabel(Object value)
  {
    if (!(value instanceof Number)) return null;
    int row = ((Number)value).intValue();
    return (row >= 0 && row < series.getRowCount()) ? series.getRowName(row) : null;
  }

  public String pixelToLabel(int pixel)
  {
    return getValueLabel(new Integer(pixelToRow(pixel)));
  }

  public Dimension getPreferredSize()
  {
    checkFont();
    // Never narrower than 50. A vertical axis widens to its widest row label plus 12.
    int w = 50;
    int h = labelFm.getHeight() + 12;
    if (!isHorizontal())
    {
      for (int i = 0; i < series.getRowCount(); i++)
        w = Math.max(w, labelFm.stringWidth(getTickLabel(new Integer(i))) + 12);
      h = 50;
    }
    return new Dimension(w, h);
  }

  protected void paintAxis(Graphics g)
  {
    checkFont();
    g.setFont(labelFont);
    g.setColor(Color.black);
    boolean top = isLeftBottom();
    for (int row = 0; row < series.getRowCount(); row++)
    {
      int p = valueToPixel(row);
      String label = getDrawTickLabels() ? getTickLabel(new Integer(row)) : "";
      int len = labelFm.stringWidth(label);
      if (isHorizontal())
      {
        if (getDrawTicks())
        {
          if (top) g.drawLine(p, 0, p, 4);
          else g.drawLine(p, getHeight() - 4, p, getHeight());
        }
        // a label wider than its slot would run into its neighbours and is left out
        if (len <= getTickSpacing())
          g.drawString(label, p - len / 2, top ? 8 + labelFm.getAscent() : getHeight() - 8);
      }
      else
      {
        if (getDrawTicks())
        {
          if (top) g.drawLine(getWidth() - 4, p, getWidth(), p);
          else g.drawLine(0, p, 4, p);
        }
        // Vertical labels are always drawn, even when taller than the slot, centered on the tick
        // by half the ascent.
        g.drawString(label, top ? getWidth() - 8 - len : 8, p + labelFm.getAscent() / 2 - 1);
      }
    }
  }

  protected Axis.ZoomRec doZoomIn(int from, int to)
  {
    // No zoom record is made, so the axis never zooms and zoomOut has nothing to undo.
    return null;
  }

  protected void zoomOut(Axis.ZoomRec rec)
  {
  }

  private final Series series;
}
