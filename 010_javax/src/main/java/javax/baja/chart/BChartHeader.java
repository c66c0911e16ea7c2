package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BChartHeader is a BWidget displayed at the top of a
 * {@link BChartPane}.  It supports a title string
 * and a sub title string.
 *
 * @see BChartPane
 */
public class BChartHeader
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Property: title
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code title} property.
 * @see javax.baja.chart.BChartHeader#getTitle
 * @see javax.baja.chart.BChartHeader#setTitle
 */
public static final Property title = newProperty(0, "", null);

/**
 * Get the {@code title} property.
 * @see javax.baja.chart.BChartHeader#title
 */
public String getTitle() { return getString(title); }

/**
 * Set the {@code title} property.
 * @see javax.baja.chart.BChartHeader#title
 */
public void setTitle(String v) { setString(title, v, null); }

////////////////////////////////////////////////////////////////
// Property: titleFont
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code titleFont} property.
 * @see javax.baja.chart.BChartHeader#getTitleFont
 * @see javax.baja.chart.BChartHeader#setTitleFont
 */
public static final Property titleFont = newProperty(0, BFont.NULL, null);

/**
 * Get the {@code titleFont} property.
 * @see javax.baja.chart.BChartHeader#titleFont
 */
public BFont getTitleFont() { return (BFont)get(titleFont); }

/**
 * Set the {@code titleFont} property.
 * @see javax.baja.chart.BChartHeader#titleFont
 */
public void setTitleFont(BFont v) { set(titleFont, v, null); }

////////////////////////////////////////////////////////////////
// Property: subtitle
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code subtitle} property.
 * @see javax.baja.chart.BChartHeader#getSubtitle
 * @see javax.baja.chart.BChartHeader#setSubtitle
 */
public static final Property subtitle = newProperty(0, "", null);

/**
 * Get the {@code subtitle} property.
 * @see javax.baja.chart.BChartHeader#subtitle
 */
public String getSubtitle() { return getString(subtitle); }

/**
 * Set the {@code subtitle} property.
 * @see javax.baja.chart.BChartHeader#subtitle
 */
public void setSubtitle(String v) { setString(subtitle, v, null); }

////////////////////////////////////////////////////////////////
// Property: subtitleFont
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code subtitleFont} property.
 * @see javax.baja.chart.BChartHeader#getSubtitleFont
 * @see javax.baja.chart.BChartHeader#setSubtitleFont
 */
public static final Property subtitleFont = newProperty(0, BFont.NULL, null);

/**
 * Get the {@code subtitleFont} property.
 * @see javax.baja.chart.BChartHeader#subtitleFont
 */
public BFont getSubtitleFont() { return (BFont)get(subtitleFont); }

/**
 * Set the {@code subtitleFont} property.
 * @see javax.baja.chart.BChartHeader#subtitleFont
 */
public void setSubtitleFont(BFont v) { set(subtitleFont, v, null); }

////////////////////////////////////////////////////////////////
// Property: brush
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code brush} property.
 * @see javax.baja.chart.BChartHeader#getBrush
 * @see javax.baja.chart.BChartHeader#setBrush
 */
public static final Property brush = newProperty(0, BColor.black.toBrush(), null);

/**
 * Get the {@code brush} property.
 * @see javax.baja.chart.BChartHeader#brush
 */
public BBrush getBrush() { return (BBrush)get(brush); }

/**
 * Set the {@code brush} property.
 * @see javax.baja.chart.BChartHeader#brush
 */
public void setBrush(BBrush v) { set(brush, v, null); }

public BChartHeader()
{
}

/**
 * Convenience contructor for creating a header with both a title
 * and subtitle string.
 */
public BChartHeader(String title, String subtitle)
{
  setTitle(title);
  setSubtitle(subtitle);
}

  /**
  * @return <code>BType</code> for this object.
  */
  public Type getType() { return TYPE; }
  /**
  * <code>Type</code> for BChartHeader.
  */
  public static final Type TYPE = Sys.loadType(BChartHeader.class);

//////////////////////////////////////////////////////////////////////
// computePreferredSize
//////////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    double w=0, h=0;

    String t = getTitle();

    // An empty title takes no space. Example: a 100 wide title gives width 108 and height font
    // height plus 4.
    if (t.length() != 0)
    {
      BFont f = getTitleFont();

      if (f.isNull())
        f = defTitleFont;

      w = f.width(t)+MARGIN*2;
      h = f.getHeight()+TOP;
    }

    t = getSubtitle();

    if (t.length() != 0)
    {
      BFont f = getSubtitleFont();

      if (f.isNull())
        f = defSubtitleFont;

      w = Math.max(w, f.width(t)+MARGIN*2);
      h += f.getHeight()+TOP;
    }

    // Adds the bottom margin after any text; with neither string set the header still keeps a
    // height of 10.
    if (h != 0)
      h += BOTTOM;
    else
      h += 10;

    setPreferredSize(w, h);
  }

//////////////////////////////////////////////////////////////////////
// paint
//////////////////////////////////////////////////////////////////////

  public boolean receiveInputEvents()
  {
    // The header never takes input events.
    return false;
  }

  public void paint(Graphics g)
  {
    double h, w;
    double x, y;
    String t;
    BFont f;

    w = getWidth();
    h = getHeight();
    g.setBrush(getBrush());

    y = 0;

    t = getTitle();

    if (t.length() != 0)
    {
      f = getTitleFont();

      // A NULL font property falls back to the lexicon default.
      if (f.isNull())
        f = defTitleFont;

      h = f.getHeight();
      // Centers horizontally; a string wider than the widget gets a negative x and is clipped on
      // both sides.
      x = (w - f.width(t)) / 2;

      g.setFont(f);
      // drawString takes a baseline, so the text is drawn one full font height down from the
      // current top.
      g.drawString(t, x, y+h);

      y += h+TOP;
    }

    t = getSubtitle();

    if (t.length() != 0)
    {
      f = getSubtitleFont();

      if (f.isNull())
        f = defSubtitleFont;

      h = f.getHeight();
      x = (w - f.width(t)) / 2;

      g.setFont(f);
      g.drawString(t, x, y+h);

      y += h+BOTTOM;
    }
  }

  private static Lexicon lex;
  private static BFont defTitleFont;
  private static BFont defSubtitleFont;

  private static final int MARGIN = 4;
  private static final int TOP = 4;
  private static final int BOTTOM = 4;

  /**
   * Default fonts are read once from the chart lexicon when the class loads.
   */
  static
  {
    lex = Lexicon.make("chart");
    defTitleFont = BFont.make(lex.getText("chart.header.title.font"));
    defSubtitleFont = BFont.make(lex.getText("chart.header.subtitle.font"));
  }

}
