package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteStoreHolidayRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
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

/**
 * Component for containing open/close and date info for a holiday.
 */
public class BAk255StoreHoliday extends BComponent
{
	
/////////////////////////////////////////////////////////
//  Type information
/////////////////////////////////////////////////////////

  public static BFacets DATE_FACETS = BFacets.make("showTime",
                                                   BBoolean.make(false),
                                                   "showTimeZone",
                                                   BBoolean.make(false));

  ////////////////////////////////////////////////////////////////
  // Property "descriptor"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code descriptor} property.
   * @see #getDescriptor
   * @see #setDescriptor
   */
  public static final Property descriptor = newProperty(1, "", null);
  
  /**
   * Get the {@code descriptor} property.
   * @see #descriptor
   */
  public String getDescriptor() { return getString(descriptor); }
  
  /**
   * Set the {@code descriptor} property.
   * @see #descriptor
   */
  public void setDescriptor(String v) { setString(descriptor, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "id"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code id} property.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(1, 0, null);
  
  /**
   * Get the {@code id} property.
   * @see #id
   */
  public int getId() { return getInt(id); }
  
  /**
   * Set the {@code id} property.
   * @see #id
   */
  public void setId(int v) { setInt(id, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "startDate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code startDate} property.
   * @see #getStartDate
   * @see #setStartDate
   */
  public static final Property startDate = newProperty(1, BAbsTime.NULL, DATE_FACETS);
  
  /**
   * Get the {@code startDate} property.
   * @see #startDate
   */
  public BAbsTime getStartDate() { return (BAbsTime)get(startDate); }
  
  /**
   * Set the {@code startDate} property.
   * @see #startDate
   */
  public void setStartDate(BAbsTime v) { set(startDate, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "durationDays"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code durationDays} property.
   * @see #getDurationDays
   * @see #setDurationDays
   */
  public static final Property durationDays = newProperty(1, 1, null);
  
  /**
   * Get the {@code durationDays} property.
   * @see #durationDays
   */
  public int getDurationDays() { return getInt(durationDays); }
  
  /**
   * Set the {@code durationDays} property.
   * @see #durationDays
   */
  public void setDurationDays(int v) { setInt(durationDays, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "openTime"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code openTime} property.
   * @see #getOpenTime
   * @see #setOpenTime
   */
  public static final Property openTime = newProperty(1, BTime.make(2, 0, 0), BAk255OpenCloseHours.TIME_FACETS);
  
  /**
   * Get the {@code openTime} property.
   * @see #openTime
   */
  public BTime getOpenTime() { return (BTime)get(openTime); }
  
  /**
   * Set the {@code openTime} property.
   * @see #openTime
   */
  public void setOpenTime(BTime v) { set(openTime, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "closeTime"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code closeTime} property.
   * @see #getCloseTime
   * @see #setCloseTime
   */
  public static final Property closeTime = newProperty(1, BTime.make(2, 0, 0), BAk255OpenCloseHours.TIME_FACETS);
  
  /**
   * Get the {@code closeTime} property.
   * @see #closeTime
   */
  public BTime getCloseTime() { return (BTime)get(closeTime); }
  
  /**
   * Set the {@code closeTime} property.
   * @see #closeTime
   */
  public void setCloseTime(BTime v) { set(closeTime, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "modify"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code modify} action.
   * @see #modify(BComponent)
   */
  public static final Action modify = newAction(16, new BComponent(), null);
  
  /**
   * Invoke the {@code modify} action.
   * @see #modify
   */
  public void modify(BComponent parameter) { invoke(modify, parameter, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255StoreHoliday.class);
	
	
	
/////////////////////////////////////////////////////////
//  Implementation
/////////////////////////////////////////////////////////
	
	public BValue getActionParameterDefault(Action action)
    { 
      // The modify dialog is seeded with a copy of this holiday, so the user edits from the
      // current values instead of from blank defaults.
      if (action.equals(modify)) 
      {
      	BAk255StoreHoliday copy = (BAk255StoreHoliday)newCopy();
      	
        // clear flag 1 so the fields are editable in the action dialog
        copy.setFlags(closeTime, copy.getFlags(closeTime) & ~1);
        // Every field the device stores is made editable here. The id is left as copied, since it
        // names which device holiday gets written.
        copy.setFlags(descriptor, copy.getFlags(descriptor) & ~1);
        copy.setFlags(durationDays, copy.getFlags(durationDays) & ~1);
        copy.setFlags(openTime, copy.getFlags(openTime) & ~1);        	
        copy.setFlags(startDate, copy.getFlags(startDate) & ~1);
        
	    return copy;
      }
      
      return super.getActionParameterDefault(action);
    }    
  
    /**
     * Walks up the whole parent chain rather than checking one level, so a holiday still finds its
     * device when it sits under the holidays container. Returns null when detached or not under a
     * device, and callers skip communication in that case.
     */
    public BAk255Device getDevice()
  	{
  	  BComplex parent;
  	  for (parent = getParent(); parent != null; parent = parent.getParent())
  	  {
  	  	if (parent instanceof BAk255Device)
  	  	{
  	  	  return (BAk255Device)parent;	
  	  	}    
  	  }
  	  return null;
    }
    
	public void doModify(BComponent params)
	{
      System.out.println("doModify with: " + params);
	  
	  BAk255Device device = getDevice();
	  if (device != null)
	  {
	  	// The request gets both this holiday and the edited copy. The copy passed in as params is
	  	// the one holding the new values.
	  	BAk255WriteStoreHolidayRequest req = new BAk255WriteStoreHolidayRequest(device, this, (BAk255StoreHoliday)params);
	  	if (device.getNetwork() != null)
	  	{
          // The write runs synchronously, so the reread below sees the device state after the
          // write completes.
          DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);	  	}
	  }
	  
	  // Rereading refreshes every sibling holiday from the device. It assumes the parent is a
	  // BAk255StoreHolidays. If it is not, the cast throws, that exception is swallowed, and the
	  // list is simply left stale.
	  try {
		  ((BAk255StoreHolidays)getParent()).readHolidays();
	  }
	  catch (Exception ae)
	  {
		  
	  }
	  
	}
	
	/**
	 * This is static so the holidays container can write a brand-new holiday that is not yet in
	 * the tree. Here the same object serves as both target and new values. A null device sends
	 * nothing.
	 */
	public static void doAddHoliday(BAk255Device device, BAk255StoreHoliday holiday)
	  {
	    System.out.println("doAddHoliday with: " + holiday);
		  
		  if (device != null)
		  {
		  	BAk255WriteStoreHolidayRequest req = new BAk255WriteStoreHolidayRequest(device, holiday, holiday);
		  	if (device.getNetwork() != null)
		  	{
	          DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);	  	}
		  }
	  }
    
    public IFuture post(Action action, BValue arg, Context cx)
    {
      // Only modify is rerouted onto the network's async queue, keeping device I/O off the
      // caller's thread. Without a device or network it falls back to the default post.
      if (action.equals(modify))
      {
        BAk255Device device = getDevice();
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
    
   /**
    * Expects the child elements of one holiday element. The start element must be decoded before
    * end, because the end is turned into a day count relative to the current start date.
    */
   public void decodeXElem(XElem[] elems) {
		for (int i=0; i < elems.length; i++)
		{
			String value = "";
			// A missing or empty text node leaves value as "". For id that makes parseInt throw.
			try
			{
			  value = elems[i].text(0).toString();	
			}
			catch (Exception e)
			{
			  
			}
			
			String elemName = elems[i].name();
			if (elemName.equals("id")) 
			{
			  setId(Integer.parseInt(value));
			}
			else if (elemName.equals("desc"))
			{
			  setDescriptor(value);	
			}
			else if (elemName.equals("start"))
			{
			  setStartDate(ParseUtil.parseHoliday(value));
			}
			else if (elemName.equals("end"))
			{
			  BAbsTime end = ParseUtil.parseHoliday(value);
			  // Duration is the whole-day distance from start to end. For example, a start of the
			  // 1st and an end of the 3rd give durationDays 2.
			  BRelTime delta = getStartDate().delta(end);				
			  setDurationDays(delta.getDays());	
			}
			else if (elemName.equals("open"))
			{
			  setOpenTime(ParseUtil.parseTime(value));
			}
			else if (elemName.equals("close"))
			{
			  setCloseTime(ParseUtil.parseTime(value));	
			}
		}
	
   }
   
}
