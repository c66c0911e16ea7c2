package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteDlstRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Daylight saving rule for the device. Each of the spring and fall changes is set by a month, a
 * week of the month (limited to 1..5), a weekday and a time of day. The defaults are week 2,
 * Sunday, 02:00, in March for spring and November for fall.
 */
public class BAk255DayLightSavingsInfo
    extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
////////////////////////////////////////////////////////////////
// Property "currentState"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>currentState</code> property.
   * 
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getCurrentState
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setCurrentState
   */
  public static final Property currentState = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, new BStatusBoolean(), null);
      
  /**
   * Get the <code>currentState</code> property.
   * 
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#currentState
   */
  public BStatusBoolean getCurrentState() { return (BStatusBoolean)get(currentState); }
  
  /**
   * Set the <code>currentState</code> property.
   * 
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#currentState
   */
  public void setCurrentState(BStatusBoolean v) { set(currentState, v, null); }

////////////////////////////////////////////////////////////////
// Property "springMonth"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>springMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getSpringMonth
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setSpringMonth
   */
  public static final Property springMonth = newProperty(0, BMonth.march, null);

  /**
   * Get the <code>springMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springMonth
   */
  public BMonth getSpringMonth() { return (BMonth)get(springMonth); }

  /**
   * Set the <code>springMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springMonth
   */
  public void setSpringMonth(BMonth v) { set(springMonth, v, null); }

////////////////////////////////////////////////////////////////
// Property "springWeek"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>springWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getSpringWeek
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setSpringWeek
   */
  public static final Property springWeek = newProperty(0, 2, BFacets.makeInt(1, 5));

  /**
   * Get the <code>springWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springWeek
   */
  public int getSpringWeek() { return getInt(springWeek); }

  /**
   * Set the <code>springWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springWeek
   */
  public void setSpringWeek(int v) { setInt(springWeek, v, null); }

////////////////////////////////////////////////////////////////
// Property "springDay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>springDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getSpringDay
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setSpringDay
   */
  public static final Property springDay = newProperty(0, BWeekday.sunday, null);

  /**
   * Get the <code>springDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springDay
   */
  public BWeekday getSpringDay() { return (BWeekday)get(springDay); }

  /**
   * Set the <code>springDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springDay
   */
  public void setSpringDay(BWeekday v) { set(springDay, v, null); }

////////////////////////////////////////////////////////////////
// Property "springTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>springTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getSpringTime
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setSpringTime
   */
  public static final Property springTime = newProperty(0, BTime.make(2,0,0), BAk255OpenCloseHours.TIME_FACETS);

  /**
   * Get the <code>springTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springTime
   */
  public BTime getSpringTime() { return (BTime)get(springTime); }

  /**
   * Set the <code>springTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#springTime
   */
  public void setSpringTime(BTime v) { set(springTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "fallMonth"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>fallMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getFallMonth
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setFallMonth
   */
  public static final Property fallMonth = newProperty(0, BMonth.november, null);

  /**
   * Get the <code>fallMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallMonth
   */
  public BMonth getFallMonth() { return (BMonth)get(fallMonth); }

  /**
   * Set the <code>fallMonth</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallMonth
   */
  public void setFallMonth(BMonth v) { set(fallMonth, v, null); }

////////////////////////////////////////////////////////////////
// Property "fallWeek"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>fallWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getFallWeek
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setFallWeek
   */
  public static final Property fallWeek = newProperty(0, 2, BFacets.makeInt(1, 5));

  /**
   * Get the <code>fallWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallWeek
   */
  public int getFallWeek() { return getInt(fallWeek); }

  /**
   * Set the <code>fallWeek</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallWeek
   */
  public void setFallWeek(int v) { setInt(fallWeek, v, null); }

////////////////////////////////////////////////////////////////
// Property "fallDay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>fallDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getFallDay
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setFallDay
   */
  public static final Property fallDay = newProperty(0, BWeekday.sunday, null);

  /**
   * Get the <code>fallDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallDay
   */
  public BWeekday getFallDay() { return (BWeekday)get(fallDay); }

  /**
   * Set the <code>fallDay</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallDay
   */
  public void setFallDay(BWeekday v) { set(fallDay, v, null); }

////////////////////////////////////////////////////////////////
// Property "fallTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>fallTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#getFallTime
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#setFallTime
   */
  public static final Property fallTime = newProperty(0, BTime.make(2,0,0), BAk255OpenCloseHours.TIME_FACETS);

  /**
   * Get the <code>fallTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallTime
   */
  public BTime getFallTime() { return (BTime)get(fallTime); }

  /**
   * Set the <code>fallTime</code> property.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#fallTime
   */
  public void setFallTime(BTime v) { set(fallTime, v, null); }

////////////////////////////////////////////////////////////////
// Action "modify"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>modify</code> action.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#modify(BComponent inputs)
   */
  public static final Action modify = newAction(Flags.ASYNC, new BComponent(), null);
  
  /**
   * Invoke the <code>modify</code> action.
   * @see com.tridium.ak255.components.BAk255DayLightSavingsInfo#modify
   */
  public void modify(BComponent a) { invoke(modify, a, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255DayLightSavingsInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  @Override
  public BValue getActionParameterDefault(Action action)
  {
    // The default argument for modify is a copy of this component. The user then edits the current
    // rule, and the live properties stay unchanged until the write is done.
    if (action.equals(modify))
    {
      return newCopy();
    }
    return super.getActionParameterDefault(action);
  } 
  
  @Override
  public IFuture post(Action action, BValue direction, Context cx)
  {
    // The modify action goes to the network's async queue only when both the device and its
    // network are found. Any other case, including every other action, falls through to the
    // default handling.
    if (action.equals(modify))
    {
      // This assumes the device is the grandparent of this component. The cast throws if that
      // ancestor is some other type.
      BAk255Device device = (BAk255Device)getParent().getParent();
      if (device != null)
      {
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null)
        {
          return network.postAsync(new Invocation(this, action, direction, cx));
        }
      }
    }

    return super.post(action, direction, cx);
  }

  /**
   * Sends the rule held in the argument, not this component's own properties, to the device. The
   * argument is declared as BComponent but is cast to BAk255DayLightSavingsInfo, so any other
   * component type throws here.
   */
  public void doModify(BComponent a)
  {
    System.out.println("doModify with: " + a);

    BAk255Device device =  (BAk255Device)getParent().getParent();
    if (device != null) {
      // The request is built before the network check, but it is sent only when a network is
      // found. The send blocks until the exchange with the device completes.
      BAk255WriteDlstRequest writeCmd =
          new BAk255WriteDlstRequest(device, (BAk255DayLightSavingsInfo)a);
      BAk255Network network = (BAk255Network)device.getNetwork();
      if (network != null)
      {
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), writeCmd);
      }
    }
  }

}
