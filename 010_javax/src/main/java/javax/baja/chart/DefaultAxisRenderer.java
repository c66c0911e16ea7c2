/*
 * Paints one chart axis (tick marks, tick labels, the title and unit text, and optional series
 * colour swatches) and reports how much room an axis needs. `paint` chooses one of four
 * side-specific painters from the axis location. The horizontal painters thin out tick labels so
 * neighbours keep a 5-pixel gap, and the vertical painters do the same by height. Label width
 * comes from the tick and title fonts, which the constructor loads from the "chart" lexicon and
 * which every method shares; the unit font is the same object as the tick font.
 */
package javax.baja.chart;

import com.tridium.gx.GxEnv;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.util.Lexicon;

/**
 * DefaultAxisRenderer provides a default implementation for
 * rendering an instance of an <code>Axis</code>.
 *
 */
public class DefaultAxisRenderer
  extends AxisRenderer
{

////////////////////////////////////////////////////////////////
// AxisRenderer
////////////////////////////////////////////////////////////////

  public void paint(Graphics g, BAxis axis)
  {
    // Exactly one painter runs; a location other than these four draws nothing.
    if (axis.getLocation() == BAxisLocation.left)
    {
      paintLeft(g, axis);
    }
    else if (axis.getLocation() == BAxisLocation.bottom)
    {
      paintBottom(g, axis);
    }
    else if (axis.getLocation() == BAxisLocation.right)
    {
      paintRight(g, axis);
    }
    else if (axis.getLocation() == BAxisLocation.top)
    {
      paintTop(g, axis);
    }
  }

  public double getPreferredAxisWidth(BAxis axis)
  {
    BAxisDimension d = axis.getDimension();
    // The base of 7 matches the 5-pixel tick mark plus the 2-pixel gap before tick text that the
    // vertical painters use.
    double w = 7;  
    if (d == BAxisDimension.x)
    {
      // A horizontal axis needs one line of tick text plus 4 pixels of padding.
      w += tickFont.getHeight() + 4;
    }
    else if (d == BAxisDimension.y)
    {   
      // For non numeric data, we display the tick values
      // so we need to compute how much space we need
      // to display it
      if (axis instanceof BDiscreteAxis)
      {
        // Discrete tick values can be of any length, so the widest formatted tick sets the space.
        double max = 0.0;
        Object[] ticks = axis.getTickValues();
        for(int i=0; i<ticks.length; i++)
          max = Math.max(max, tickFont.width(axis.valueToString(ticks[i])));
        w += max + 4;
      }
      else
      {
        // A continuous axis is sized from the formatted axis maximum alone, for example "100" at
        // 18 pixels wide adds 22.
        String maxValue = axis.valueToString(axis.getAxisMax());
        w += tickFont.width(maxValue) + 4;
      }        
    }

    double labelWidth = 0.0;

    String label = getAxisLabel(axis);

    // An axis with no title or unit still reserves the width of the six-space spacer.
    if (label.length() == 0) label = SPACER;

    // Example for a numeric y axis with max text 18 wide and label 60 wide: 7 + 18 + 4 + 60 + 5 =
    // 94.
    w += titleFont.width(label) + 5;

    return w;
  }

  public void paintTop(Graphics g, BAxis axis)
  {
    double w = axis.getWidth();
    double h = axis.getHeight();
    Object[] ticks = axis.getTickValues();
    // A null tick array is treated as having no ticks.
    int ticksLength = (ticks == null) ? 0 : ticks.length;
    g.setBrush(BColor.black);
    g.setFont(tickFont);
    // lastRight holds the right edge of the last label drawn, and later labels are drawn only if
    // they start more than 5 pixels past it.
    double lastRight = axis.getMinMargin();
    for (int i = 0; i < ticksLength; i++)
    {
      double tick = axis.toDisplaySpace(ticks[i]);
      String text = axis.valueToString(ticks[i]);
      double width =  tickFont.width(text);
      // Each label is centred on its tick.
      double x = tick - width / 2;
      if ((i == 0) || (x > lastRight + 5))
      {
        // The first label is always drawn and pinned to the left edge.
        if (i == 0)
          x = 0;
        // A label that would run past w is pulled back flush with the end, for example w = 200 and
        // width 20 moves x to 180; if the previous label ends at 178, then 180 <= 183 and the tick
        // is skipped entirely.
        if (x + width >= w) // truncate to last
        {
          x  = w - width;
          if (x <= lastRight + 5) // and x overwites second to last
            continue;
        }
        // The tick mark sits in the bottom 5 pixels, the edge nearest the plot, and its text sits
        // just above it.
        g.strokeLine(tick, h - 5, tick, h);
        g.drawString(text, x, h - 7);
        lastRight = x + width;
      }
    }

    String title = axis.getTitle();
    if (title != null && title.length() != 0)
    {
      g.setFont(titleFont);
      // The title is centred along the axis length, one tick-text line plus 4 pixels above the
      // tick labels.
      g.drawString(title, (axis.getLength() - titleFont.width(title)) / 2, h - 7 - tickFont.getHeight() - 4);
    }
    String unit = axis.getUnitLabel();
    if (unit != null && unit.length() != 0)
    {
      g.setFont(unitFont);
      // The unit is right-aligned 4 pixels from the axis end, on a baseline one unit-font height
      // plus 4 from the top.
      g.drawString(unit, axis.getLength() - unitFont.width(unit) - 4, unitFont.getHeight() + 4);
    }

  }

  public void paintBottom(Graphics g, BAxis axis)
  {
    double w = axis.getWidth();
    Object[] ticks = axis.getTickValues();
    int ticksLength = (ticks == null) ? 0 : ticks.length;
    g.setBrush(BColor.black);
    g.setFont(tickFont);
    double lastRight = axis.getMinMargin();
    for (int i = 0; i < ticksLength; i++)
    {
      double tick = axis.toDisplaySpace(ticks[i]);
      String text = axis.valueToString(ticks[i]);
      double width =  tickFont.width(text);
      double x = tick - width / 2;
      if ((i == 0) || (x > lastRight + 5))
      {
        if (i == 0)
          x = 0;
        if (x + width >= w) // truncate to last
        {
          x  = w - width;
          if (x <= lastRight + 5)
            continue;
        }

        // Ticks hang down 5 pixels from the top edge, and each label's baseline is one font height
        // below that.
        g.strokeLine(tick, 0, tick, 5);
        g.drawString(text, x, 5 + tickFont.getHeight());
        lastRight = x + width;
      }

    }

    String title = axis.getTitle();
    if (title != null && title.length() != 0)
    {
      g.setFont(titleFont);
      // The title baseline is one title-font line below the tick labels, centred along the axis
      // length.
      g.drawString(title, (axis.getLength() - titleFont.width(title)) / 2, 5 + tickFont.getHeight() + 4 + titleFont.getHeight());
    }
    String unit = axis.getUnitLabel();
    if (unit != null && unit.length() != 0)
    {
      g.setFont(unitFont);
      // The unit shares the title's band but is right-aligned 4 pixels from the end.
      g.drawString(unit, axis.getLength() - unitFont.width(unit) - 4, 5 + tickFont.getHeight() + 4 + unitFont.getHeight());
    }

  }

  public void paintLeft(Graphics g, BAxis axis)
  {
    double w = axis.getWidth();
    double h = axis.getHeight();
    Object[] ticks = axis.getTickValues();
    int ticksLength = (ticks == null) ? 0 : ticks.length;
    g.setBrush(BColor.black);
    g.setFont(tickFont);
    // Text y grows downward, so lastTop starts at the bottom, meaning no label has been drawn yet.
    double lastTop = h;
    double maxTextWidth = 0.0;
    for (int i = 0; i < ticksLength; i++)
    {
      double y = axis.toDisplaySpace(ticks[i]);
      String text = axis.valueToString(ticks[i]);
      // This baseline puts half the font ascent below the tick, which centres the text vertically
      // on it.
      double textHeight = y + ((double)tickFont.getAscent()) / 2 - 1;
      double textWidth = tickFont.width(text);
      // Ticks that map outside 0..h are skipped and are not counted in maxTextWidth.
      if (y < 0 || y > h) // skip if offscreen
        continue;
      maxTextWidth = Math.max(textWidth, maxTextWidth);
      // The first tick, the last tick and the first visible tick always get labels; any other tick
      // gets one only if its baseline clears the previous label's top by 5 pixels, and otherwise
      // it gets a 2-pixel minor mark.
      if ((i == 0) || (i == ticksLength - 1) || (lastTop == h) || (textHeight < lastTop - 5))
      {
        g.strokeLine(w - 5, y, w, y);
        // Labels are right-aligned 7 pixels from the plot edge, leaving a 2-pixel gap after the
        // 5-pixel tick.
        g.drawString(text, w - 7 - textWidth, textHeight);
        // lastTop becomes the top of the text just drawn.
        lastTop = textHeight - tickFont.getAscent();
      }
      else
      {
        g.strokeLine(w - 2, y, w, y);
      }
    }

    String label =getAxisLabel(axis);
    if (label.length() == 0)
      label = SPACER;

    // The label and swatches are drawn only when the graphics environment reports rotation
    // support.
    if (GxEnv.get().isRotationSupported())
    {
      // push and the pop in finally restore the font and brush changed below.
      g.push();
      try
      {
        g.setFont(titleFont);
        double labelWidth = titleFont.width(label);
        double x = 3;
        // The label's y position is half the height minus the widest tick text.
        double y = h / 2 - maxTextWidth;
        g.drawString(label, x, y);

        if (axis.getShowSwatches())
        {
          Series[] series = axis.getSeries();
          // The swatch column is centred under the label's midpoint and clamped so it never starts
          // left of 0.
          x = Math.max(0, x + labelWidth / 2 - (SWATCH_WIDTH / 2));

          for (int i = 0; i < series.length; i++)
          {
            // Swatches stack downward with 3-pixel gaps; for example, series 2 starts at y + 5 +
            // 24 + 6.
            double swatchY = y + 5;
            if (i > 0)
              swatchY += (i * SWATCH_HEIGHT) + (i * 3);
            g.setBrush(series[i].getBrush());
            g.fillRect(x, swatchY, SWATCH_WIDTH, SWATCH_HEIGHT);
          }

        }
      }
      finally
      {
        g.pop();
      }
    }

  }

  public void paintRight(Graphics g, BAxis axis)
  {
    double w = axis.getWidth();
    double h = axis.getHeight();
    Object[] ticks = axis.getTickValues();
    int ticksLength = (ticks == null) ? 0 : ticks.length;
    g.setBrush(BColor.black);
    g.setFont(tickFont);
    double lastTop = h;
    double maxTextWidth = 0.0;
    for (int i = 0; i < ticksLength; i++)
    {
      double y = axis.toDisplaySpace(ticks[i]);
      String text = axis.valueToString(ticks[i]);
      maxTextWidth = Math.max( tickFont.width(text), maxTextWidth );
      double textHeight = y + ((double)tickFont.getAscent()) / 2 - 1;
      if (y < 0 || y > h) // skip if offscreen
        continue;

      if ((i == 0) || (i == ticksLength - 1) || (lastTop == h) || (textHeight < lastTop - 5))
      {
        // This mirrors paintLeft: ticks run 5 pixels right from the plot edge and text starts at x
        // = 8.
        g.strokeLine(0, y, 5, y);
        g.drawString(text, 8, textHeight);
        lastTop = textHeight - tickFont.getAscent();
      }
      else
      {
        g.strokeLine(0, y, 2, y);
      }
    }

    String label = getAxisLabel(axis);
    if (label.length() == 0)
      label = SPACER;

    if (GxEnv.get().isRotationSupported())
    {
      g.push();
      try
      {
        g.setFont(titleFont);
        double labelWidth = titleFont.width(label);
        // The label is right-aligned, 7 pixels in from the outer edge.
        double x = w - labelWidth - 7;
        double y = h / 2 - maxTextWidth;
        g.drawString(label, x, y);

        if (axis.getShowSwatches())
        {
          Series[] series = axis.getSeries();
          x = Math.max(0, x + labelWidth / 2 - (SWATCH_WIDTH / 2));

          for (int i = 0; i < series.length; i++)
          {
            double swatchY = y + 5;
            if (i > 0)
              swatchY += (i * SWATCH_HEIGHT) + (i * 3);
            g.setBrush(series[i].getBrush());
            g.fillRect(x, swatchY, SWATCH_WIDTH, SWATCH_HEIGHT);
          }

        }
      }
      finally
      {
        g.pop();
      }
    }

  }

////////////////////////////////////////////////////////////////
// Formatting
////////////////////////////////////////////////////////////////

  /**
   * Format the title and unit label to create a
   * complete label.  For example, if the title
   * is Temperature and the units are F, we would
   * produced a formatted label such as:  Temperature (F).
   *
   * @param axis the <code>Axis</code> for which we want to build the label.
   *
   * @return a formatted String composed of the title and units.
   */
  private final String getAxisLabel(BAxis axis)
  {
    // With only a unit of F, the label " (F)" is trimmed to "(F)"; with neither title nor unit,
    // the result is empty and the callers substitute the spacer.
    String title = axis.getTitle();
    String unit = axis.getUnitLabel();
    String label = "";
    if (title != null && title.length() > 0)
      label += title;
    if (unit != null && unit.length() > 0)
      label += " (" + unit + ')';
    return label.trim();
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  protected static final double SWATCH_WIDTH = 12;
  protected static final double SWATCH_HEIGHT = 12;
  
  /**
   * Six spaces, used to reserve label width when an axis has no label.
   */
  private static final String SPACER = "      ";

  /**
   * A single lexicon shared by all instances supplies the font specifications.
   */
  private static Lexicon lex = Lexicon.make("chart");
  private BFont tickFont;
  private BFont unitFont;
  private BFont titleFont;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public DefaultAxisRenderer()
  {
    // The fonts must exist before any paint or width call, since every method dereferences them.
    initFonts();
  }

////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////

  private final void initFonts()
  {
    tickFont = BFont.make(lex.getText("chart.axis.tick.font"));
    // Unit text shares the tick font.
    unitFont = tickFont;
    titleFont = BFont.make(lex.getText("chart.axis.title.font"));
  }
}
