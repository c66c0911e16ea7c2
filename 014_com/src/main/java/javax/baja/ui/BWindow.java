package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.WindowPeer;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWindowEvent;

/**
 * A top level window: a shell on a window peer, which opens and
 * closes on the screen.
 */
public class BWindow
  extends BWidgetShell
{

  public static final Topic windowEvent = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindow.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BWindow(BWidget owner, BWidget content)
  {
    // The peer is made for the owner first; the content is set afterwards.
    this(UiEnv.get().makeWindowPeer(owner));
    setContent(content);
  }

  public BWindow(BWidget owner)
  {
    this(UiEnv.get().makeWindowPeer(owner));
  }

  public BWindow()
  {
    this(UiEnv.get().makeWindowPeer(null));
  }

  BWindow(WindowPeer peer)
  {
    super(peer);
  }

  /**
   * Every constructor builds the shell on a WindowPeer, which this cast relies on.
   */
  WindowPeer windowPeer() { return (WindowPeer)getShellPeer(); }

////////////////////////////////////////////////////////////////
// Open / close
////////////////////////////////////////////////////////////////

  /**
   * Show the window.  A modal dialog returns when it is closed.
   */
  public void open() { windowPeer().open(); }

  /** Show the window at the given screen bounds. */
  public void open(double x, double y, double w, double h)
  {
    // Bounds are set before open, so the window first shows at them.
    setScreenBounds(x, y, w, h);
    open();
  }

  public void close() { windowPeer().close(); }

  public boolean isShowing() { return windowPeer().isShowing(); }

  public void toFront() { windowPeer().toFront(); }

  public void toBack() { windowPeer().toBack(); }

////////////////////////////////////////////////////////////////
// Bounds
////////////////////////////////////////////////////////////////

  public IRectGeom getScreenBounds() { return windowPeer().getScreenBounds(); }

  public void setScreenBounds(double x, double y, double w, double h)
  {
    windowPeer().setScreenBounds(x, y, w, h);
  }

  /**
   * Size the window to its preferred size plus the window
   * decorations, keeping its location.
   */
  public void setScreenSizeToPreferredSize()
  {
    // May be null; the window then takes just the content's preferred size.
    Insets wi = UiEnv.get().getWindowInsets(this);
    computePreferredSize();
    // The current location is kept; only the size changes.
    IRectGeom b = getScreenBounds();
    double w = getPreferredWidth(), h = getPreferredHeight();
    if (wi != null) { w += wi.left + wi.right; h += wi.top + wi.bottom; }
    setScreenBounds(b.x(), b.y(), w, h);
  }

  /**
   * Size the window to its preferred size and center it on the
   * given bounds, kept within the screen.
   */
  public void setBoundsCenteredOn(IRectGeom geom)
  {
    Insets wi = UiEnv.get().getWindowInsets(this);
    computePreferredSize();
    double w = getPreferredWidth();
    double h = getPreferredHeight();
    if (wi != null) { w += wi.left + wi.right; h += wi.top + wi.bottom; }
    // Centered on geom: geom 0,0,1000,800 with a 400 by 300 window gives x 300 and y 250.
    double x = geom.x() + (geom.width()-w) / 2.0;
    double y = geom.y() + (geom.height()-h) / 2.0;

    IRectGeom screen = UiEnv.get().getScreenBounds(this);
    double sx = screen.x(), sy = screen.y(), sw = screen.width(), sh = screen.height();
    // A window larger than the screen is shrunk to it before it is placed.
    if (w > sw) w = sw;
    if (h > sh) h = sh;
    // Overflow past the right or bottom edge is pulled back: on a 1920 wide screen, x 1700 with
    // width 400 becomes 1520.
    if (x+w > sx+sw) x = sx+sw-w;
    if (y+h > sy+sh) y = sy+sh-h;
    // The left and top clamps come last, so the top left corner always ends on the screen.
    if (x < sx) x = sx;
    if (y < sy) y = sy;
    setScreenBounds(x, y, w, h);
  }

  public void setBoundsCenteredOnScreen()
  {
    setBoundsCenteredOn(UiEnv.get().getScreenBounds(this));
  }

////////////////////////////////////////////////////////////////
// Window events
////////////////////////////////////////////////////////////////

  public void fireWindowEvent(BWindowEvent event)
  {
    // The handler runs before the topic fires. Ids not listed here only fire the topic.
    switch(event.getId())
    {
      case BWindowEvent.WINDOW_OPENED:      windowOpened(event); break;
      case BWindowEvent.WINDOW_CLOSING:     windowClosing(event); break;
      case BWindowEvent.WINDOW_CLOSED:      windowClosed(event); break;
      case BWindowEvent.WINDOW_ACTIVATED:   windowActivated(event); break;
      case BWindowEvent.WINDOW_DEACTIVATED: windowDeactivated(event); break;
      case BWindowEvent.WINDOW_ICONIFIED:   windowIconified(event); break;
      case BWindowEvent.WINDOW_DEICONIFIED: windowDeiconified(event); break;
    }
    fire(windowEvent, event, null);
  }

  public void windowOpened(BWindowEvent event) {}

  /**
   * The user asked to close the window: close it.
   */
  public void windowClosing(BWindowEvent event) { close(); }

  public void windowClosed(BWindowEvent event) {}

  public void windowActivated(BWindowEvent event) {}

  public void windowDeactivated(BWindowEvent event) {}

  public void windowIconified(BWindowEvent event) {}

  public void windowDeiconified(BWindowEvent event) {}
}
