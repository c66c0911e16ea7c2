package javax.baja.ui;

import com.tridium.ui.theme.SliderTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BSliderEvent;

/**
 * A slider: a thumb dragged along a track to pick a value between
 * min and max.  Each change of the value fires valueChanged.
 */
public class BSlider
  extends BWidget
{

  public static final Property orientation = newProperty(0, BOrientation.horizontal, null);
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }
  public void setOrientation(BOrientation v) { set(orientation, v, null); }

  public static final Property min = newProperty(0, 0d, null);
  public double getMin() { return getDouble(min); }
  public void setMin(double v) { setDouble(min, v, null); }

  public static final Property max = newProperty(0, 100d, null);
  public double getMax() { return getDouble(max); }
  public void setMax(double v) { setDouble(max, v, null); }

  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }

  public static final Property trackBrush = newProperty(0, BBrush.NULL, null);
  public BBrush getTrackBrush() { return (BBrush)get(trackBrush); }
  public void setTrackBrush(BBrush v) { set(trackBrush, v, null); }

  public static final Property thumbBrush = newProperty(0, BBrush.NULL, null);
  public BBrush getThumbBrush() { return (BBrush)get(thumbBrush); }
  public void setThumbBrush(BBrush v) { set(thumbBrush, v, null); }

  public static final Topic valueChanged = newTopic(0, null);
  public void fireValueChanged(BSliderEvent e) { fire(valueChanged, e, null); }

  /**
   * Fired when the user has set a new value (a web page sets it on release of the thumb).
   */
  public static final Topic actionPerformed = newTopic(0, null);
  public void fireActionPerformed(BSliderEvent e) { fire(actionPerformed, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlider.class);

  public BSlider() {}

  public BSlider(BOrientation orientation, double min, double max, double value)
  {
    setOrientation(orientation);
    setMin(min);
    setMax(max);
    // Set last: setValue clamps against min and max, so they must already hold their new values.
    setValue(value);
  }

  /**
   * Set the value, kept within min..max; fires valueChanged if it changed.
   */
  public void setValue(double v)
  {
    // Clamp into min..max. With min 0 and max 100, 150 becomes 100 and -5 becomes 0. If min is
    // above max, the result is always min.
    v = Math.max(getMin(), Math.min(getMax(), v));
    // An unchanged value returns here, so repeated drag positions fire no valueChanged and cause
    // no repaint.
    if (v == getValue()) return;
    setDouble(value, v, null);
    fireValueChanged(new BSliderEvent(BSliderEvent.VALUE_CHANGED, this, v));
    repaint();
  }

  SliderTheme theme() { return Theme.slider(); }

  boolean isVertical() { return getOrientation() == BOrientation.vertical; }

  public void computePreferredSize()
  {
    double fw = theme().getFixedWidth(this);
    if (isVertical()) setPreferredSize(fw, 100);
    else setPreferredSize(100, fw);
  }

  private double length() { return isVertical() ? getHeight() : getWidth(); }

  private RectGeom thumb()
  {
    double tw = theme().getThumbWidth(this);
    double range = getMax() - getMin();
    // An empty or inverted range puts the thumb at the start instead of dividing by zero.
    double frac = range <= 0 ? 0 : (getValue() - getMin()) / range;
    // The thumb travels over the track length less its own width. A 200 long track, a 20 wide
    // thumb and value 25 of 0..100 give an offset of 180 * 0.25 = 45.
    double off = (length() - tw) * frac;
    // Vertically the offset is measured up from the bottom, so min sits at the bottom.
    if (isVertical()) return new RectGeom(0, getHeight() - tw - off, getWidth(), tw);
    return new RectGeom(off, 0, tw, getHeight());
  }

  public void paint(Graphics g)
  {
    theme().paintTrack(g, this, new RectGeom(0, 0, getWidth(), getHeight()));
    theme().paintThumb(g, this, thumb());
  }

  private void moveTo(BMouseEvent e)
  {
    double tw = theme().getThumbWidth(this);
    double free = length() - tw;
    // A track no longer than the thumb leaves no travel; the event is ignored rather than dividing
    // by zero.
    if (free <= 0) return;
    // The pointer is taken as the thumb's center, measured up from the bottom when vertical. The
    // fraction is then clamped to 0..1 before it is scaled to the range.
    double pos = isVertical() ? (getHeight() - e.getY() - tw/2) : (e.getX() - tw/2);
    setValue(getMin() + (getMax() - getMin()) * Math.max(0, Math.min(1, pos / free)));
  }

  public void mousePressed(BMouseEvent e) { if (isEnabled()) moveTo(e); }

  public void mouseDragged(BMouseEvent e) { if (isEnabled()) moveTo(e); }

  public void mouseReleased(BMouseEvent e)
  {
    if (!isEnabled()) return;
    moveTo(e);
    // Fires on every release, even when the value did not change.
    fireActionPerformed(new BSliderEvent(BSliderEvent.VALUE_CHANGED, this, getValue()));
  }
}
