package javax.baja.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/**
 * BAlarmClass stores the alarms routed to it and fires them on its
 * alarm and escalation topics.
 */
public class BAlarmClass
  extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//-------------------------------------------------------------------------
// Property "ackRequired"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>ackRequired</code> property.
   * Ack required indicates which transitions, if any, require ack.
   * @see javax.baja.alarm.BAlarmClass#getAckRequired
   * @see javax.baja.alarm.BAlarmClass#setAckRequired
   */
  public static final Property ackRequired = newProperty(0, BAlarmTransitionBits.make(7), null);  
    
  /**
   * Get the <code>ackRequired</code> property.
   * Ack required indicates which transitions, if any, require ack.
   * @see javax.baja.alarm.BAlarmClass#ackRequired
   */
  public BAlarmTransitionBits getAckRequired() { return (BAlarmTransitionBits)get(ackRequired); }
  
  /**
   * Set the <code>ackRequired</code> property.
   * Ack required indicates which transitions, if any, require ack.
   * @see javax.baja.alarm.BAlarmClass#ackRequired
   */
  public void setAckRequired(BAlarmTransitionBits v) { set(ackRequired, v, null); }  

//-------------------------------------------------------------------------
// Property "priority"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>priority</code> property.
   * Priority.
   * @see javax.baja.alarm.BAlarmClass#getPriority
   * @see javax.baja.alarm.BAlarmClass#setPriority
   */
  public static final Property priority = newProperty(0, BAlarmPriorities.DEFAULT, null);  
    
  /**
   * Get the <code>priority</code> property.
   * Priority.
   * @see javax.baja.alarm.BAlarmClass#priority
   */
  public BAlarmPriorities getPriority() { return (BAlarmPriorities)get(priority); }
  
  /**
   * Set the <code>priority</code> property.
   * Priority.
   * @see javax.baja.alarm.BAlarmClass#priority
   */
  public void setPriority(BAlarmPriorities v) { set(priority, v, null); }  

//-------------------------------------------------------------------------
// Property "totalAlarmCount"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>totalAlarmCount</code> property.
   * The total number of alarms routed to this alarm class.
   * @see javax.baja.alarm.BAlarmClass#getTotalAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setTotalAlarmCount
   */
  public static final Property totalAlarmCount = newProperty(67, 0, null);  
    
  /**
   * Get the <code>totalAlarmCount</code> property.
   * The total number of alarms routed to this alarm class.
   * @see javax.baja.alarm.BAlarmClass#totalAlarmCount
   */
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }
  
  /**
   * Set the <code>totalAlarmCount</code> property.
   * The total number of alarms routed to this alarm class.
   * @see javax.baja.alarm.BAlarmClass#totalAlarmCount
   */
  public void setTotalAlarmCount(int v) { setInt(totalAlarmCount, v, null); }  

//-------------------------------------------------------------------------
// Property "openAlarmCount"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>openAlarmCount</code> property.
   * Number of open alarms in the alarm db.
   * @see javax.baja.alarm.BAlarmClass#getOpenAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setOpenAlarmCount
   */
  public static final Property openAlarmCount = newProperty(67, 0, null);  
    
  /**
   * Get the <code>openAlarmCount</code> property.
   * Number of open alarms in the alarm db.
   * @see javax.baja.alarm.BAlarmClass#openAlarmCount
   */
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }
  
  /**
   * Set the <code>openAlarmCount</code> property.
   * Number of open alarms in the alarm db.
   * @see javax.baja.alarm.BAlarmClass#openAlarmCount
   */
  public void setOpenAlarmCount(int v) { setInt(openAlarmCount, v, null); }  

//-------------------------------------------------------------------------
// Property "inAlarmCount"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>inAlarmCount</code> property.
   * Number of alarms with a source state of alarm.
   * @see javax.baja.alarm.BAlarmClass#getInAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setInAlarmCount
   */
  public static final Property inAlarmCount = newProperty(67, 0, null);  
    
  /**
   * Get the <code>inAlarmCount</code> property.
   * Number of alarms with a source state of alarm.
   * @see javax.baja.alarm.BAlarmClass#inAlarmCount
   */
  public int getInAlarmCount() { return getInt(inAlarmCount); }
  
  /**
   * Set the <code>inAlarmCount</code> property.
   * Number of alarms with a source state of alarm.
   * @see javax.baja.alarm.BAlarmClass#inAlarmCount
   */
  public void setInAlarmCount(int v) { setInt(inAlarmCount, v, null); }  

//-------------------------------------------------------------------------
// Property "unackedAlarmCount"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>unackedAlarmCount</code> property.
   * Number of open alarms that are unacked.
   * @see javax.baja.alarm.BAlarmClass#getUnackedAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setUnackedAlarmCount
   */
  public static final Property unackedAlarmCount = newProperty(67, 0, null);  
    
  /**
   * Get the <code>unackedAlarmCount</code> property.
   * Number of open alarms that are unacked.
   * @see javax.baja.alarm.BAlarmClass#unackedAlarmCount
   */
  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }
  
  /**
   * Set the <code>unackedAlarmCount</code> property.
   * Number of open alarms that are unacked.
   * @see javax.baja.alarm.BAlarmClass#unackedAlarmCount
   */
  public void setUnackedAlarmCount(int v) { setInt(unackedAlarmCount, v, null); }  

//-------------------------------------------------------------------------
// Property "timeOfLastAlarm"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>timeOfLastAlarm</code> property.
   * Time of last alarm.
   * @see javax.baja.alarm.BAlarmClass#getTimeOfLastAlarm
   * @see javax.baja.alarm.BAlarmClass#setTimeOfLastAlarm
   */
  public static final Property timeOfLastAlarm = newProperty(65, BAbsTime.DEFAULT, null);  
    
  /**
   * Get the <code>timeOfLastAlarm</code> property.
   * Time of last alarm.
   * @see javax.baja.alarm.BAlarmClass#timeOfLastAlarm
   */
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }
  
  /**
   * Set the <code>timeOfLastAlarm</code> property.
   * Time of last alarm.
   * @see javax.baja.alarm.BAlarmClass#timeOfLastAlarm
   */
  public void setTimeOfLastAlarm(BAbsTime v) { set(timeOfLastAlarm, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel1Enabled"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel1Enabled</code> property.
   * If true, alarms escalated to level 1 or higher are fired
   * on escalatedAlarm1.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel1Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel1Enabled
   */
  public static final Property escalationLevel1Enabled = newProperty(0, false, null);  
    
  /**
   * Get the <code>escalationLevel1Enabled</code> property.
   * If true, alarms escalated to level 1 or higher are fired
   * on escalatedAlarm1.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Enabled
   */
  public boolean getEscalationLevel1Enabled() { return getBoolean(escalationLevel1Enabled); }
  
  /**
   * Set the <code>escalationLevel1Enabled</code> property.
   * If true, alarms escalated to level 1 or higher are fired
   * on escalatedAlarm1.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Enabled
   */
  public void setEscalationLevel1Enabled(boolean v) { setBoolean(escalationLevel1Enabled, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel1Delay"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel1Delay</code> property.
   * Delay for level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel1Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel1Delay
   */
  public static final Property escalationLevel1Delay = newProperty(0, BRelTime.make(300000L),
    BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(60000L)));  
    
  /**
   * Get the <code>escalationLevel1Delay</code> property.
   * Delay for level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Delay
   */
  public BRelTime getEscalationLevel1Delay() { return (BRelTime)get(escalationLevel1Delay); }
  
  /**
   * Set the <code>escalationLevel1Delay</code> property.
   * Delay for level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Delay
   */
  public void setEscalationLevel1Delay(BRelTime v) { set(escalationLevel1Delay, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel2Enabled"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel2Enabled</code> property.
   * If true, alarms escalated to level 2 or higher are fired
   * on escalatedAlarm2.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel2Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel2Enabled
   */
  public static final Property escalationLevel2Enabled = newProperty(0, false, null);  
    
  /**
   * Get the <code>escalationLevel2Enabled</code> property.
   * If true, alarms escalated to level 2 or higher are fired
   * on escalatedAlarm2.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Enabled
   */
  public boolean getEscalationLevel2Enabled() { return getBoolean(escalationLevel2Enabled); }
  
  /**
   * Set the <code>escalationLevel2Enabled</code> property.
   * If true, alarms escalated to level 2 or higher are fired
   * on escalatedAlarm2.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Enabled
   */
  public void setEscalationLevel2Enabled(boolean v) { setBoolean(escalationLevel2Enabled, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel2Delay"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel2Delay</code> property.
   * Delay for level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel2Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel2Delay
   */
  public static final Property escalationLevel2Delay = newProperty(0, BRelTime.make(900000L),
    BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(120000L)));  
    
  /**
   * Get the <code>escalationLevel2Delay</code> property.
   * Delay for level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Delay
   */
  public BRelTime getEscalationLevel2Delay() { return (BRelTime)get(escalationLevel2Delay); }
  
  /**
   * Set the <code>escalationLevel2Delay</code> property.
   * Delay for level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Delay
   */
  public void setEscalationLevel2Delay(BRelTime v) { set(escalationLevel2Delay, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel3Enabled"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel3Enabled</code> property.
   * If true, alarms escalated to level 3 are fired
   * on escalatedAlarm3.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel3Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel3Enabled
   */
  public static final Property escalationLevel3Enabled = newProperty(0, false, null);  
    
  /**
   * Get the <code>escalationLevel3Enabled</code> property.
   * If true, alarms escalated to level 3 are fired
   * on escalatedAlarm3.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Enabled
   */
  public boolean getEscalationLevel3Enabled() { return getBoolean(escalationLevel3Enabled); }
  
  /**
   * Set the <code>escalationLevel3Enabled</code> property.
   * If true, alarms escalated to level 3 are fired
   * on escalatedAlarm3.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Enabled
   */
  public void setEscalationLevel3Enabled(boolean v) { setBoolean(escalationLevel3Enabled, v, null); }  

//-------------------------------------------------------------------------
// Property "escalationLevel3Delay"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalationLevel3Delay</code> property.
   * Delay for level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel3Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel3Delay
   */
  public static final Property escalationLevel3Delay = newProperty(0, BRelTime.make(1800000L),
    BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(180000L)));  
    
  /**
   * Get the <code>escalationLevel3Delay</code> property.
   * Delay for level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Delay
   */
  public BRelTime getEscalationLevel3Delay() { return (BRelTime)get(escalationLevel3Delay); }
  
  /**
   * Set the <code>escalationLevel3Delay</code> property.
   * Delay for level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Delay
   */
  public void setEscalationLevel3Delay(BRelTime v) { set(escalationLevel3Delay, v, null); }  

//-------------------------------------------------------------------------
// Action "routeAlarm"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>routeAlarm</code> action.
   * Route an alarm through this alarm class.
   * @see javax.baja.alarm.BAlarmClass#routeAlarm
   */
  public static final Action routeAlarm = newAction(20, new BAlarmRecord(), null);  
    
  /**
   * Invoke the <code>routeAlarm</code> action.
   * Route an alarm through this alarm class.
   * @see javax.baja.alarm.BAlarmClass#routeAlarm
   */
  public void routeAlarm(BAlarmRecord arg) { invoke(routeAlarm, arg, null); }

//-------------------------------------------------------------------------
// Topic "alarm"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>alarm</code> topic.
   * Fired with each alarm routed through this class.
   * @see javax.baja.alarm.BAlarmClass#fireAlarm
   */
  public static final Topic alarm = newTopic(8, null);  
  /**
   * Fire an event for the <code>alarm</code> topic.
   * Fired with each alarm routed through this class.
   * @see javax.baja.alarm.BAlarmClass#alarm
   */
  public void fireAlarm(BAlarmRecord event) { fire(alarm, event, null); }

//-------------------------------------------------------------------------
// Topic "escalatedAlarm1"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalatedAlarm1</code> topic.
   * Fired with an alarm escalated to level 1 or higher
   * when level 1 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm1
   */
  public static final Topic escalatedAlarm1 = newTopic(0, null);  
  /**
   * Fire an event for the <code>escalatedAlarm1</code> topic.
   * Fired with an alarm escalated to level 1 or higher
   * when level 1 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm1
   */
  public void fireEscalatedAlarm1(BAlarmRecord event) { fire(escalatedAlarm1, event, null); }

//-------------------------------------------------------------------------
// Topic "escalatedAlarm2"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalatedAlarm2</code> topic.
   * Fired with an alarm escalated to level 2 or higher
   * when level 2 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm2
   */
  public static final Topic escalatedAlarm2 = newTopic(0, null);  
  /**
   * Fire an event for the <code>escalatedAlarm2</code> topic.
   * Fired with an alarm escalated to level 2 or higher
   * when level 2 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm2
   */
  public void fireEscalatedAlarm2(BAlarmRecord event) { fire(escalatedAlarm2, event, null); }

//-------------------------------------------------------------------------
// Topic "escalatedAlarm3"
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <code>escalatedAlarm3</code> topic.
   * Fired with an alarm escalated to level 3
   * when level 3 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm3
   */
  public static final Topic escalatedAlarm3 = newTopic(0, null);  
  /**
   * Fire an event for the <code>escalatedAlarm3</code> topic.
   * Fired with an alarm escalated to level 3
   * when level 3 escalation is enabled.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm3
   */
  public void fireEscalatedAlarm3(BAlarmRecord event) { fire(escalatedAlarm3, event, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public void changed(Property prop, Context c)
  {
    super.changed(prop, c);

    // These four counters are never allowed to stay negative.
    boolean resetCount = (prop == totalAlarmCount) ||
      (prop == openAlarmCount) || (prop == inAlarmCount) || (prop == unackedAlarmCount);

    if (resetCount)
    {
      int num = getInt(prop);
      // A negative count is reset to 0. For example, decrementing openAlarmCount from 0 to -1
      // leaves it at 0. That set raises another change on the same property, which then passes
      // this check and returns.
      if (num < 0)
      {
        setInt(prop, 0, null);
      }
      // A counter change never reaches the escalation flag handling.
      return;
    }

    // flag 8 on an escalation topic follows its level's enabled state
    if (prop == escalationLevel1Enabled)
    {
      // Setting and clearing the bit with | and & ~ leaves every other flag on the topic
      // unchanged. Repeating the same enabled value has no further effect.
      if (getEscalationLevel1Enabled())
      {
        int flags = getFlags(escalatedAlarm1) | 8;
        setFlags(escalatedAlarm1, flags);
      }
      else
      {
        int flags = getFlags(escalatedAlarm1) & ~8;
        setFlags(escalatedAlarm1, flags);
      }
    }
    else if (prop == escalationLevel2Enabled)
    {
      if (getEscalationLevel2Enabled())
      {
        int flags = getFlags(escalatedAlarm2) | 8;
        setFlags(escalatedAlarm2, flags);
      }
      else
      {
        int flags = getFlags(escalatedAlarm2) & ~8;
        setFlags(escalatedAlarm2, flags);
      }
    }
    else if (prop == escalationLevel3Enabled)
    {
      if (getEscalationLevel3Enabled())
      {
        int flags = getFlags(escalatedAlarm3) | 8;
        setFlags(escalatedAlarm3, flags);
      }
      else
      {
        int flags = getFlags(escalatedAlarm3) & ~8;
        setFlags(escalatedAlarm3, flags);
      }
    }
  }
  
  public void started()
  {
  }


  /**
   * Invoking routeAlarm does not run doRouteAlarm on the caller's thread. The call is wrapped in
   * an AlarmClassRouteAlarmInvocation and enqueued on a queue obtained from the alarm service, so
   * routing for every alarm class goes through that one queue. The returned invocation is the
   * caller's handle to the pending work. All other actions fall through to the default posting.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    if (a == routeAlarm)
    {
      // route alarms through the alarm service's queue
      Queue routeQueue =
        (Queue)((BAlarmService) Sys.getService(BAlarmService.TYPE)).fw(601);
      // The invocation carries this class, the action, the record and the context. These are what
      // the queue consumer needs to call back into this component later.
      AlarmClassRouteAlarmInvocation invocation =
        AlarmClassRouteAlarmInvocation.make(this, a, (BAlarmRecord) arg, cx);
      // Enqueueing only schedules the route. Storing, firing and escalation happen later, when the
      // queue is drained.
      routeQueue.enqueue(invocation);
      if (a == routeAlarm)
        return invocation;
      return null;
    }
    // Any action other than routeAlarm keeps the inherited posting behaviour.
    return super.post(a, arg, cx);
  }
  
  /**
   * An alarm class may only be placed under a BIAlarmClassFolder.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIAlarmClassFolder;
  }
  
  /**
   * Route an alarm through this alarm class.
   */
  public void doRouteAlarm(BAlarmRecord val)
  {
    // Only ServiceNotFoundException is caught here, and it is only logged. An AlarmException from
    // a failed database write passes out of this method to the caller.
    try
    {

    // An alarm routed to a class that is not running is dropped. It is not stored, counted or
    // fired.
    if (!isRunning())
    {
      return;
    }

    // set the alarm's priority based on the source state
    BSourceState state = val.getSourceState();
    // The class's priority table decides the record's priority. Any priority the record already
    // had is overwritten, based on the record's source state at this point. That is before the
    // acked-alert rewrite below, so an acked alert gets the alert priority.
    BAlarmPriorities priorities = this.getPriority();
    int alarmPriority = priorities.getPriority(state);
    val.setPriority(alarmPriority);


    // set the alarm class of the alarm
    val.setAlarmClass(this.getName());
    
    // set the local time zone
    BTimeZone localTimezone = BTimeZone.getLocal();
    // The alarm data is assumed to be a BFacets. Adding the local time zone under "TimeZone"
    // replaces any value the record already had for that key.
    BFacets facets = (BFacets)val.getAlarmData();
    facets = BFacets.make(facets,"TimeZone",localTimezone);
    // The new facets object is written back because the facets are rebuilt rather than changed in
    // place.
    val.setAlarmData(facets);


    BAlarmTransitionBits transitionBits = this.getAckRequired();
    transitionBits.includes(state);

    // an acked alert is stored as normal with an alert transition
    if ((val.getSourceState() == BSourceState.alert) && (val.getAckState() == BAckState.acked))
    {
      // The source state is changed only after the priority has been chosen. An acked alert is
      // therefore stored as normal with an alert transition, but keeps the alert priority.
      // Reordering these steps would change the stored priority.
      val.setSourceState(BSourceState.normal);
      val.setAlarmTransition(BSourceState.alert);
    }

    // make sure the alarm data contains the escalated facet
    if (val.getAlarmData().get(ESCALATED) == null)
    {
      // An empty value is added only when the facet is missing. This keeps any existing escalation
      // level, and the later cast and lookup of ESCALATED always find a BString. An empty value
      // matches no level, so it fires no escalation topic.
      val.addAlarmFacet(ESCALATED, BString.make(""));
    }

    // set the timestamp for when it was stored in the db
    val.setLastUpdate(BAbsTime.now());

    
    // The service is fetched lazily and cached. A missing service throws ServiceNotFoundException,
    // which is caught at the end of this method.
    BAlarmService svc = this.getAlarmService();
    // The record's UUID decides between append and update. A record routed again with the same
    // UUID replaces the stored copy, so re-routing an escalated alarm does not add a duplicate.
    try
    {
      // write the record into the db
      if (svc.getAlarmDb().getRecord(val.getUuid()) == null)
      {
        svc.getAlarmDb().append(val);
      }
      else
      {
        svc.getAlarmDb().update(val);
      }
    }
    catch (Exception e)
    {
      // The failure is logged here and then rethrown. The alarm and escalation topics are not
      // fired for a record that could not be stored.
      log.error("Cannot write alarm.", e);
      throw new AlarmException("Cannot write alarm", e);
    }

    // This trace is reached only after a successful write.
    log.trace("BAlarmClass: " + this.getName() + " stored alarm.timestamp: " + val.getTimestamp());

    
    // Only records that report isAlarm move timeOfLastAlarm forward. Other records are stored and
    // fired but leave the time unchanged.
    if (val.isAlarm())
    {
      this.setTimeOfLastAlarm(val.getTimestamp());
    }

    // The alarm topic fires for every stored record, whatever the escalation settings.
    this.fireAlarm(val);

    // Escalation levels are cumulative. A record at level3 fires on all enabled topics from 1 to
    // 3, and a record at level1 fires only on escalatedAlarm1. Each topic also needs its own
    // enabled flag. For example, level2 with only level 1 enabled fires escalatedAlarm1 alone.
    BString ef = (BString) val.getAlarmData().get(ESCALATED);
    if (ef != null)
    {
      // Level 1 matches any of the three level strings.
      if (this.getEscalationLevel1Enabled())
      {
        if (ef.equals(BString.make(LEVEL_1)) ||
          ef.equals(BString.make(LEVEL_2)) ||
            ef.equals(BString.make(LEVEL_3)))
        {
          this.fireEscalatedAlarm1(val);

        }
      }

      // Level 2 matches level2 or level3.
      if (this.getEscalationLevel2Enabled())
      {
        if (ef.equals(BString.make(LEVEL_2)) ||
          ef.equals(BString.make(LEVEL_3)))
        {
           this.fireEscalatedAlarm2(val);
        }
      }

      // Level 3 matches only level3.
      if (this.getEscalationLevel3Enabled())
      {
        if (ef.equals(BString.make(LEVEL_3)))
        {
           this.fireEscalatedAlarm3(val);
        }
      }
    }
    return;

    }
    catch (ServiceNotFoundException snf)
    {
      // When the alarm service is missing, the alarm is logged and dropped. The caller gets no
      // exception.
      log.error("Alarm service not found", snf);
    }
  }

  /**
   * The display name in the given context is used as the text form of this class.
   */
  public String toString(Context cx)
  {
    return this.getDisplayName(cx);
  }

  /**
   * Once found, the service is cached in the alarmService field and reused. A failed lookup throws
   * and leaves the field null, so the next call tries the lookup again.
   */
  protected BAlarmService getAlarmService()
  {
    if (alarmService == null)
    {
      alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    }
    return this.alarmService;
  }

  public BIcon getIcon()
  {
    return BAlarmClass.icon;
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  BAlarmService alarmService;

  /**
   * A single icon, built once, is shared by all alarm classes.
   */
  private static final BIcon icon = BIcon.make(BIcon.std("shapes/squareBlue.png"), BIcon.std("badges/alarm.png"));

  /**
   * This log is shared with other alarm code through the "alarm" name.
   */
  public static final Log log = Log.getLog("alarm");


  /**
   * Name of the alarm data facet whose value tells the escalation level of the alarm.
   */
  public static String ESCALATED = new String("escalated");

  /**
   * Escalated to level 1
   */
  public static String LEVEL_1 = new String("level1");

  /**
   * Escalated to level 2
   */
  public static String LEVEL_2 = new String("level2");

  /**
   * Escalated to level 3
   */
  public static String LEVEL_3 = new String("level3");

}
