package com.tridium.obix.driver.schedule;

import javax.baja.obix.driver.BObixClient;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import obix.Abstime;
import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Uri;

/**
 * BR2ScheduleDeviceExt contains configuration 
 * data for data export  
 */
public class BR2ScheduleDeviceExt
  extends BObixScheduleDeviceExt
{
///////////////////////////////////////////////////////////////////////////
//Properties
///////////////////////////////////////////////////////////////////////////
                                             
  /**
   * Slot for the <code>eventsPerUpdate</code> property.
   * maximum number of events per update        
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#getEventsPerUpdate
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#setEventsPerUpdate
   */
  public static final Property eventsPerUpdate = 
    newProperty(0, 25, BFacets.makeInt(0,50));
  
  /**
   * Slot for the <code>maxLookAheadDays</code> property.
   * describes how far into the future events should be generated 
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#getMaxLookAheadDays
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#setMaxLookAheadDays
   */
  public static final Property maxLookAheadDays = 
    newProperty(0, 30, BFacets.makeInt(BUnit.getUnit("day"), 1,90));
  
  /**
   * Slot for the <code>forceEventAtMidnight</code> property.
   * splits events at each midnight 
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#getForceEventAtMidnight
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#setForceEventAtMidnight
   */
  public static final Property forceEventAtMidnight =
    newProperty(0, true, null);
  
///////////////////////////////////////////////////////////////////////////
//Attribute Accessors
///////////////////////////////////////////////////////////////////////////

  /*---------------------------------------------------------------------------
   * EventsPerUpdate Property
   *---------------------------------------------------------------------------*/
  /**
   * Get the EventsPerUpdate property.
   * Maximum number of events per update
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#eventsPerUpdate
   */
  public int getEventsPerUpdate() { return getInt(eventsPerUpdate); }

  /**
   * Set the EventsPerUpdate property.
   * Maximum number of events per update
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#eventsPerUpdate
   */
  public void setEventsPerUpdate(int v){ setInt(eventsPerUpdate, v, null); }

  /*---------------------------------------------------------------------------
   * MaxLookAheadDays Property
   *-------------------------------------------------------------------------*/
  /**
   * Number of days into the future that schedule should be generated.
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#maxLookAheadDays
   */
  public int getMaxLookAheadDays() { return getInt(maxLookAheadDays); }

  /**
   * Number of days into the future that schedule should be generated.
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#maxLookAheadDays
   */
  public void setMaxLookAheadDays(int v){ setInt(maxLookAheadDays, v, null); }

  /*---------------------------------------------------------------------------
   * ForceEventAtMidnight Property
   *-------------------------------------------------------------------------*/
  /**
   * Whether events are split at each midnight.
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#forceEventAtMidnight
   */
  public boolean getForceEventAtMidnight() { return getBoolean(forceEventAtMidnight); }

  /**
   * Whether events are split at each midnight.
   * @see com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt#forceEventAtMidnight
   */
  public void setForceEventAtMidnight(boolean v){ setBoolean(forceEventAtMidnight, v, null); }
  
///////////////////////////////////////////////////////////////////////////
//Component Framework
///////////////////////////////////////////////////////////////////////////

  /** 
   * Get the type of this component.
   */
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////////////////
  //Format Specific Logic
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * Toplevel entry for schedule export. 
   */
  public void execute(BObixScheduleExport export) 
  {
    BObixClient client = getObixClient();
    List eventList = new List("eventList", eventContract);
    
      // A non-boolean schedule returns silently without sending anything, so the subordinate
      // expiry is not updated.
      BAbstractSchedule obixSchedule = export.getSchedule();
      if (!(obixSchedule instanceof BBooleanSchedule)) return;

      BBooleanSchedule schedule = (BBooleanSchedule)obixSchedule;
      
      // Events start at midnight today (BTime.DEFAULT), not now, so today's earlier transitions
      // are included.
      BAbsTime t0 = BAbsTime.make(BAbsTime.now(), BTime.DEFAULT);
      BAbsTime t1;
      // The look-ahead window in hours; with 30 days the end is 720 hours past today's midnight.
      BAbsTime te = t0.add(BRelTime.makeHours(getMaxLookAheadDays()*24));
      int n = 0;
      
      if (getForceEventAtMidnight())
      { 
        // Each loop either adds events or ends; n caps the total list size at eventsPerUpdate.
        while(t0.isBefore(te) && n < getEventsPerUpdate())
        {
          t1 = schedule.nextChange(t0);        
          boolean v0 = getValue(schedule, t0);
          if (t1 == null)
          {
            // nextChange returned no further change, so the current value holds indefinitely; the
            // remaining slots are filled with whole days.
            if (getLog().isTraceOn()) System.out.println("t1 is null! add full days at default for remaining events");
            //add full days at default for remaining events
            while (n++ < getEventsPerUpdate())
            {
              // A true day is sent as midnight to next midnight; a false day becomes a zero-length
              // event at its start.
              if (v0) addEvent(schedule, t0, BAbsTime.make(t0.nextDay(), BTime.DEFAULT), eventList);
              else addEvent(schedule, t0, t0, eventList);
              t0 = BAbsTime.make(t0.nextDay(), BTime.DEFAULT);
            }
            break;
          }
          if (getLog().isTraceOn()) System.out.println("while("+n+"): t0="+t0+" t1="+t1+" v="+v0);
          
          //add new events for each day up to second to last day, limit by max
          while (!t0.dateEquals(t1) && n < getEventsPerUpdate())
          {
            BAbsTime midnight = BAbsTime.make(t0.nextDay(), BTime.DEFAULT);
            addEvent(schedule, t0, v0?midnight:t0, eventList);
            t0 = midnight;
            n++;
          }
          //now add t0 to t1, if t0=t1 (ie both at 12am, event ends an day)
          addEvent(schedule, t0, v0?t1:t0, eventList);
          n++;
          t0 = t1;
        }
      }
      else
      {
          // fails early if the schedule output is not boolean
          getValue(schedule, t0);
          while(t0.isBefore(te) && n < getEventsPerUpdate())
          {
            // nextChange may return null here; the current value then holds to the window end.
            t1 = schedule.nextChange(t0);
            if (t1 == null) t1 = te;
            // Without midnight splitting only true intervals are sent; false intervals are omitted
            // and do not count toward n.
            if (getValue(schedule, t0)) 
            {
              n++;
              addEvent(schedule, t0, t1, eventList);
            }
            t0 = t1;
          }
      }
      //write
      if (getLog().isTraceOn()) 
      {
        System.out.println("\n\neventList from execute():");
        eventList.dump();
      }      
      // The subordinate's schedule op returns its expiry time, which doExecute compares against
      // the next trigger.
      Abstime subExpires = (Abstime)client.obixInvoke( new Uri(export.getSubordinate()+".schedule"), eventList);
      export.setSubordinateExpires(BAbsTime.make(subExpires.getMillis()));          
  }
  
  /**
   * @return Uri for schedule.
   */
  public Uri getScheduleContract()
  {
    return contract;
  }

  /**
   * Adds an event from t0 to t1, named after the special event that
   * supplies the output at t0, or "defaultOutput". Returns t1.
   */
    private final BAbsTime addEvent(BWeeklySchedule schedule, 
                                    BAbsTime t0, BAbsTime t1, List eventList)
    {
      String eventName = "defaultOutput";
    
      BAbstractSchedule outputSource = schedule.getOutputSource(t0);
      if (outputSource != schedule) {
        // The event is named after the grandparent of the schedule supplying the output at t0.
        eventName = outputSource.getParent().getParent().getName();
      } 
      
      
      addEvent(eventList, eventName, makeEvent(t0, t1));
      return t1;
    }
   
    private final void addEvent(List eventList, String name, Obj event)
    {
       // Names must be unique in the obix list, so duplicates get the first free numeric suffix,
       // for example defaultOutput, defaultOutput1, defaultOutput2.
       if (eventList.get(name) != null)
        {
          //find a free suffix-number for the event name
          int i = 0;
          Obj found = eventList.get(name);
          while( found != null) {
            found = eventList.get(name+ ++i);
          }
          eventList.add(name+i, event);
        }
        else
          eventList.add(name, event);
    }
    
    private final boolean getValue(BControlSchedule schedule, BAbsTime time)
    {
      BStatusValue out = schedule.getOutput(time);
      if (out instanceof BIBoolean)
      {
        boolean b = false;
        // A null boolean output counts as false, so it produces a zero-length or omitted event.
        if (!out.isNull())
        {
          b = ((BIBoolean)out).getBoolean();
        }
        return b;
      }
      else
      {
        // Any non-boolean output is rejected; doExecute catches this and fails the export.
        throw new IllegalArgumentException("Obix Schedule Export must reference BooleanSchedule type!");
      }
    }
    
    private final Obj makeEvent(BAbsTime t0, BAbsTime t1)
    {
      Obj event = new Obj();
      event.setIs( eventContract );
      event.add("dtstart", new Abstime( t0.getMillis() ));
      event.add("dtend", new Abstime( t1.getMillis() ));
      return event;
    }
  
/////////////////////////////////////////////////////////////////////////////
//Fields
/////////////////////////////////////////////////////////////////////////////
  
  private static Uri contract = new Uri("/obix/def/tridium.apps.ScheduleNode");
  private static Uri eventContractUri = new Uri("/obix/def/tridiumx.obix.ScheduleEvent");
  private static Contract eventContract = new Contract(new Uri[] {eventContractUri} );
  
///////////////////////////////////////////////////////////////////////////
//Type
///////////////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BR2ScheduleDeviceExt.class);
  
}
