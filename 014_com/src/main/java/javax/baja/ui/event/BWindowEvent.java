/*
 * A window-state event whose source window is stored in the parent's widget slot and read back as
 * a BWindow by getWindow(). The id constants cover moves, resizes and lifecycle changes.
 */
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWindow;

/**
 * BWindowEvent is fired for window state changes.
 *
 */
public class BWindowEvent
  extends BWidgetEvent
{
////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindowEvent.class);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int WINDOW_MOVED = 100;
  public static final int WINDOW_RESIZED = 101;

  /**
   * The lifecycle ids are declared out of numeric order; they run from WINDOW_OPENED at 200 to
   * WINDOW_DEACTIVATED at 206.
   */
  public static final int WINDOW_ACTIVATED = 205;
  public static final int WINDOW_CLOSED = 202;
  public static final int WINDOW_CLOSING = 201;
  public static final int WINDOW_DEACTIVATED = 206;
  public static final int WINDOW_DEICONIFIED = 204;
  public static final int WINDOW_OPENED = 200;
  public static final int WINDOW_ICONIFIED = 203;

////////////////////////////////////////////////////////////////
// Constructors 
////////////////////////////////////////////////////////////////

  public BWindowEvent()
  {
    // Passes id 0 and a null source, so getWindow() returns null for an event built this way.
    super(0, null);
  }

  public BWindowEvent(int id, BWindow source)
  {
    super(id, source);
  }

////////////////////////////////////////////////////////////////
// Methods 
////////////////////////////////////////////////////////////////  

  public BWindow getWindow()
  {
    // The cast holds because the only constructor here that takes a source accepts a BWindow, and
    // casting null yields null.
    return (BWindow)getWidget();
  }
}
