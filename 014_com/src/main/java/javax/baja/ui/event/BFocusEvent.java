package javax.baja.ui.event;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BFocusEvent represents keyboard focus
 * events which occur when a widget gains or
 * looses input focus.
 *
 */
public class BFocusEvent
  extends BWidgetEvent
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFocusEvent.class);

////////////////////////////////////////////////////////////////
// constants
////////////////////////////////////////////////////////////////

  /**
   * FOCUS_GAINED is fired when the associated 
   * widget gains keyboard focus.
   */
  public static final int FOCUS_GAINED = 1004;

  /**
   * FOCUS_LOST is fired when the associated 
   * widget loses keyboard focus. 
   */
  public static final int FOCUS_LOST = 1005;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFocusEvent(int id, BWidget widget, boolean isTemporary)
  {
    // The id is not checked against FOCUS_GAINED or FOCUS_LOST. An unknown id is stored as given
    // and prints as "?" in toString.
    super(id, widget);
    // This flag is stored as passed, even for FOCUS_GAINED. The rule that a gained event reports
    // false depends on the caller.
    this.temporary = isTemporary;
  }

  /**
   * No-arg form leaves the id at 0, the widget null and temporary false.
   */
  public BFocusEvent() {}

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * isTemporary is a FocusEvent.FOCUS_LOST event
   * if the focus change is caused by a window
   * (usually a popup window) gaining focus.  The
   * notion here is for a widget to know that the
   * focus change is just temporary.  Therefore
   * the focus change is effectively "paused"
   * rather than aborted.  For FOCUS_GAINED events,
   * isTemporary should always return false.
   */
  public boolean isTemporary()
  {
    // The value is fixed at construction, and the event offers no setter.
    return temporary;
  }

////////////////////////////////////////////////////////////////
// debugging
////////////////////////////////////////////////////////////////
  
  public String toString(Context cx)
  {
    String s;
    switch(getId())
    {
      case FOCUS_GAINED: s= "FocusGained"; break;
      case FOCUS_LOST:   s= "FocusLost";   break;
      default:           s= "?";
    }
    // getWidget() must be non-null here. An event built with the no-arg constructor has no widget,
    // so this line would throw.
    return s+" src=" + getWidget().getType();
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////    
    
   private boolean temporary;      

}
