package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BChartLegend is the base class for all the
 * chart legend classes.  A legend is used
 * to represent information about different elements
 * within a {@link ChartModel}.
 *
 */
public abstract class BChartLegend extends BWidget
{

////////////////////////////////////////////////////////////////
// Property: background
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code background} property.
 * @see javax.baja.chart.BChartLegend#getBackground
 * @see javax.baja.chart.BChartLegend#setBackground
 */
public static final Property background = newProperty(0, BColor.white.toBrush(), null);

/**
 * Get the {@code background} property.
 * @see javax.baja.chart.BChartLegend#background
 */
public BBrush getBackground() { return (BBrush)get(background); }

/**
 * Set the {@code background} property.
 * @see javax.baja.chart.BChartLegend#background
 */
public void setBackground(BBrush v) { set(background, v, null); }

////////////////////////////////////////////////////////////////
// Property: fill
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code fill} property.
 * @see javax.baja.chart.BChartLegend#getFill
 * @see javax.baja.chart.BChartLegend#setFill
 */
public static final Property fill = newProperty(0, BBrush.NULL, null);

/**
 * Get the {@code fill} property.
 * @see javax.baja.chart.BChartLegend#fill
 */
public BBrush getFill() { return (BBrush)get(fill); }

/**
 * Set the {@code fill} property.
 * @see javax.baja.chart.BChartLegend#fill
 */
public void setFill(BBrush v) { set(fill, v, null); }

////////////////////////////////////////////////////////////////
// Property: font
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code font} property.
 * @see javax.baja.chart.BChartLegend#getFont
 * @see javax.baja.chart.BChartLegend#setFont
 */
public static final Property font = newProperty(0, BFont.NULL, null);

/**
 * Get the {@code font} property.
 * @see javax.baja.chart.BChartLegend#font
 */
public BFont getFont() { return (BFont)get(font); }

/**
 * Set the {@code font} property.
 * @see javax.baja.chart.BChartLegend#font
 */
public void setFont(BFont v) { set(font, v, null); }

public BChartLegend()
{
}

  /**
  * @return <code>BType</code> for this object.
  */
  public Type getType() { return TYPE; }
  /**
  * <code>Type</code> for BChartLegend.
  */
  public static final Type TYPE = Sys.loadType(BChartLegend.class);

  public BChartPane getPane()
  {
    BComplex c = getParent();

    // Unlike the canvas, walks up all ancestors, so a legend nested inside other widgets still
    // finds its pane; returns null when none exists.
    while (c != null && !(c instanceof BChartPane))
      c = c.getParent();

    return (BChartPane)c;
  }

  /**
   * The given width is ignored; the size is recomputed on every call so it follows current
   * properties.
   */
  public double getPreferredHeight(double width)
  {
    computePreferredSize();
    return getPreferredHeight();
  }

  /**
   * The given height is ignored, and the preferred size is recomputed on each call.
   */
  public double getPreferredWidth(double height)
  {
    computePreferredSize();
    return getPreferredWidth();
  }

}
