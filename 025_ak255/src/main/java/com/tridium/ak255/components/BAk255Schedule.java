package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadScheduleDetailRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BScheduleUsageEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 *
 * Skeleton for BAk255Schedule
 *
 */
public class BAk255Schedule
    extends BComponent
{
    /*-
    class BAk255Schedule
    {
        properties
        {
            descriptor : String
            scheduleStatus : String
            scheduleId : int
            usage : BScheduleUsageEnum
            stagger : boolean
            enable : boolean
            defrostStartTime : BAbsTime
            defrostInterval : int
               facets { [ BFacets.UNITS , BUnit.getUnit("minute") ] }
            numberOfSchedules : int
        }
 
       actions
       {
          read()
       }
    }
    -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "descriptor"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>descriptor</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getDescriptor
 * @see com.tridium.ak255.components.BAk255Schedule#setDescriptor
 */
public static final Property descriptor = newProperty(1, "", null);

/**
 * Get the <code>descriptor</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#descriptor
 */
public String getDescriptor() { return getString(descriptor); }

/**
 * Set the <code>descriptor</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#descriptor
 */
public void setDescriptor(String v) { setString(descriptor, v, null); }

////////////////////////////////////////////////////////////////
// Property "scheduleStatus"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>scheduleStatus</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getScheduleStatus
 * @see com.tridium.ak255.components.BAk255Schedule#setScheduleStatus
 */
public static final Property scheduleStatus = newProperty(1, "", null);

/**
 * Get the <code>scheduleStatus</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#scheduleStatus
 */
public String getScheduleStatus() { return getString(scheduleStatus); }

/**
 * Set the <code>scheduleStatus</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#scheduleStatus
 */
public void setScheduleStatus(String v) { setString(scheduleStatus, v, null); }

////////////////////////////////////////////////////////////////
// Property "scheduleId"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>scheduleId</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getScheduleId
 * @see com.tridium.ak255.components.BAk255Schedule#setScheduleId
 */
public static final Property scheduleId = newProperty(1, 0, null);

/**
 * Get the <code>scheduleId</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#scheduleId
 */
public int getScheduleId() { return getInt(scheduleId); }

/**
 * Set the <code>scheduleId</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#scheduleId
 */
public void setScheduleId(int v) { setInt(scheduleId, v, null); }

////////////////////////////////////////////////////////////////
// Property "usage"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>usage</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getUsage
 * @see com.tridium.ak255.components.BAk255Schedule#setUsage
 */
public static final Property usage = newProperty(0, BScheduleUsageEnum.misc, null);

/**
 * Get the <code>usage</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#usage
 */
public BScheduleUsageEnum getUsage() { return (BScheduleUsageEnum)get(usage); }

/**
 * Set the <code>usage</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#usage
 */
public void setUsage(BScheduleUsageEnum v) { set(usage, v, null); }

////////////////////////////////////////////////////////////////
// Property "stagger"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>stagger</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getStagger
 * @see com.tridium.ak255.components.BAk255Schedule#setStagger
 */
public static final Property stagger = newProperty(0, false, null);

/**
 * Get the <code>stagger</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#stagger
 */
public boolean getStagger() { return getBoolean(stagger); }

/**
 * Set the <code>stagger</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#stagger
 */
public void setStagger(boolean v) { setBoolean(stagger, v, null); }

////////////////////////////////////////////////////////////////
// Property "enable"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>enable</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getEnable
 * @see com.tridium.ak255.components.BAk255Schedule#setEnable
 */
public static final Property enable = newProperty(0, false, null);

/**
 * Get the <code>enable</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#enable
 */
public boolean getEnable() { return getBoolean(enable); }

/**
 * Set the <code>enable</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#enable
 */
public void setEnable(boolean v) { setBoolean(enable, v, null); }

////////////////////////////////////////////////////////////////
// Property "defrostStartTime"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>defrostStartTime</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getDefrostStartTime
 * @see com.tridium.ak255.components.BAk255Schedule#setDefrostStartTime
 */
public static final Property defrostStartTime = newProperty(0, BAbsTime.NULL, null);

/**
 * Get the <code>defrostStartTime</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#defrostStartTime
 */
public BAbsTime getDefrostStartTime() { return (BAbsTime)get(defrostStartTime); }

/**
 * Set the <code>defrostStartTime</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#defrostStartTime
 */
public void setDefrostStartTime(BAbsTime v) { set(defrostStartTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "defrostInterval"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>defrostInterval</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getDefrostInterval
 * @see com.tridium.ak255.components.BAk255Schedule#setDefrostInterval
 */
public static final Property defrostInterval = newProperty(0, 0, BFacets.makeInt( BUnit.getUnit("minute") ));

/**
 * Get the <code>defrostInterval</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#defrostInterval
 */
public int getDefrostInterval() { return getInt(defrostInterval); }

/**
 * Set the <code>defrostInterval</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#defrostInterval
 */
public void setDefrostInterval(int v) { setInt(defrostInterval, v, null); }

////////////////////////////////////////////////////////////////
// Property "numberOfSchedules"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>numberOfSchedules</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#getNumberOfSchedules
 * @see com.tridium.ak255.components.BAk255Schedule#setNumberOfSchedules
 */
public static final Property numberOfSchedules = newProperty(1, 0, null);

/**
 * Get the <code>numberOfSchedules</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#numberOfSchedules
 */
public int getNumberOfSchedules() { return getInt(numberOfSchedules); }

/**
 * Set the <code>numberOfSchedules</code> property.
 * @see com.tridium.ak255.components.BAk255Schedule#numberOfSchedules
 */
public void setNumberOfSchedules(int v) { setInt(numberOfSchedules, v, null); }

////////////////////////////////////////////////////////////////
// Action "read"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>read</code> action.
 * @see com.tridium.ak255.components.BAk255Schedule#read()
 */
public static final Action read = newAction(16, null);

/**
 * Invoke the <code>read</code> action.
 * @see com.tridium.ak255.components.BAk255Schedule#read
 */
public void read() { invoke(read, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BAk255Schedule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public IFuture post(Action action, BValue arg, Context context) 
  {
    // Only the read action is queued on the network's async worker, so the request runs off the
    // caller's thread. Any other action, and read when no device or network is found, goes through
    // the normal BComponent post.
    if (action.equals(read))
    {
       BAk255Device ak255Device = getDevice();
       if (ak255Device != null)
       {
          // The cast assumes the device's network is a BAk255Network. A device under any other
          // network type throws ClassCastException here.
          BAk255Network ak255Network = (BAk255Network)ak255Device.getNetwork();
          if (ak255Network != null)
          {
             return ak255Network.postAsync(new Invocation(this, action, arg, context));
          }
       }
    }      
    
    return super.post(action, arg, context);
  }  
  
  /**
   * Runs when the read action is invoked. It sends a detail request for this schedule and waits
   * for the reply. The request is built before the device is checked, so nothing is sent when
   * there is no device or network.
   */
  public void doRead()
  {
    // Create BAk255Request here
    BAk255ReadScheduleDetailRequest req = new BAk255ReadScheduleDetailRequest(this);
    // The device is looked up again here, because the tree may have changed between post and
    // execution.
    BAk255Device ak255Device = getDevice();
    
    if (ak255Device != null)
    {
      BAk255Network ak255Network = (BAk255Network)ak255Device.getNetwork();
      if (ak255Network != null)
      {
         // send it
         DdfRequestUtil.communicateSync(ak255Device.getDdfCommunicator(),req);
      }   
    }
      
  }
  
  /**
   * Assumes this schedule sits exactly two levels below its device. The grandparent must be a
   * BAk255Device, or the cast throws ClassCastException. A missing parent or grandparent throws
   * NullPointerException and does not return null.
   */
  public BAk255Device getDevice()
  {
     BAk255Device dev = (BAk255Device)getParent().getParent();
     return dev;
  }

  
  /**
   * Fills this schedule from a schedule element, matching child tags by name. Tags not listed are
   * skipped. Each "sch_detail" inside <schedules> gets its own BAk255ScheduleEntry child.
   */
  public void decodeXElem(XElem schedElem)
  {
    String tag = "";
    BAk255ScheduleEntry schedEntry = null;
    
    XElem[] elems = schedElem.elems();
    for (int schedIndex = 0; schedIndex < elems.length; schedIndex++)
    {
       tag = elems[schedIndex].name();
       String content = "";
       System.out.println("schedXelem name i = " + tag);
       
       try
       {
         // An element with no content is read as "". A number tag that is empty then fails its
         // integer parse below.
         content = elems[schedIndex].content(0).toString();
       }
       catch (Exception e)
       {
         content = "";
       }
       
       if (tag.equals("id"))
       {
          // A non-numeric id throws NumberFormatException and stops decoding of every later tag.
          setScheduleId(Integer.parseInt(content));
       }
       else if (tag.equals("desc"))
       {
          setDescriptor(content);
       }
       else if (tag.equals("usage"))
       {
          BScheduleUsageEnum usage = ParseUtil.parseScheduleUsage(content);
          setUsage(usage);
       }
       else if (tag.equals("stagger"))
       {
          // Only the exact lowercase "yes" gives true. "Yes", "1", "true" and empty all give
          // false.
          boolean isStagger = (content.equals("yes")?true:false);
          setStagger(isStagger);
       }         
       else if (tag.equals("enable"))
       {
          boolean isEnable = (content.equals("yes")?true:false);
          setEnable(isEnable);
       }         
       else if (tag.equals("def_start_time"))
       {
          // The date and integer formats are decided by ParseUtil, and this method adds no checks
          // of its own.
          BAbsTime defrostStartTime = ParseUtil.parseDateTime(content);
          setDefrostStartTime(defrostStartTime);
       }
       else if (tag.equals("def_interval"))
       {
          int defrostInterval = ParseUtil.parseInteger(content);
          setDefrostInterval(defrostInterval);
       }
       else if (tag.equals("status"))
       {
          setScheduleStatus(content);
       }         
       else if (tag.equals("schedules"))
       {
          XElem[] xSchedules = elems[schedIndex].elems();
          XElem[] xSchedDetails = null;
          // The index counts every child of <schedules>, including sch_number. Entry names follow
          // that position, not a count of sch_detail elements. When sch_number comes first, the
          // details become sch1, sch2 and so on, and there is no sch0.
          for (int index = 0; index < xSchedules.length; index++)
          {
            if (xSchedules[index].name().equals("sch_number"))
            {
              // sch_number drives the trimming below. If it is missing, the count keeps the value
              // from the previous decode.
              setNumberOfSchedules(Integer.parseInt(xSchedules[index].content(0).toString()));
            }
            
            if (xSchedules[index].name().equals("sch_detail"))
            {
                // system will check if BAk255ScheduleEntry even exists yet            
                schedEntry = null;
                try
                {
                   // Reuses an entry already present at this name so repeat reads update it in
                   // place. A slot with this name that is not a BAk255ScheduleEntry throws
                   // ClassCastException, which is caught, and then add fails because the name is
                   // taken.
                   schedEntry = (BAk255ScheduleEntry)get("sch" + index);
                }
                catch (Exception e)
                {
                   schedEntry = null;
                }
                
                if (schedEntry == null)
                {
                   // add returns the property it created, and get returns the new child, so
                   // schedEntry points at the live entry.
                   schedEntry = (BAk255ScheduleEntry)get(add("sch" + index, new BAk255ScheduleEntry()));
                }
                                  
                xSchedDetails = xSchedules[index].elems();
                schedEntry.decodeXElem(xSchedDetails);
              
            }
          }
     
          // correct for fewer schedule entries
          BAk255ScheduleEntry[] schedEntries = (BAk255ScheduleEntry[])this.getChildren(BAk255ScheduleEntry.class);
          // Entries past the reported count are removed, in child order. With 5 entries and
          // sch_number 3, the fourth and fifth children are removed. Because the names are
          // position-based, the entries kept are not always the ones just decoded.
          int numSchedsFound = getNumberOfSchedules();
          if (schedEntries.length > numSchedsFound)
          {
            for (int i = numSchedsFound; i < schedEntries.length; i++)
            {  
              remove(schedEntries[i]);
            }  
          }
      }
    }     
  }
  
  
  /**
   * Constructor
   */
  public BAk255Schedule()
  {
  }  
      
  /**
   * Constructor
   */
  public BAk255Schedule(int schedNumber)
  {
    // Only the id is set. The other properties keep their defaults until decodeXElem or a read
    // fills them.
    setScheduleId(schedNumber);
 
  }    

}
