package javax.baja.ui.event;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BWidgetEvent is the parent to all UI events.
 * Each UIEvent contains the basic data needed to classify
 * the event with respect to the source widget.  The
 * BWidget.send() method is used to route events to
 * specific widgets.
 *
 */
public class BWidgetEvent
  extends BStruct
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetEvent.class);

////////////////////////////////////////////////////////////////
// constants
////////////////////////////////////////////////////////////////  

  public static final int MODIFIED = 1;
  public static final int ACTION_PERFORMED = 2;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BWidgetEvent(int id, BWidget src)
  {
    // Both fields are set once here, and no method changes them later.
    this.id = id;
    this.source = src;
  }

  /**
   * No-arg form leaves id 0 and source null. getWidget then returns null.
   */
  public BWidgetEvent(){}

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////  

  public int getId()
  {
    return id;
  }
    
  /**
   * This can return null when the event was built by a no-arg constructor.
   */
  public BWidget getWidget()
  {
    return source;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////           
      
   private int id;      
   private BWidget source;   

}
