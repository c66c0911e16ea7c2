/*
 * Carries a slider's double value along with the id and source widget kept by the parent event.
 * The value is fixed when the event is constructed and read back with getValue().
 */
package javax.baja.ui.event;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BSliderEvent is used to encapsulate slider events.
 *
 */
public class BSliderEvent
  extends BWidgetEvent
{

////////////////////////////////////////////////////////////////
// type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSliderEvent.class);

////////////////////////////////////////////////////////////////
// constants
////////////////////////////////////////////////////////////////

  /**
   * VALUE_CHANGED is fired when a slider's value changes.
   */
  public static final int VALUE_CHANGED = 602;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSliderEvent(int id, BWidget src, double value)
  {
    // The id is stored as given, so this class does not require it to be VALUE_CHANGED.
    super(id, src);
    this.value = value;
  }

  /**
   * With this form the value stays 0.0, and the parent fields keep their defaults of id 0 and a
   * null widget.
   */
  public BSliderEvent() {}

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Return the value of the slider.
   */
  public double getValue()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// debugging
////////////////////////////////////////////////////////////////
  
  public String toString(Context cx)
  {
    // The label always reads VALUE_CHANGED, whatever the id is, and the number follows "val"
    // directly, so a value of 0.5 prints as BSliderEvent[VALUE_CHANGED val0.5].
    return "BSliderEvent[VALUE_CHANGED val" + value + "]";
  }
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////    
    
   private double value;      
}
