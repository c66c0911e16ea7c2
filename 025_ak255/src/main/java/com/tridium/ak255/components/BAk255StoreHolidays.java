/*
 * Keeps a device's holiday list as child holiday components, with actions to read the list from
 * the device and add a new holiday. Both actions go through the network's async queue, then run as
 * blocking requests on the device's communicator. The read response comes back through
 * decodeXElem, which merges holidays into the children by id, moves past holidays to the next year
 * and removes children the device no longer lists. The reported holidayCount also decides whether
 * bit 4 is set on the addHoliday slot.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadStoreHolidaysRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;
import java.util.HashSet;

/**
 * Component for containing all holiday schedule info for an ak255 device.
 */
public class BAk255StoreHolidays extends BComponent
{
	
/////////////////////////////////////////////////////////
//  Type information
/////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Property "holidayCount"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code holidayCount} property.
   * @see #getHolidayCount
   * @see #setHolidayCount
   */
  public static final Property holidayCount = newProperty(1, 0, null);
  
  /**
   * Get the {@code holidayCount} property.
   * @see #holidayCount
   */
  public int getHolidayCount() { return getInt(holidayCount); }
  
  /**
   * Set the {@code holidayCount} property.
   * @see #holidayCount
   */
  public void setHolidayCount(int v) { setInt(holidayCount, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "readHolidays"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code readHolidays} action.
   * @see #readHolidays()
   */
  public static final Action readHolidays = newAction(16, null);
  
  /**
   * Invoke the {@code readHolidays} action.
   * @see #readHolidays
   */
  public void readHolidays() { invoke(readHolidays, null, null); }

  ////////////////////////////////////////////////////////////////
  // Action "addHoliday"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code addHoliday} action.
   * @see #addHoliday(BAk255StoreHoliday)
   */
  public static final Action addHoliday = newAction(16, new BAk255StoreHoliday(), null);
  
  /**
   * Invoke the {@code addHoliday} action.
   * @see #addHoliday
   */
  public void addHoliday(BAk255StoreHoliday parameter) { invoke(addHoliday, parameter, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255StoreHolidays.class);
	
	
	
/////////////////////////////////////////////////////////
//  Implementation
/////////////////////////////////////////////////////////
	
   public void changed(Property property, Context context) {
	super.changed(property, context);
	// set flag 4 on addHoliday once the device reports 8 or more holidays, clear it otherwise
	if (property.equals(holidayCount) && getHolidayCount()>=8)
	{
	  setFlags(addHoliday, getFlags(addHoliday) | 4);
	}  
	else
	{
	  setFlags(addHoliday, getFlags(addHoliday) & ~4);
	}
}
    
	public BValue getActionParameterDefault(Action action)
    { 
      if (action.equals(addHoliday)) 
      {
	      // Builds a new holiday rather than copying one, so the dialog starts from the defaults
	      // set below and not from an existing entry.
	      BAk255StoreHoliday copy = new BAk255StoreHoliday();
	      
	      copy.setFlags(BAk255StoreHoliday.closeTime, copy.getFlags(BAk255StoreHoliday.closeTime) & ~1);
	      copy.setFlags(BAk255StoreHoliday.descriptor, copy.getFlags(BAk255StoreHoliday.descriptor) & ~1);
	      copy.setFlags(BAk255StoreHoliday.durationDays, copy.getFlags(BAk255StoreHoliday.durationDays) & ~1);
	      copy.setFlags(BAk255StoreHoliday.openTime, copy.getFlags(BAk255StoreHoliday.openTime) & ~1);        	
	      copy.setFlags(BAk255StoreHoliday.startDate, copy.getFlags(BAk255StoreHoliday.startDate) & ~1);
	      
	      // Default start is the current moment, with open 08:00 and close 18:00; any field can be
	      // edited because bit 1 was cleared above.
	      copy.setStartDate(BAbsTime.now());
	      copy.setOpenTime(BTime.make(8,0,0));
	      copy.setCloseTime(BTime.make(18,0,0));
	      
		  return copy;
      }
      
      return super.getActionParameterDefault(action);
    }
    
    /**
     * The parent is cast to BAk255Device without a check, so a different parent type throws
     * ClassCastException; with no parent or no network the action falls back to normal invocation.
     */
    public IFuture post(Action action, BValue arg, Context cx)
    {
      if (action.equals(readHolidays)
    		  || action.equals(addHoliday))
      {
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

	public void doReadHolidays()
	{
		// The request is built before the device check, but it is only sent when the device has a
		// network; communicateSync blocks until the exchange completes.
		BAk255ReadStoreHolidaysRequest req = new BAk255ReadStoreHolidaysRequest(this);
		
		BAk255Device device = (BAk255Device)this.getParent();
		
		if (device != null && device.getNetwork() != null)
		{
		  DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
		}
	}
	
	public void doAddHoliday(BAk255StoreHoliday holiday)
	{
		System.out.println("doAddHoliday() invoked");
		
		// The write must finish before the re-read, so that the children reflect what the device
		// now stores.
		BAk255StoreHoliday.doAddHoliday(getDevice(), holiday);
		
		this.doReadHolidays();
	}
	
	public BAk255Device getDevice()
	{
	  return (BAk255Device)this.getParent();	
	}
	
	public void decodeXElem(XElem root)
	{
		XElem[] elems = root.elems();
		// Collects every id seen in this response; the pruning step after the loop uses it.
		HashSet reported = new HashSet();
		for (int i=0; i<elems.length; i++)
		{
		  if (elems[i].name().equals("holiday_count"))
		  {
	        // A non-numeric count makes parseInt throw, which stops decoding the rest of the
	        // response.
	        setHolidayCount(Integer.parseInt(elems[i].content(0).toString()));	
		  }
		  
		  if (elems[i].name().equals("holiday"))
		  {
		  	XElem[] values = elems[i].elems();
		  	BAk255StoreHoliday holiday = new BAk255StoreHoliday();
		  	for (int j=0; j<values.length; j++)
		  	{
		  	  // Each pass decodes the whole values array, so the same fields are set once for each
		  	  // child element; later passes overwrite with identical values.
		  	  holiday.decodeXElem(values);	
		  	}
		  	
	        // End is start plus durationDays × 24 hours. For example, a start of Dec 24 with a
	        // duration of 2 gives Dec 26 at 00:00.
	        BAbsTime endTime = holiday.getStartDate().add(BRelTime.makeHours(holiday.getDurationDays()*24));
	        System.out.println("holiday"+holiday.getId()+" dur ="+holiday.getDurationDays() + " start = "+holiday.getStartDate() + " end ="+endTime);
	        // if end time is not after right now set to next year
	        if (!endTime.isAfter(BAbsTime.now()))
	        {
	          // Only the start date moves forward; the duration stays the same, so the holiday
	          // keeps its length in the next year.
	          holiday.setStartDate(holiday.getStartDate().nextYear());	
	        }
		  	
		  	reported.add(new Integer(holiday.getId()));
		  	// Children are matched by their id property, not by slot name. A new child with id 3
		  	// is added as "holiday3", while an existing one is updated in place through copyFrom.
		  	BAk255StoreHoliday oldHoliday = this.getHoliday(holiday.getId());
		  	if (oldHoliday == null)
		  	{
		  	  this.add("holiday"+holiday.getId(), holiday);
		  	}  	 
		  	else
		  	{
		  	  oldHoliday.copyFrom(holiday);	
		  	} 
		  }
		}
		
		// When there are more children than holidayCount, children whose id was not reported are
		// removed.
		BAk255StoreHoliday[] oldHolidays = (BAk255StoreHoliday[])this.getChildren(BAk255StoreHoliday.class);
		
		int count = this.getHolidayCount();
		// Pruning runs only when there are more children than the count. For example, with a count
		// of 3, five children with ids 1–5 and ids 1, 2, 3 reported, children 4 and 5 are removed.
		// With no more children than the count, nothing is removed, even if some were not
		// reported.
		if (oldHolidays.length > count)
		{
		  // delete extraneous old holidays
		  for (int i=0; i<oldHolidays.length; i++)
		  {
		  	if (!reported.contains(new Integer(oldHolidays[i].getId()))) this.remove(oldHolidays[i]);	
		  }
		}
		
	}
	
	public BAk255StoreHoliday getHoliday(int id)
	{
	  // Linear search that returns the first child whose id matches, or null if none does.
	  BAk255StoreHoliday[] kids = (BAk255StoreHoliday[])this.getChildren(BAk255StoreHoliday.class);
	  for (int i=0; i<kids.length; i++)
	  {
	    if (kids[i].getId() == id)
	    {
	      return kids[i];	
	    }  
	  }
	  return null;
	}
}
