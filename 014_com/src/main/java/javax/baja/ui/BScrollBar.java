package javax.baja.ui;

import com.tridium.ui.theme.ScrollBarTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BScrollEvent;

/**
 * A scroll bar: a thumb of size extent moving over the range
 * min..max, with arrow buttons at both ends.  Each move of the
 * position fires positionChanged.
 */
public class BScrollBar
  extends BWidget
{

  public static final Property orientation = newProperty(0, BOrientation.vertical, null);
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }
  public void setOrientation(BOrientation v) { set(orientation, v, null); }

  public static final Property min = newProperty(0, 0, null);
  public int getMin() { return getInt(min); }
  public void setMin(int v) { setInt(min, v, null); }

  public static final Property max = newProperty(0, 100, null);
  public int getMax() { return getInt(max); }
  public void setMax(int v) { setInt(max, v, null); }

  public static final Property extent = newProperty(0, 10, null);
  public int getExtent() { return getInt(extent); }
  public void setExtent(int v) { setInt(extent, v, null); }

  public static final Property position = newProperty(0, 0, null);
  public int getPosition() { return getInt(position); }

  public static final Property unitIncrement = newProperty(0, 1, null);
  public int getUnitIncrement() { return getInt(unitIncrement); }
  public void setUnitIncrement(int v) { setInt(unitIncrement, v, null); }

  public static final Property blockIncrement = newProperty(0, 10, null);
  public int getBlockIncrement() { return getInt(blockIncrement); }
  public void setBlockIncrement(int v) { setInt(blockIncrement, v, null); }

  public static final Property snapToUnitIncrement = newProperty(0, false, null);
  public boolean getSnapToUnitIncrement() { return getBoolean(snapToUnitIncrement); }
  public void setSnapToUnitIncrement(boolean v) { setBoolean(snapToUnitIncrement, v, null); }

  public static final Topic positionChanged = newTopic(0, null);
  public void firePositionChanged(BScrollEvent e) { fire(positionChanged, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollBar.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BScrollBar() {}

  public BScrollBar(BOrientation orientation)
  {
    setOrientation(orientation);
  }

  public BScrollBar(BOrientation orientation, int unitIncrement, int blockIncrement, boolean snap)
  {
    setOrientation(orientation);
    setUnitIncrement(unitIncrement);
    setBlockIncrement(blockIncrement);
    setSnapToUnitIncrement(snap);
  }

////////////////////////////////////////////////////////////////
// Position
////////////////////////////////////////////////////////////////

  /**
   * Move the thumb, kept within min..max-extent; fires
   * positionChanged when it moves.
   */
  public void setPosition(int pos)
  {
    // Highest position keeps the thumb inside the range. For example, min 0, max 100 and extent 10
    // give 90. An extent larger than the range gives min.
    int hi = Math.max(getMin(), getMax() - getExtent());
    if (pos > hi) pos = hi;
    if (pos < getMin()) pos = getMin();
    // Snapping rounds down to a multiple of the unit, except at the top, so the thumb can still
    // reach the end. For example, with a unit of 5, 23 becomes 20, but 90 stays 90.
    if (getSnapToUnitIncrement() && getUnitIncrement() > 0 && pos != hi)
      pos = pos - (pos % getUnitIncrement());
    // An unchanged position fires nothing, so increments pressed at either end stay silent.
    if (pos == getPosition()) return;
    setInt(position, pos, null);
    firePositionChanged(new BScrollEvent(BScrollEvent.SCROLLED, this, pos));
    repaint();
  }

  public void resetPosition() { setPosition(getMin()); }

  /**
   * Move the thumb to pos (kept within range) and fire a scroll
   * event of the given id if it moved.
   */
  public void resetPosition(int pos, int eventId)
  {
    // Same clamp as setPosition but with no snapping. The caller chooses the event id.
    int hi = Math.max(getMin(), getMax() - getExtent());
    if (pos > hi) pos = hi;
    if (pos < getMin()) pos = getMin();
    if (pos == getPosition()) return;
    setInt(position, pos, null);
    firePositionChanged(new BScrollEvent(eventId, this, pos));
    repaint();
  }

  /**
   * Increments go through setPosition, so clamping and snapping apply to them.
   */
  public void incrementByUnit() { setPosition(getPosition() + getUnitIncrement()); }
  public void decrementByUnit() { setPosition(getPosition() - getUnitIncrement()); }
  public void incrementByBlock() { setPosition(getPosition() + getBlockIncrement()); }
  public void decrementByBlock() { setPosition(getPosition() - getBlockIncrement()); }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  ScrollBarTheme theme() { return Theme.scrollBar(); }

  boolean isVertical() { return getOrientation() == BOrientation.vertical; }

  public void computePreferredSize()
  {
    double fw = theme().getFixedWidth();
    // Fixed width across, and three times that along: two buttons and a minimal track.
    if (isVertical()) setPreferredSize(fw, fw*3);
    else setPreferredSize(fw*3, fw);
  }

  /** length of the track between the two buttons */
  private double trackLength()
  {
    double fw = theme().getFixedWidth();
    // The track never goes negative when the bar is shorter than its two buttons.
    return Math.max(0, (isVertical() ? getHeight() : getWidth()) - 2*fw);
  }

  private RectGeom thumb()
  {
    double fw = theme().getFixedWidth();
    double track = trackLength();
    // The range is at least 1, so max == min divides by 1 rather than 0.
    double range = Math.max(1, getMax() - getMin());
    // Thumb length is in proportion to extent over range, at least half a button and at most the
    // whole track. For example, track 200, extent 10 and range 100 give 20.
    double len = Math.max(fw/2, Math.min(track, track * getExtent() / range));
    // The offset maps min..max-extent onto the free track. For example, position 45 gives
    // (200-20)*45/90 = 90. The divisor is at least 1.
    double off = (track - len) * (getPosition() - getMin()) / Math.max(1, range - getExtent());
    if (isVertical()) return new RectGeom(0, fw + off, getWidth(), len);
    return new RectGeom(fw + off, 0, len, getHeight());
  }

  public void paint(Graphics g)
  {
    ScrollBarTheme t = theme();
    double fw = t.getFixedWidth();
    double w = getWidth(), h = getHeight();
    if (isVertical())
    {
      t.paintTrack(g, this, new RectGeom(0, fw, w, h - 2*fw));
      t.paintButton(g, this, new RectGeom(0, 0, w, fw), 0, pressed == DEC);
      t.paintButton(g, this, new RectGeom(0, h - fw, w, fw), 1, pressed == INC);
    }
    else
    {
      t.paintTrack(g, this, new RectGeom(fw, 0, w - 2*fw, h));
      t.paintButton(g, this, new RectGeom(0, 0, fw, h), 2, pressed == DEC);
      t.paintButton(g, this, new RectGeom(w - fw, 0, fw, h), 3, pressed == INC);
    }
    // The thumb is drawn only when the extent is smaller than the range, that is, when there is
    // something to scroll.
    if (getExtent() < getMax() - getMin()) t.paintThumb(g, this, thumb());
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
  }

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e)
  {
    if (!isEnabled()) return;
    double fw = theme().getFixedWidth();
    double v = isVertical() ? e.getY() : e.getX();
    double len = isVertical() ? getHeight() : getWidth();
    RectGeom th = thumb();
    double thStart = isVertical() ? th.y : th.x;
    double thLen = isVertical() ? th.height : th.width;
    // Buttons are tested first. Then a press before or after the thumb pages by a block, and a
    // press on the thumb starts a drag.
    if (v < fw) { pressed = DEC; decrementByUnit(); }
    else if (v > len - fw) { pressed = INC; incrementByUnit(); }
    else if (v < thStart) decrementByBlock();
    else if (v > thStart + thLen) incrementByBlock();
    else { pressed = THUMB; dragFrom = v; dragPos = getPosition(); }
    repaint();
  }

  public void mouseDragged(BMouseEvent e)
  {
    // Only a press that began on the thumb drags.
    if (pressed != THUMB) return;
    double v = isVertical() ? e.getY() : e.getX();
    RectGeom th = thumb();
    double thLen = isVertical() ? th.height : th.width;
    double free = trackLength() - thLen;
    // With no free track left, the thumb cannot move.
    if (free <= 0) return;
    double range = getMax() - getMin() - getExtent();
    // Pixels moved are scaled to values. For example, range 90 over 180 free pixels makes a
    // 20-pixel drag add 10.
    setPosition(dragPos + (int)Math.round((v - dragFrom) * range / free));
  }

  public void mouseReleased(BMouseEvent e)
  {
    // A release anywhere ends the press, including one outside the bar.
    pressed = NONE;
    repaint();
  }

  static final int NONE = 0, DEC = 1, INC = 2, THUMB = 3;
  private int pressed = NONE;
  private double dragFrom;
  private int dragPos;
}
