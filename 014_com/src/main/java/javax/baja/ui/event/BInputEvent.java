/*
 * Holds the modifier bits, timestamp and consumed flag that keyboard and mouse events share, on
 * top of the id and source widget kept by BWidgetEvent. One constructor stamps the time from
 * Clock.millis() when the object is built, and the other takes a time from the caller. The is*Down
 * queries and modifiersToString all test the single modifiers int against the mask constants. A
 * handler can call consume() to mark the event, and later code reads it back with isConsumed().
 */
package javax.baja.ui.event;

import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BInputEvent is the parent class of event
 * from input devices such as the keyboard
 * or the mouse.
 *
 */
public abstract class BInputEvent
  extends BWidgetEvent
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputEvent.class);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int SHIFT_MASK    = (1 << 0);
  public static final int CTRL_MASK     = (1 << 1);
  public static final int META_MASK     = (1 << 2);
  public static final int ALT_MASK      = (1 << 3);
  /**
   * BUTTON3_MASK uses the same bit as META_MASK, and BUTTON2_MASK uses the same bit as ALT_MASK,
   * so a modifiers value of 4 makes isMetaDown() true and also passes a button-3 test.
   */
  public static final int BUTTON3_MASK  = (1 << 2);
  public static final int BUTTON2_MASK  = (1 << 3);
  public static final int BUTTON1_MASK  = (1 << 4);
  public static final int ALT_GRAPH_MASK = (1 << 5);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BInputEvent(int id, BWidget widget, int modifiers)
  {
    super(id, widget);
    this.modifiers = modifiers;
    // The time is taken when the event object is constructed, not from the input device.
    this.when = Clock.millis();
  }

  public BInputEvent(int id, BWidget widget, long when, int modifiers)
  {
    super(id, widget);
    this.modifiers = modifiers;
    this.when = when;
  }

  /**
   * The no-arg form leaves modifiers and when at 0 and consumed false.
   */
  public BInputEvent() {}

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////  

  public int getModifiers()
  {
    return modifiers;
  }
  
  public long getWhen()
  {
    return when;
  }
  
  public boolean isAltDown()       { return (modifiers & ALT_MASK) != 0; }
  public boolean isAltGraphDown()  { return (modifiers & ALT_GRAPH_MASK) != 0; }
  public boolean isControlDown()   { return (modifiers & CTRL_MASK) != 0; }
  public boolean isMetaDown()      { return (modifiers & META_MASK) != 0; }
  public boolean isShiftDown()     { return (modifiers & SHIFT_MASK) != 0; }
  
  public String modifiersToString()
  {
    // Names are appended in a fixed order, each with a trailing space, and trim() drops the last
    // space. Modifiers 0 gives an empty string, and SHIFT_MASK|CTRL_MASK (3) gives "Ctrl Shift".
    String s = "";
    if (isAltDown())      s += "Alt ";
    if (isAltGraphDown()) s += "AltGraph ";
    if (isControlDown())  s += "Ctrl ";
    if (isMetaDown())     s += "Meta ";
    if (isShiftDown())    s += "Shift ";
    return s.trim();
  }

  public boolean isConsumed()
  {
    return consumed;
  }

  /**
   * No method here clears the flag again, so once consumed the event stays consumed.
   */
  public void consume()
  {
    consumed = true;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////  

   private int modifiers;      
   private boolean consumed;
   private long when;
}
