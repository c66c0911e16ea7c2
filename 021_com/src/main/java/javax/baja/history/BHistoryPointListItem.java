package javax.baja.history;

import javax.baja.chart.binding.BAxisBound;
import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryPointListItem is one point of a BHistoryPointList: the history extension whose
 * history and live value are charted, and how its line is drawn.
 */
public class BHistoryPointListItem
  extends BComponent
{
  /** The ord of the point's history extension. */
  public static final Property historyExtension = newProperty(0, BOrd.NULL, null);
  /**
   * BOrd.NULL, the default, names no history extension, so the item has nothing to chart.
   */
  public BOrd getHistoryExtension() { return (BOrd)get(historyExtension); }
  public void setHistoryExtension(BOrd v) { set(historyExtension, v, null); }

  /** Whether the line is shown when the chart opens. */
  public static final Property displayOnStartup = newProperty(0, true, null);
  /**
   * When false, the line starts hidden until it is turned on in the chart.
   */
  public boolean getDisplayOnStartup() { return getBoolean(displayOnStartup); }
  public void setDisplayOnStartup(boolean v) { setBoolean(displayOnStartup, v, null); }

  /** How far back from now the charted history starts (0: the chart's time window). */
  public static final Property startTime = newProperty(0, BRelTime.DEFAULT, null);
  /**
   * The default relative time is the zero case, which falls back to the list's timeWindow.
   */
  public BRelTime getStartTime() { return (BRelTime)get(startTime); }
  public void setStartTime(BRelTime v) { set(startTime, v, null); }

  public static final Property sampleRate = newProperty(0, BSampleRate.DEFAULT, null);
  /**
   * This defaults to BSampleRate.DEFAULT.
   */
  public BSampleRate getSampleRate() { return (BSampleRate)get(sampleRate); }
  public void setSampleRate(BSampleRate v) { set(sampleRate, v, null); }

  /**
   * The line is blue unless set otherwise. The pen gives the line's stroke.
   */
  public static final Property lineColor = newProperty(0, BColor.blue, null);
  public BColor getLineColor() { return (BColor)get(lineColor); }
  public void setLineColor(BColor v) { set(lineColor, v, null); }

  public static final Property pen = newProperty(0, BPen.DEFAULT, null);
  public BPen getPen() { return (BPen)get(pen); }
  public void setPen(BPen v) { set(pen, v, null); }

  /** The lower bound of the value axis. */
  public static final Property minValueRange = newProperty(0, BAxisBound.DEFAULT, null);
  /**
   * Both axis bounds default to BAxisBound.DEFAULT and are set separately for each item.
   */
  public BAxisBound getMinValueRange() { return (BAxisBound)get(minValueRange); }
  public void setMinValueRange(BAxisBound v) { set(minValueRange, v, null); }

  /** The upper bound of the value axis. */
  public static final Property maxValueRange = newProperty(0, BAxisBound.DEFAULT, null);
  public BAxisBound getMaxValueRange() { return (BAxisBound)get(maxValueRange); }
  public void setMaxValueRange(BAxisBound v) { set(maxValueRange, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryPointListItem.class);
}
