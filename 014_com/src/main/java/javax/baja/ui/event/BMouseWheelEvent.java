/*
 * Adds wheel rotation, scroll type and scroll amount to a mouse event. The shorter constructor
 * lets the parent chain take the time from the clock, and it fixes the type to WHEEL_UNIT_SCROLL
 * and the amount to 3. The longer constructor takes time, type and amount from the caller. The
 * three values are stored as given and only read back through the getters.
 */
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BMouseWheelEvent encapsulates a mouse wheel event.
 *
 */
public class BMouseWheelEvent
  extends BMouseEvent
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseWheelEvent.class);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int WHEEL_UNIT_SCROLL  = 0;
  /**
   * These are the values for scrollType. The longer constructor stores whatever int it receives
   * and does not check it against them.
   */
  public static final int WHEEL_BLOCK_SCROLL = 1;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BMouseWheelEvent(int id, 
                         BWidget src, int modifiers,
                         double x, double y, 
                         int clickCount, boolean popupTrigger, 
                         int wheelRotation)
  {
    // The id is passed through unchanged, so nothing here forces it to be MOUSE_WHEEL.
    super(id, src, modifiers, x, y, clickCount, popupTrigger);
    this.wheelRotation  = wheelRotation;
    this.scrollType = WHEEL_UNIT_SCROLL;
    this.scrollAmount = 3;
  }

  public BMouseWheelEvent(int id, 
                         BWidget src, long when, int modifiers,
                         double x, double y, 
                         int clickCount, boolean popupTrigger, 
                         int scrollType, int scrollAmount, int wheelRotation)
  {
    super(id, src, when, modifiers, x, y, clickCount, popupTrigger);
    this.wheelRotation  = wheelRotation;
    this.scrollType = scrollType;
    this.scrollAmount = scrollAmount;
  }

  /**
   * The no-arg form leaves rotation, type and amount at 0, and a type of 0 equals
   * WHEEL_UNIT_SCROLL.
   */
  public BMouseWheelEvent() {}

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /** Get the rotation amount from a mouse wheel event. */
  public int getWheelRotation()
  {
    return wheelRotation;
  }
 
  /** How to interpret the scrollAmount field. */
  public int getScrollType()
  {
    // Returns either the fixed WHEEL_UNIT_SCROLL default or the raw value given to the longer
    // constructor.
    return scrollType;
  }
  
  /** How much is to be scrolled when this MouseWheelEvent
      happens. */
  public int getScrollAmount()
  {
    return scrollAmount;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

   private int wheelRotation;
   private int scrollType;
   private int scrollAmount;

}
