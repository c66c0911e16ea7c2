package javax.baja.alarm;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BCompositeTopic;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;

/**
 * BAlarmRecipient is the abstract alarm routing base service for 
 * delivering alarms and acknowledgements to a variety of destinations. 
 * BAlarmRecipient defines four properties which are used to filter 
 * what gets sent to this recipient and two actions which handle notification.
 * <p>
 * Each BAlarmRecipient may define a list of "subscribed" BAlarmClass
 * components by linking BAlarmClass.alarm() or BAlarmClass.escalatedAlarm<1,2,3>()
 * to property slots.
 */
public abstract class BAlarmRecipient
  extends BComponent
  { 

////////////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////////////
  
  /* 
  <code>
  property BTimeRange timeRange = new BTimeRange()
  </code>
  */
  public final static Property timeRange = newProperty(0, new BTimeRange(), null);
  public BTimeRange getTimeRange() { return (BTimeRange) get(timeRange); }
  public void setTimeRange(BTimeRange v) { set(timeRange, v, null); }
    
  /* 
  <code>
  property BDaysOfWeekBits daysOfWeek = BDaysOfWeekBits.DEFAULT
  </code>
  */
  public final static Property daysOfWeek = newProperty(0, BDaysOfWeekBits.DEFAULT, null);
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits) get(daysOfWeek); }
  public void setDaysOfWeek(BDaysOfWeekBits v) { set(daysOfWeek, v, null); }
      
  /* 
  <code>
  property BAlarmTransitionBits transitions = BAlarmTransitionBits.ALL
  </code>
  */
  public final static Property transitions = newProperty(0, BAlarmTransitionBits.ALL, null);
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits) get(transitions); }
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v, null); }
      
  /* 
  <code>
  property boolean routeAcks = true
  </code>
  */
  public final static Property routeAcks = newProperty(0, true, null);
  public boolean getRouteAcks() { return getBoolean(routeAcks); }
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }
      
////////////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////////////        
    
  /* 
  <code>
  action void routeAlarmAck(BAlarmRecord record)
  </code>
  */
  public final static Action routeAlarmAck = newAction(4, new BAlarmRecord(), null);
  public void routeAlarmAck(BAlarmRecord record) { invoke(routeAlarmAck, record, null); }
    
  /* 
  <code>
  action void routeAlarm(BAlarmRecord alarm)
  </code>
  */
  public final static Action routeAlarm = newAction(8, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord alarm) { invoke(routeAlarm, alarm, null); }
       
////////////////////////////////////////////////////////////////////////
// Topics 
////////////////////////////////////////////////////////////////////////        
  
  /**
   * This topic is fired with the alarm each time a new unacked alarm 
   * has been delivered to this recipient.
   */
  public final static Topic newUnackedAlarm = newTopic(4, null);
    
////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////     

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmRecipient.class);
  
  /**
   * This topic is fired with the alarm each time a new unacked alarm 
   * has been delivered to this recipient.
   */
  public void fireNewUnackedAlarm(BAlarmRecord v) { fire(newUnackedAlarm, v, null); }

////////////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////////////   
  
  public BAlarmRecipient()
  {
  }
  
  /** 
   * Pass the alarm to handleAlarm() if it is accepted by accept().
   */
  public final void doRouteAlarm(BAlarmRecord alarm)
  {
    // Acceptance is checked here, so subclasses only see alarms that pass the day, time,
    // transition and ack filters; handleAlarm() is never called for a rejected alarm.
    if (accept(alarm)) handleAlarm(alarm);
  }

  /** Acknowledge the alarm through the AlarmService. */
  public void doRouteAlarmAck(BAlarmRecord alarm)
  {
    try
    {
      // The service is looked up on every ack rather than cached, so an ack routed before the
      // AlarmService is present only logs a warning and is dropped.
      BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
      alarmService.doAckAlarm(alarm);
    }
    catch (ServiceNotFoundException e)
    {
      logger.warning("BAlarmRecipient: cannot find AlarmService");
      e.printStackTrace();
    }
    catch (Exception e)
    {
      logger.warning("BAlarmRecipient: cannot resolve alarm source for: " + alarm);
      e.printStackTrace();
    }
  }
  
  /** 
   * Each BAlarmRecipient component must implement handleAlarm()
   * to deliver alarms in an appropriate manner.
   * It is called from doRouteAlarm() for accepted alarms.
   */
  public abstract void handleAlarm(BAlarmRecord alarm);
  
  /**
   * Return array of subscribed BAlarmClass names.
   */
  public String[] getSubscribedAlarmClasses()
  {
    return getSubscribedAlarmClasses("alarm");
  }
  
  /**
   * Return array of subscribed BAlarmClass names which have specified
   * escalated alarm class.  If level < 1||level > 3, an empty 
   * array is returned.
   */
  public String[] getSubscribedEscalatedAlarmClasses(int level)
  {    
    // Only escalation levels 1 to 3 map to escalatedAlarm1..3 slots, so any other level returns an
    // empty array rather than querying a slot that does not exist.
    if (level < 1 || level > 3) return new String[0];
    return getSubscribedAlarmClasses("escalatedAlarm" + level);
  } 

  /**
   * Get the list of alarm class names subscribed to this recipient.
   */
  private String[] getSubscribedAlarmClasses(String propertyName)
  {
    ArrayList array = new ArrayList();

    // iterate over the link properties
    SlotCursor c = getProperties();
    // Only BLink properties are visited; every other property slot is skipped.
    while(c.next(BLink.class))
    try
    {
      BLink link = (BLink)c.get();
      // An inactive link is activated first so that its source component can be resolved.
      if (!link.isActive()) link.activate();
      
      BComponent src = link.getSourceComponent();
      if (src instanceof BAlarmClass && link.getSourceSlotName().equals(propertyName))
        array.add(src.getName());
      else
      {
        // check if the link source is one of the BAlarmClassFolder properties
        while (src instanceof BIAlarmClassFolder)
        {
          BAlarmClassFolder parent = (BAlarmClassFolder)src;
          // The slot name is taken from the link being replaced, so each step looks up the topic
          // that the previous link pointed at.
          link = ((BCompositeTopic)parent.get(link.getSourceSlotName())).getMirror().link;
          src = link.getSourceComponent(); 
          // The walk stops at the first matching alarm class, and it also ends as soon as the
          // source is no longer a folder.
          if (src instanceof BAlarmClass && link.getSourceSlotName().equals(propertyName))
          {
            array.add(src.getName());
            break;
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.error("alarm:BAlarmRecipient:getSubscribedAlarmClasses " + e.getMessage(), e);
    }

    // convert to an array 
    String[] a = new String[array.size()];
    array.toArray(a);
    return a;
  }

  /**
   * Constrain this handler to accept an alarm based upon its
   * timestamp and source state.
   */
  public boolean accept(BAlarmRecord alarm)
  {        
    // check timestamp criteria
    BAbsTime time = alarm.getTimestamp();
    
    // check day of week
    if (!getDaysOfWeek().includes(time.getWeekday())) return false;
    
    // check time of day
    if (!getTimeRange().includes(time)) return false;
    
    // check the source transitions
    if (!getTransitions().includes(alarm.getSourceState())) return false;
    
    // if the alarm has been acked, then check
    // if the recipient has asked to be routed
    // acks for this alarm
    if (!getRouteAcks())
    {
      // if the alarm has been acked and isn't normal yet
      if (alarm.isAcknowledged())
      {
        // if we have not gone normal yet, then 
        // ignore acks and don't route this alarm
        if (alarm.getNormalTime().isNull()) 
          return false;
          
        // if the alarm has gone normal before the ack,
        // then don't route it
        if (alarm.getNormalTime().isBefore(alarm.getAckTime())) 
          return false;
      }
    }

    return true;
  }
  
  public String toString(Context context)
  {
    // An unmounted recipient has no name, so the type name is shown instead.
    if (isMounted()) return getName();
    return TYPE.getTypeName();
  }
  
////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }
  private final static BIcon icon = BIcon.make("module://icons/x16/alarm/alarmRecipient.png");

  private final static Log logger = Log.getLog("alarm");

}
