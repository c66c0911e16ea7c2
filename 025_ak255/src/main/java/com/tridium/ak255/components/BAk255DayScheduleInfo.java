package com.tridium.ak255.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the open and close hours for one day of a schedule in a single child property. It adds no
 * behavior of its own.
 */
public class BAk255DayScheduleInfo
    extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Property for the <code>hours</code> property.
   * @see com.tridium.ak255.components.BAk255DayScheduleInfo#getHours
   * @see com.tridium.ak255.components.BAk255DayScheduleInfo#setHours
   */
  public static final Property hours = newProperty(0, new BAk255OpenCloseHours(), null);
  
  /**
   * Get the <code>hours</code> property.
   * @see com.tridium.ak255.components.BAk255DayScheduleInfo#hours
   */
  public BAk255OpenCloseHours getHours() { return (BAk255OpenCloseHours)get(hours); }

  /**
   * Set the <code>hours</code> property.
   * @see com.tridium.ak255.components.BAk255DayScheduleInfo#hours
   */
  public void setHours(BAk255OpenCloseHours v) { set(hours, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255DayScheduleInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
