package javax.baja.ui.event;

import javax.baja.sys.BDouble;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BMouseEvent represents EventObjects which
 * track mouse interaction.
 *
 */
public class BMouseEvent
  extends BInputEvent
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);

////////////////////////////////////////////////////////////////
// constants
////////////////////////////////////////////////////////////////  

  /**
   * MOUSE_PRESSED is fired when a mouse button 
   * goes down inside bounds of widget.  The
   * event handler should also be installed by
   * the BWidget.setCapture() method to receive all
   * subsequent mouse events, even if the 
   * subsequent events move outside the bounds
   * of this widget.  The mouse capture should be
   * released when the associated MOUSE_RELEASED
   * event is fired.
   *
   * @see javax.baja.ui.BWidget#setCapture
   * @see #MOUSE_RELEASED
   */
  public static final int MOUSE_PRESSED	= 501;

  /**
   * MOUSE_RELEASED is fired when a pressed mouse 
   * button goes is released.  Note that unlike
   * MOUSE_PRESSED, this event will always be fired on 
   * the widget which had mouse capture if any.
   *
   * @see javax.baja.ui.BWidget#setCapture
   * @see #MOUSE_PRESSED
   */
  public static final int MOUSE_RELEASED = 502;

  /**
   * MOUSE_MOVED occurs when the mouse moves within 
   * the bounds of a widget.  The event is also 
   * delivered if the mouse has capture.
   */
  public static final int MOUSE_MOVED = 503;

  /**
   * MOUSE_ENTERED occurs when the mouse enters 
   * the bounds of this widget.  Note
   * that a mouse pressed event may occur followed
   * by a mouse moved event the mouse enters the
   * bounds of a widget.  In other words, MOUSE_PRESSED
   * implies MOUSE_ENTERED.
   */
  public static final int MOUSE_ENTERED = 504;

  /**
   * MOUSE_EXITED occurs when the mouse exits 
   * the bounds of this widget.  Note that
   * a mouse released event may occur before
   * the mouse exited event.  In other words,
   * MOUSE_RELEASED implies MOUSE_EXITED.
   */
  public static final int MOUSE_EXITED = 505;

  /**
   * MOUSE_DRAGGED occurs when the mouse moves and one
   * or more mouse buttons are pressed.  If the
   * mouse has capture, this event is delivered
   * regardless of the bounds of the widget.
   * If the mouse does not have capture then
   * only mouse moved events while the mouse is
   * within the bounds of the receiving widgets
   * are delivered.
   */
  public static final int MOUSE_DRAGGED = 506;

  /**
   * MOUSE_WHEEL occurs when the user "clicks" the
   * mouse wheel.
   */
  public static final int MOUSE_WHEEL = 507;

  /**
   * MOUSE_PULSED fires constantly while a mouse
   * button is being pressed.
   * This event is also delivered if the mouse has capture.
   */
  public static final int MOUSE_PULSED = 510;
  
  /**
   * Fired by the framework just before a drag begins.
   */
  public static final int MOUSE_DRAG_STARTED = 511;

  /**
   * Fired by the framework when the mouse has stopped and
   * hovered over a location for a period of time.
   */
  public static final int MOUSE_HOVER = 512;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BMouseEvent(int              id, 
                    BWidget           widget, 
                    int               buttonMask,
                    double            x, 
                    double            y, 
                    int               clickCount, 
                    boolean           popupTrigger)
  {
    // The button mask becomes the inherited modifiers, so the button tests and the key tests share
    // one int. The timestamp is taken from the clock at construction.
    super(id, widget, buttonMask);
    this.x = x;
    this.y = y;
    this.clickCount = clickCount;
    this.isPopupTrigger = popupTrigger;
  }

  public BMouseEvent(int              id, 
                    BWidget           widget, 
                    long              t, 
                    int               buttonMask,
                    double            x, 
                    double            y, 
                    int               clickCount, 
                    boolean           popupTrigger)
  {
    // Use this form to keep a caller-supplied timestamp t instead of the current clock.
    super(id, widget, t, buttonMask);
    this.x = x;
    this.y = y;
    this.clickCount = clickCount;
    this.isPopupTrigger = popupTrigger;
  }

  /**
   * No-arg form leaves the point at 0,0, clickCount at 0, isPopupTrigger false and the widget
   * null.
   */
  public BMouseEvent() {}

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////  

  public boolean isButton1Down()
  {
    // Button 1 uses bit 16. It is the only button bit that does not share a bit with one of the
    // four modifier key masks.
    return (getModifiers() & BUTTON1_MASK) != 0;
  }
  
  public boolean isButton2Down()
  {
    return (getModifiers() & BUTTON2_MASK) != 0;
  }
  
  public boolean isButton3Down()
  {
    // Bit 4 is shared with META_MASK, so a Meta key press also reads as button 3 here.
    return (getModifiers() & BUTTON3_MASK) != 0;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public int getClickCount()
  { 
    return clickCount;    
  }

  public boolean isPopupTrigger()
  {
    return isPopupTrigger;
  }

////////////////////////////////////////////////////////////////
// debugging
////////////////////////////////////////////////////////////////
  
  public String toString(Context cx)
  {
    // Without this guard, an event with no widget would throw at getType below.
    if (getWidget() == null) return "null";
    String s;
    switch(getId())
    {
      case MOUSE_PRESSED:    s= "MousePressed"; break;
      case MOUSE_RELEASED:   s= "MouseReleased"; break;
      case MOUSE_MOVED:      s= "MouseMoved"; break;
      // MOUSE_PULSED is 510, which is out of numeric sequence with the other ids. A switch on the
      // constants is unaffected.
      case MOUSE_PULSED:     s= "MousePulsed"; break;
      case MOUSE_ENTERED:    s= "MouseEntered"; break;
      case MOUSE_EXITED:     s= "MouseExited"; break;
      case MOUSE_DRAGGED:    s= "MouseDragged"; break;      
      case MOUSE_WHEEL:      s= "MouseWheel"; break;
      case MOUSE_DRAG_STARTED: s= "MouseDragStarted"; break;
      case MOUSE_HOVER:       s = "MouseHover"; break;
      // Any id not listed, including 0 from the no-arg constructor, prints as "?".
      default:               s= "?";
    }
    // The point is formatted through BDouble, and the modifiers are printed by name. For example:
    // "MousePressed src=... pt=10,20 mods=Shift".
    return s + " src=" + getWidget().getType() +
           " pt=" + BDouble.toString(x, null) + "," + BDouble.toString(y, null) +
           " mods=" + modifiersToString();
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////  

   private double x;
   private double y;
   private int clickCount;
   private boolean isPopupTrigger;
}
