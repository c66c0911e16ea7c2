/*
 * Places two child widgets side by side or stacked, with a divider between them whose position is
 * stored as a percentage of the space left after the divider width. Layout turns that percentage
 * into divRect and child bounds, and sets visibleDivider. Paint and the mouse handlers then read
 * that shared state. A drag moves divRect and converts the pixel offset back into a percentage. It
 * then either relays out at once or repaints a shaded overlay until release, which fires
 * dividerMoved.
 */
package javax.baja.ui.pane;

import com.tridium.ui.theme.SplitPaneTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * A split pane is a container that partitions
 * its clients into left, right and top, bottom
 * sections, separated by a divider that the user
 * may be allowed to move.
 */
public class BSplitPane extends BPane
{
  /**
   * Each constructor calls init first, so the shadow brush and drag state exist before any
   * property is set.
   */
  public BSplitPane(BOrientation orientation, double dividerPos) { init(); setOrientation(orientation); setDividerPosition(dividerPos); }
  public BSplitPane(BWidget widget1, BWidget widget2) { init(); setWidget1(widget1); setWidget2(widget2); }
  public BSplitPane() { init(); }

  ////////////////////////////////////////////////////////////////
  // Runtime support
  ////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    BWidget widget1 = getWidget1();
    BWidget widget2 = getWidget2();

    double prefW = 0;
    double prefH = 0;
    // The divider width is counted only when both children are visible, since layout hides the
    // divider otherwise.
    int visibleCount = 0;

    if (widget1.isVisible()) visibleCount++;
    if (widget2.isVisible()) visibleCount++;

    if (widget1.isVisible()) widget1.computePreferredSize();
    if (widget2.isVisible()) widget2.computePreferredSize();

    if (getOrientation() == BOrientation.vertical)
    {
      prefW = 0;
      // Stacked: heights add up and width is the wider child, e.g. children 100x40 and 80x60 with
      // divider 6 give 100 wide by 106 high.
      prefH = (visibleCount == 2) ? getDividerWidth() : 0;
      if (widget1.isVisible())
      {
        prefH += widget1.getPreferredHeight();
        prefW = widget1.getPreferredWidth();
      }
      if (widget2.isVisible())
      {
        prefH += widget2.getPreferredHeight();
        prefW = Math.max(prefW, widget2.getPreferredWidth());
      }
    }
    else if (getOrientation() == BOrientation.horizontal)
    {
      prefH = 0;
      // Side by side: widths add up and height is the taller child.
      prefW = (visibleCount == 2) ? getDividerWidth() : 0;
      if (widget1.isVisible())
      {
        prefW += widget1.getPreferredWidth();
        prefH = widget1.getPreferredHeight();
      }
      if (widget2.isVisible())
      {
        prefW += widget2.getPreferredWidth();
        prefH = Math.max(prefH, widget2.getPreferredHeight());
      }
    }

    setPreferredSize(prefW, prefH);
  }


  public void doLayout(BWidget[] kids)
  {
    // Layout runs only once the pane has a nonzero width and height; until then divRect and
    // visibleDivider keep their earlier values.
    if (getWidth() != 0 && getHeight() != 0)
    {
      if (getOrientation() == BOrientation.horizontal) layoutHorizontal();
      else if (getOrientation() == BOrientation.vertical) layoutVertical();
    }
  }

  /**
   * Left empty, so a child asking for relayout causes no extra work in this pane.
   */
  public void childCalledRelayout(BWidget child)
  {
  }

  private final void layoutHorizontal()
  {
    double w = getWidth();
    double h = getHeight();

    BWidget widget1 = getWidget1();
    BWidget widget2 = getWidget2();

    // The divider spans the full height; its x is filled in below once the split is known.
    divRect = new RectGeom(0, 0, getDividerWidth(), h);
    visibleDivider = getDividerWidth() > 0;

    // If one child is hidden, the other takes the whole pane and the divider is marked hidden, so
    // painting, cursors and drags ignore it.
    if (!widget1.isVisible())
    {
      widget1.setBounds(0, 0, 0, 0);
      visibleDivider = false;
      if (widget2.isVisible()) widget2.setBounds(0, 0, (int)w, (int)h);
      return;
    }

    if (!widget2.isVisible())
    {
      widget2.setBounds(0, 0, 0, 0);
      visibleDivider = false;
      if (widget1.isVisible()) widget1.setBounds(0, 0, (int)w, (int)h);
      return;
    }

    double s = getDividerPosition();
    // In this orientation a position above 100 is treated as 50.
    if (s > 100) s = 50;

    // The percentage applies to the width minus the divider, e.g. width 206, divider 6, position
    // 25 gives x 50, widget1 width 50, widget2 starting at 56 with width 150.
    double div = (w - divRect.width) * ((s) / 100);
    divRect.x = div;

    // Bounds are truncated to whole pixels, so the children can be up to a pixel short of the
    // divider edges.
    widget1.setBounds(0, 0, (int)divRect.x, (int)h);

    double w2 = w - divRect.x - divRect.width;

    widget2.setBounds((int)(divRect.x + divRect.width), 0, (int)w2, (int)h);
  }

  private final void layoutVertical()
  {
    double w = getWidth();
    double h = getHeight();

    BWidget widget1 = getWidget1();
    BWidget widget2 = getWidget2();

    divRect = new RectGeom(0, 0, w, getDividerWidth());
    visibleDivider = getDividerWidth() > 0;

    if (!widget1.isVisible())
    {
      widget1.setBounds(0, 0, 0, 0);
      visibleDivider = false;
      if (widget2.isVisible()) widget2.setBounds(0, 0, (int)w, (int)h);
      return;
    }

    if (!widget2.isVisible())
    {
      widget2.setBounds(0, 0, 0, 0);
      visibleDivider = false;
      if (widget1.isVisible()) widget1.setBounds(0, 0, (int)w, (int)h);
      return;
    }

    double s = getDividerPosition();
    // Same rule vertically, e.g. height 106, divider 6, position 50 puts the divider at y 50 and
    // widget2 at y 56 with height 50.
    double div = (h - divRect.height) * ((s) / 100);
    divRect.y = div;

    widget1.setBounds(0, 0, (int)w, (int)divRect.y);

    double h2 = h - divRect.y - divRect.height;

    widget2.setBounds(0, (int)(divRect.y + divRect.height), (int)w, (int)h2);
  }

  private final boolean inDivider(double x, double y)
  {
    // A hidden divider never counts as hit, so no resize cursor or drag can start on it.
    if (!visibleDivider) return false;
    return divRect.contains(x, y);
  }

  public void paint(Graphics g)
  {
    SplitPaneTheme t = Theme.splitPane();

    double w = getWidth();
    double h = getHeight();

    BWidget widget1 = getWidget1();
    BWidget widget2 = getWidget2();

    // A null child gets its region, bounded by divRect, filled with the theme window background
    // before it is painted.
    if (widget1.isNull())
    {
      g.setBrush(t.getWindowBackground());
      if (getOrientation() == BOrientation.horizontal)
      {
        g.fillRect(0, 0, divRect.x, h);
      }
      else
      {
        g.fillRect(0, 0, w, divRect.y);
      }

      paintChild(g, widget1);
    }
    else
    {
      if (widget1.isVisible()) paintChild(g, widget1);
    }

    if (widget2.isNull())
    {
      g.setBrush(t.getWindowBackground());
      if (getOrientation() == BOrientation.horizontal)
      {
        g.fillRect(divRect.x + divRect.width, 0, w - divRect.x - divRect.width, h);
      }
      else
      {
        g.fillRect(0, divRect.y + divRect.height, w, h - divRect.y - divRect.height);
      }

      paintChild(g, widget2);
    }
    else
    {
      if (widget2.isVisible()) paintChild(g, widget2);
    }

    if (visibleDivider)
    {
      boolean overlay = false;
      // The overlay is drawn only during a drag without continuous layout, while the children
      // still sit at the old split.
      if (!getContinuousLayout() && inDrag) overlay = true;

      if (overlay)
      {
        // The divider is drawn at its position from when the drag began, and a translucent
        // rectangle marks where it is being dragged.
        t.paintDivider(g, this, origDivRect, overlay, getMoveableDivider());
        g.setBrush(shadowDivBrush);
        g.fill(divRect);
      }
      else
      {
        t.paintDivider(g, this, divRect, overlay, getMoveableDivider());
      }
    }
  }

  public BWidget childAt(Point p)
  {
    // During a drag no child is reported under the point, which keeps mouse events with the pane
    // until release.
    if (inDrag) return null;
    return super.childAt(p);
  }

  public String getStyleSelector() { return "pane split-pane"; }

  ////////////////////////////////////////////////////////////////
  // Mouse
  ////////////////////////////////////////////////////////////////

  public void mouseEntered(BMouseEvent event)
  {
    // check for divider
    MouseCursor curs = checkCursor(event.getX(), event.getY());
    if (curs != null) setMouseCursor(curs);
  }

  public void mouseExited(BMouseEvent event)
  {
    if (!inDrag) resetCursor();
  }

  public void mousePressed(BMouseEvent event)
  {
    if (!inDivider(event.getX(), event.getY())) return;
    if (!getMoveableDivider()) return;
    // The starting rectangle is kept so the overlay can show the old divider while the children
    // stay in place.
    if (!getContinuousLayout()) origDivRect = new RectGeom(divRect);

    // The offset of the grab point inside the divider keeps it from jumping, e.g. divider at x 50
    // pressed at x 53 gives offset 3.
    if (getOrientation() == BOrientation.horizontal)
      dragOffset = event.getX() - divRect.x;
    else
      dragOffset = event.getY() - divRect.y;
    inDrag = true;
  }

  public void mouseReleased(BMouseEvent event)
  {
    // Drag state is reset and dividerMoved fires on each release, including ones that did not
    // start on the divider.
    dragOffset = 0;
    inDrag = false;
    if (!getContinuousLayout())
    {
      origDivRect = null;
      // Without continuous layout, the children move to the new position only now.
      relayout();
    }
    fireDividerMoved(new BWidgetEvent(1, this));

    MouseCursor curs = checkCursor(event.getX(), event.getY());
    if (curs != null) setMouseCursor(curs);
  }

  public void mouseMoved(BMouseEvent event)
  {
    MouseCursor curs = checkCursor(event.getX(), event.getY());
    if (curs != null) setMouseCursor(curs);
  }

  public void mouseDragged(BMouseEvent event)
  {
    if (!inDrag) return;

    double max;

    if (getOrientation() == BOrientation.horizontal)
    {
      // The new edge is clamped between 0 and the size minus the divider width, e.g. width 206,
      // divider 6, offset 3, mouse at 300 gives 297, clamped to 200.
      max = Math.max(0, event.getX() - dragOffset);
      max = Math.min(max, getWidth() - divRect.width);
      divRect.x = max;
    }
    else
    {
      max = Math.max(0, event.getY() - dragOffset);
      max = Math.min(max, getHeight() - divRect.height);
      divRect.y = max;
    }
    // The pixel edge is stored as a percentage so later layouts reproduce it; the 200 above
    // becomes 100.
    setDividerPosition(fromAbsolute(max));

    // Continuous mode repositions the children on every move, while the other mode only repaints
    // the overlay.
    if (getContinuousLayout())
    {
      relayout();
    }
    else repaint();
  }

  /**
   * convert a pixel location back to a percentage position
   */
  private final double fromAbsolute(double val)
  {
    // This is the inverse of the layout formula, based on the pane size minus the divider width;
    // with no room left it returns 0 to avoid dividing by zero or a negative size.
    if (getOrientation() == BOrientation.horizontal)
    {
      double w = getWidth() - getDividerWidth();
      if (w <= 0) return 0;
      return (val / w) * 100.0;
    }
    else
    {
      double h = getHeight() - getDividerWidth();
      if (h <= 0) return 0;
      return (val / h) * 100.0;
    }
  }

  private final void resetCursor()
  {
    // With a fixed divider the cursor is never changed, matching checkCursor.
    if (!getMoveableDivider()) return;

    setMouseCursor(MouseCursor.normal);
  }

  private final MouseCursor checkCursor(double x, double y)
  {
    // A null result tells callers to leave the cursor as it is, because the divider cannot be
    // moved.
    if (!getMoveableDivider()) return null;

    if (inDivider(x, y))
    {
      if (getOrientation() == BOrientation.horizontal)
        return MouseCursor.eResize;
      else
        return MouseCursor.nResize;
    }
    else
    {
      return MouseCursor.normal;
    }
  }

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

  public Object fw(int code, Object a, Object b, Object c, Object d)
  {
    switch (code)
    {
      // cursor lookup for a point
      case 304:
        // The first argument must be a Point; any other code goes to the superclass.
        Point p = (Point)a;
        return checkCursor(p.x, p.y);
      default:
        return super.fw(code, a, b, c, d);
    }
  }

  public Type getType() { return TYPE; }
  public BIcon getIcon() { return icon; }

  public double getAbsoluteDividerLocation()
  {
    // Computed from the current size and stored percentage rather than from divRect, so it holds
    // even before layout or during a drag.
    double dividerPosition = getDividerPosition();
    if (getOrientation() == BOrientation.horizontal)
      return (getWidth() - getDividerWidth()) * (dividerPosition / 100);
    return (getHeight() - getDividerWidth()) * (dividerPosition / 100);
  }

  public void setAbsoluteDividerLocation(double newLoc)
  {
    if (getOrientation() == BOrientation.horizontal)
    {
      double w = getWidth() - getDividerWidth();
      // Returns without change when the divider leaves no room; otherwise the location is clamped
      // into the space and stored as a percentage, e.g. 250 in a 206-wide pane with divider 6
      // becomes 200, which is 100.
      if (w <= 0) return;
      newLoc = Math.min(Math.max(newLoc, 0), w);

      setDividerPosition((newLoc / w) * 100);
    }
    else
    {
      double h = getHeight() - getDividerWidth();
      if (h <= 0) return;
      newLoc = Math.min(Math.max(newLoc, 0), h);

      setDividerPosition((newLoc / h) * 100);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  private final void init()
  {
    // Translucent black used to shade the dragged divider in overlay mode.
    shadowDivBrush = BColor.make(0, 0, 0, 75).toBrush();

    inDrag = false;
    dragOffset = 0;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the widget1 property. */
  public static final Property widget1 = newProperty(0, new BNullWidget(), null);

  /** Get the widget1 property. */
  public BWidget getWidget1() { return (BWidget)get(widget1); }

  /** Set the widget1 property. */
  public void setWidget1(BWidget v) { set(widget1, v, null); }

  /** Slot for the widget2 property. */
  public static final Property widget2 = newProperty(0, new BNullWidget(), null);

  /** Get the widget2 property. */
  public BWidget getWidget2() { return (BWidget)get(widget2); }

  /** Set the widget2 property. */
  public void setWidget2(BWidget v) { set(widget2, v, null); }

  /** Slot for the dividerWidth property. */
  public static final Property dividerWidth = newProperty(0, 6, BFacets.make("min", BDouble.make(0)));

  /** Get the dividerWidth property. */
  public double getDividerWidth() { return getDouble(dividerWidth); }

  /** Set the dividerWidth property. */
  public void setDividerWidth(double v) { setDouble(dividerWidth, v, null); }

  /** Slot for the moveableDivider property. */
  public static final Property moveableDivider = newProperty(0, true, null);

  /** Get the moveableDivider property. */
  public boolean getMoveableDivider() { return getBoolean(moveableDivider); }

  /** Set the moveableDivider property. */
  public void setMoveableDivider(boolean v) { setBoolean(moveableDivider, v, null); }

  /** Slot for the dividerPosition property. */
  public static final Property dividerPosition = newProperty(0, 50, BFacets.make("min", BDouble.make(0)));

  /** Get the dividerPosition property. */
  public double getDividerPosition() { return getDouble(dividerPosition); }

  /** Set the dividerPosition property. */
  public void setDividerPosition(double v) { setDouble(dividerPosition, v, null); }

  /** Slot for the orientation property. */
  public static final Property orientation = newProperty(0, BOrientation.horizontal, null);

  /** Get the orientation property. */
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }

  /** Set the orientation property. */
  public void setOrientation(BOrientation v) { set(orientation, v, null); }

  /** Slot for the continuousLayout property. */
  public static final Property continuousLayout = newProperty(0, true, null);

  /** Get the continuousLayout property. */
  public boolean getContinuousLayout() { return getBoolean(continuousLayout); }

  /** Set the continuousLayout property. */
  public void setContinuousLayout(boolean v) { setBoolean(continuousLayout, v, null); }

  /** Topic fired when the mouse is released over the pane. */
  public static final Topic dividerMoved = newTopic(0, null);

  /**
   * Fire an event on the <code>dividerMoved</code> topic.
   * @see #dividerMoved
   */
  public void fireDividerMoved(BWidgetEvent event) { fire(dividerMoved, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** Static Type instance. */
  public static final Type TYPE = Sys.loadType(BSplitPane.class);

  /** Static Icon instance. */
  private static final BIcon icon = BIcon.std("widgets/splitPane.png");

////////////////////////////////////////////////////////////////
// Member Variables
////////////////////////////////////////////////////////////////

  private BBrush shadowDivBrush;

  /**
   * Divider rectangle copied at drag start; it is set only without continuous layout and cleared
   * on release.
   */
  private RectGeom origDivRect;
  /**
   * Built fresh by each layout and moved directly while dragging; paint and hit tests read it.
   */
  private RectGeom divRect;
  /**
   * True only when the divider width is positive and both children are visible after the last
   * layout.
   */
  private boolean visibleDivider;
  /**
   * Set on a press inside a movable divider and cleared on release; it gates dragging and child
   * hit testing.
   */
  private boolean inDrag;
  /**
   * Distance from the divider's leading edge to the press point along the split axis.
   */
  private double dragOffset;
}
