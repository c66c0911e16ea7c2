package javax.baja.history;

import javax.baja.gx.BColor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryPointList is a list of points to chart live: its children are the
 * BHistoryPointListItems, its properties set up the chart they are drawn in.
 */
public class BHistoryPointList
  extends BComponent
{
  /** Most samples the chart keeps for each point. */
  public static final Property maxSamples = newProperty(0, 5000, null);
  /**
   * The chart keeps at most this many samples for each point; the default is 5000.
   */
  public int getMaxSamples() { return getInt(maxSamples); }
  public void setMaxSamples(int v) { setInt(maxSamples, v, null); }

  /** Most samples the chart shows for each point. */
  public static final Property maxVisible = newProperty(0, 5000, null);
  /**
   * The chart shows at most this many samples for each point; the default also allows 5000.
   */
  public int getMaxVisible() { return getInt(maxVisible); }
  public void setMaxVisible(int v) { setInt(maxVisible, v, null); }

  /** The span of time the chart shows. */
  public static final Property timeWindow = newProperty(0, BRelTime.makeMinutes(10), null);
  /**
   * The default window is 10 minutes.
   */
  public BRelTime getTimeWindow() { return (BRelTime)get(timeWindow); }
  public void setTimeWindow(BRelTime v) { set(timeWindow, v, null); }

  /** The chart's background, BColor.NULL for the theme's. */
  public static final Property background = newProperty(0, BColor.NULL, null);
  /**
   * BColor.NULL means no colour of its own, so the theme's background is used.
   */
  public BColor getBackground() { return (BColor)get(background); }
  public void setBackground(BColor v) { set(background, v, null); }

  /**
   * Horizontal and vertical grid lines are switched separately, and both are on by default.
   */
  public static final Property showHorizontalGridLines = newProperty(0, true, null);
  public boolean getShowHorizontalGridLines() { return getBoolean(showHorizontalGridLines); }
  public void setShowHorizontalGridLines(boolean v) { setBoolean(showHorizontalGridLines, v, null); }

  public static final Property showVerticalGridLines = newProperty(0, true, null);
  public boolean getShowVerticalGridLines() { return getBoolean(showVerticalGridLines); }
  public void setShowVerticalGridLines(boolean v) { setBoolean(showVerticalGridLines, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryPointList.class);
}
