package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadStoreScheduleRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Component for containing open/close hours info for a store.
 */
public class BAk255StoreHours extends BComponent
{
	
/////////////////////////////////////////////////////////
//  Type information
/////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Property "dayLightSavings"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code dayLightSavings} property.
   * @see #getDayLightSavings
   * @see #setDayLightSavings
   */
  public static final Property dayLightSavings = newProperty(0, new BAk255DayLightSavingsInfo(), null);
  
  /**
   * Get the {@code dayLightSavings} property.
   * @see #dayLightSavings
   */
  public BAk255DayLightSavingsInfo getDayLightSavings() { return (BAk255DayLightSavingsInfo)get(dayLightSavings); }
  
  /**
   * Set the {@code dayLightSavings} property.
   * @see #dayLightSavings
   */
  public void setDayLightSavings(BAk255DayLightSavingsInfo v) { set(dayLightSavings, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "monday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code monday} property.
   * @see #getMonday
   * @see #setMonday
   */
  public static final Property monday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code monday} property.
   * @see #monday
   */
  public BAk255DayScheduleInfo getMonday() { return (BAk255DayScheduleInfo)get(monday); }
  
  /**
   * Set the {@code monday} property.
   * @see #monday
   */
  public void setMonday(BAk255DayScheduleInfo v) { set(monday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "tuesday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code tuesday} property.
   * @see #getTuesday
   * @see #setTuesday
   */
  public static final Property tuesday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code tuesday} property.
   * @see #tuesday
   */
  public BAk255DayScheduleInfo getTuesday() { return (BAk255DayScheduleInfo)get(tuesday); }
  
  /**
   * Set the {@code tuesday} property.
   * @see #tuesday
   */
  public void setTuesday(BAk255DayScheduleInfo v) { set(tuesday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "wednesday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code wednesday} property.
   * @see #getWednesday
   * @see #setWednesday
   */
  public static final Property wednesday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code wednesday} property.
   * @see #wednesday
   */
  public BAk255DayScheduleInfo getWednesday() { return (BAk255DayScheduleInfo)get(wednesday); }
  
  /**
   * Set the {@code wednesday} property.
   * @see #wednesday
   */
  public void setWednesday(BAk255DayScheduleInfo v) { set(wednesday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "thursday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code thursday} property.
   * @see #getThursday
   * @see #setThursday
   */
  public static final Property thursday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code thursday} property.
   * @see #thursday
   */
  public BAk255DayScheduleInfo getThursday() { return (BAk255DayScheduleInfo)get(thursday); }
  
  /**
   * Set the {@code thursday} property.
   * @see #thursday
   */
  public void setThursday(BAk255DayScheduleInfo v) { set(thursday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "friday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code friday} property.
   * @see #getFriday
   * @see #setFriday
   */
  public static final Property friday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code friday} property.
   * @see #friday
   */
  public BAk255DayScheduleInfo getFriday() { return (BAk255DayScheduleInfo)get(friday); }
  
  /**
   * Set the {@code friday} property.
   * @see #friday
   */
  public void setFriday(BAk255DayScheduleInfo v) { set(friday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "saturday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code saturday} property.
   * @see #getSaturday
   * @see #setSaturday
   */
  public static final Property saturday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code saturday} property.
   * @see #saturday
   */
  public BAk255DayScheduleInfo getSaturday() { return (BAk255DayScheduleInfo)get(saturday); }
  
  /**
   * Set the {@code saturday} property.
   * @see #saturday
   */
  public void setSaturday(BAk255DayScheduleInfo v) { set(saturday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "sunday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code sunday} property.
   * @see #getSunday
   * @see #setSunday
   */
  public static final Property sunday = newProperty(0, new BAk255DayScheduleInfo(), null);
  
  /**
   * Get the {@code sunday} property.
   * @see #sunday
   */
  public BAk255DayScheduleInfo getSunday() { return (BAk255DayScheduleInfo)get(sunday); }
  
  /**
   * Set the {@code sunday} property.
   * @see #sunday
   */
  public void setSunday(BAk255DayScheduleInfo v) { set(sunday, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "readStoreHours"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code readStoreHours} action.
   * @see #readStoreHours()
   */
  public static final Action readStoreHours = newAction(16, null);
  
  /**
   * Invoke the {@code readStoreHours} action.
   * @see #readStoreHours
   */
  public void readStoreHours() { invoke(readStoreHours, null, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255StoreHours.class);
	
	
	
/////////////////////////////////////////////////////////
//  Implementation
/////////////////////////////////////////////////////////

	public IFuture post(Action action, BValue arg, Context cx)
	{
	  // Only readStoreHours is queued on the network's async thread. Everything else, or a missing
	  // device or network, uses the default post.
	  if (action.equals(readStoreHours))
	  {
	  	// Assumes the parent is the device itself. A different parent type makes the cast throw.
	  	BAk255Device device = (BAk255Device)this.getParent();
	  	if (device != null)
	  	{
	  	  BAk255Network net = (BAk255Network)device.getNetwork();
	  	  if (net != null)
	  	  {
	  	  	return net.postAsync(new Invocation(this, action, arg, cx));
	  	  }  
	  	}
	  	
	  }
	  return super.post(action, arg, cx);
	}
	
	public void doReadStoreHours()
	{
		BAk255ReadStoreScheduleRequest req = new BAk255ReadStoreScheduleRequest(this);
		
		BAk255Device device = (BAk255Device)this.getParent();
		
		// With no device or no network, nothing is sent and the current values stay as they are.
		if (device != null && device.getNetwork() != null)
		{
          // The read is synchronous. Its response handling fills in the day schedules, presumably
          // through setDayHours.
          DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
		}
		
	}
	
	public BAk255Device getDevice()
	{
		return (BAk255Device)this.getParent();
	}
	
  /**
   * The open flag selects whether timeStr sets the opening or closing time of the day chosen by
   * dayId. For example, open true, dayId 3 and a parsed 08:00 set Wednesday's opening time to
   * 08:00.
   */
  public void setDayHours(boolean open, int dayId, String timeStr)
  {
  	BTime time = ParseUtil.parseTime(timeStr);
  	
  	// day ids 1..7 map to monday..sunday; anything else falls back to monday
  	BAk255DayScheduleInfo info = this.getMonday();
  	switch (dayId)
  	{
  	case 1: info = this.getMonday(); break;
  	case 2: info = this.getTuesday(); break;
  	case 3: info = this.getWednesday(); break;
  	case 4: info = this.getThursday(); break;
  	case 5: info = this.getFriday(); break;
  	case 6: info = this.getSaturday(); break;
  	case 7: info = this.getSunday(); break;
  	}
  	if (open)
  	{
  	  // This changes the nested hours object in place rather than replacing the day property.
  	  info.getHours().setOpen(time);
  	}
  	else
  	{
  	  info.getHours().setClose(time);	
  	}
  }
  
  
}
