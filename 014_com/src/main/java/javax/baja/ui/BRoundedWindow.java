/*
 * Wraps a rounded-corner window peer made by UiEnv and records the owner and arc sizes passed in.
 * The window can center itself over its owner, or over any rectangle, sizing itself from its
 * preferred size plus the platform window insets and clamping the result to the screen. It can
 * also be dragged by its body. mousePressed stores the press point in pressed, but only when the
 * press falls inside the area left after trimming dragInsets from each edge. mouseDragged then
 * uses pressed to move the window so that the grabbed point stays under the cursor.
 */
package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.WindowPeer;

import javax.baja.gx.BInsets;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;

/**
 * BRoundedWindow is a window with rounded corners.
 *
 * @see javax.baja.ui.BWindow
 */
public class BRoundedWindow
    extends BWindow
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * The default width for the curved sections of the corners
   */
  protected static final float DEFAULT_ARC_WIDTH = 10;

  /**
   * The default height for the curved sections of the corners
   */
  protected static final float DEFAULT_ARC_HEIGHT = 10;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BRoundedWindow(BWidget owner, BWidget content)
  {
    // Uses the default arc of 10 by 10.
    this(owner, content, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT);
  }
  
  public BRoundedWindow(BWidget owner, BWidget content, float arcWidth, float arcHeight)
  {
    // The peer draws the corners from the arc values given here; the fields set below only record
    // them for getArcWidth and getArcHeight.
    super(UiEnv.get().makeRoundedWindowPeer(owner, arcWidth, arcHeight ));
    setContent(content);
    this.owner = owner;
    this.arcWidth = arcWidth;
    this.arcHeight = arcHeight;
  }
  
  /**
   * No content is installed, and the arc fields keep their initial default of 10.
   */
  public BRoundedWindow(BWidget owner)
 {
    super(UiEnv.get().makeRoundedWindowPeer(owner, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT ));
    this.owner = owner;
  }
  
  public BRoundedWindow(BWidget owner, float arcWidth, float arcHeight)
  {
    super(UiEnv.get().makeRoundedWindowPeer(owner, arcWidth, arcHeight ));
    this.owner = owner;
    this.arcWidth = arcWidth;
    this.arcHeight = arcHeight;
  }
  
  public BRoundedWindow()
 {
    // A null owner makes setBoundsCenteredOnOwner fall back to centering on the screen.
    super(UiEnv.get().makeRoundedWindowPeer(null, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT));
  }
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** Constructor taking an already created window peer. */
  BRoundedWindow(WindowPeer peer)
  {
    // Leaves owner null and the arc fields at their defaults, whatever arc sizes the supplied peer
    // was built with.
    super(peer);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the window which owns this one.  This may be null
   * if this is a top-level frame.
   */
  public BWidget getOwner() { return owner; }

  /**
   * Get the width for the curved sections of the corners.
   */
  public float getArcWidth()
  {
    return arcWidth;
  }
  
  /**
   * Get the height for the curved sections of the corners.
   */
  public float getArcHeight()
  {
    return arcHeight;
  }

////////////////////////////////////////////////////////////////
// Window
////////////////////////////////////////////////////////////////

  public void handleEscape() { windowClosing(null); }

  /** Center the window over its owner. */
  public void setBoundsCenteredOnOwner()
  {
    try
    {
      // A null owner, or an owner with no shell, throws a RuntimeException here, which the catch
      // turns into screen centering.
      setBoundsCenteredOn(getOwner().getShell().getShellPeer().getScreenBounds());
    }     
    catch (RuntimeException e)
    {
      // try to center ourselves on the screen instead
      setBoundsCenteredOnScreen();
    }
  }

  public void setBoundsCenteredOn(IRectGeom geom)
  {
    Insets wi = UiEnv.get().getWindowInsets(this);    
    // The preferred size is recomputed first so the size below matches the current content; adding
    // the insets centers the whole outer window, not just its content.
    computePreferredSize();
    double w = getPreferredWidth() + wi.left + wi.right;
    double h = getPreferredHeight() + wi.top + wi.bottom;

    // Example: a target at (100,100) sized 800x600 and a window of 208x108 give x = 100 +
    // (800-208)/2 = 396 and y = 100 + (600-108)/2 = 346.
    double x = geom.x() + (geom.width()-w) / 2.0;
    double y = geom.y() + (geom.height()-h) / 2.0;

    IRectGeom screen = UiEnv.get().getScreenBounds(this);

    // clamp
    double sx = screen.x();
    double sy = screen.y();
    double sw = screen.width();
    double sh = screen.height();
    
    // The size is shrunk to fit the screen first, so the following shifts can bring the right and
    // bottom edges back onto the screen.
    if (w > sw) w = sw;
    if (h > sh) h = sh;
    if (x+w > sx+sw) x = sx+sw-w;
    if (y+h > sy+sh) y = sy+sh-h;
    // x is clamped to 0 while y is clamped to the screen's top edge sy.
    if (x < 0) x = 0;
    if (y < sy) y = sy;
    
    setScreenBounds(x, y, w, h);
  }

////////////////////////////////////////////////////////////////
// Mouse Events
////////////////////////////////////////////////////////////////

  /** Process a hardware mouse event. */
  public static final Action handleMouseEvent = newAction(0, new BMouseEvent(), null);

  /**
   * Runs the handleMouseEvent action, whose body is doHandleMouseEvent, which fires the event to
   * listeners.
   */
  public void handleMouseEvent(BMouseEvent event) { invoke(handleMouseEvent, event, null); }
  public void doHandleMouseEvent(BMouseEvent event) 
  {
    fireMouseEvent(event); 
  }

  public void windowClosing(BWindowEvent event) { close(); }

  public void mouseDragged(BMouseEvent event)
  {
    // Dragging moves the window only after a press that landed inside the drag area.
    if (null == pressed) return;
    
    Point loc = translateToScreen(new Point(event.getX(), event.getY()));
    // Subtracting the press offset keeps the grabbed point under the cursor. Example: a press at
    // (40,20) and a cursor at screen (500,300) give origin (460,280). The size stays unchanged.
    IRectGeom bounds = new RectGeom((loc.x - pressed.x), (loc.y - pressed.y), getWidth(), getHeight());
    
    setScreenBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
  }

  public void mousePressed(BMouseEvent event)
  {
    // With the 5-pixel insets, a 200x100 window gives a drag area of (5,5,190,90); presses on the
    // outer 5-pixel border are ignored.
    double w = getWidth() - dragInsets.left - dragInsets.right;
    double h = getHeight() - dragInsets.top - dragInsets.bottom;

    RectGeom rect = new RectGeom(dragInsets.left, dragInsets.top, w, h);
    
    if (rect.contains(event.getX(), event.getY()))
    {    
      // Stored in window coordinates, as an offset from the top-left corner for mouseDragged.
      pressed = new Point(event.getX(), event.getY());
      event.getWidget().setMouseCursor(MouseCursor.grabHand);
    }
  }

  public void mouseReleased(BMouseEvent event)
  {
      // Only the cursor is reset here; pressed is left unchanged.
      event.getWidget().setMouseCursor(MouseCursor.normal);
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private BWidget owner;
  protected float arcWidth = DEFAULT_ARC_WIDTH, arcHeight = DEFAULT_ARC_HEIGHT;
  
  /**
   * The last accepted press point, shared by mousePressed and mouseDragged; it is null until the
   * first accepted press.
   */
  private Point pressed;
  
  /**
   * Margins trimmed from each edge to form the area where a press can start a drag.
   */
  private BInsets dragInsets = BInsets.make(5, 5, 5, 5);
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoundedWindow.class);
  
}
