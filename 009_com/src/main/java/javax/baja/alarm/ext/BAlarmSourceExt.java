package javax.baja.alarm.ext;

import java.util.HashMap;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BControlPoint;
import javax.baja.control.BDiscretePoint;
import javax.baja.control.BPointExtension;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BAlarmSourceExt defines how alarms are to be generated for a point. When a
 * BAlarmSourceExt's parent BControlPoint executes, BAlarmSourceExt interrogates 
 * the state of the parent point to determine if it is appropriate to generate an alarm as indicated
 * by the FaultAlarmAlgorithm and OffnormalAlarmAlgorithm extensions.  All sources are targeted to a 
 * specific alarm class.
 * <p>
 * An AlarmSourceExt, as defined in this model, implements the BIAlarmSource interface.  For
 * other (site specific) devices, it may prove appropriate to use multiple AlarmSourceExts
 * to serve multiple alarm classes and a multiple of super set of the defined status options.
 */
public class BAlarmSourceExt extends BPointExtension
  implements BIAlarmSource
{

//////////////////////////////////////////////////////////////////////////////////////////////////////
                                    //
                                    //  properties
                                    //
/////////////////////////////////////////////////////////////////////////////////////////////////////

 /** Defines the alarm inhibit state of the point.  If true then properties of this extension reflect
   * that state. */
  public static final Property alarmInhibit = newProperty(0, new BStatusBoolean(false), null);

  /** Defines the interval of time which a point will remain in alarm inhibit state. A value of zero implies inhibit time
   * is disabled (point will remain in alarm inhibit state until 'alarmInhibit' property is boolean false). */
  public static final Property inhibitTime = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /*
   * The 'alarmState' property describes the current alarm state of the PV. 'Normal' indicates the no alarm condition
   * exists, 'Offnormal' indicates an alarm condition exists, 'Low Limit' means the 'alarm state' is 
   * in the low limit alarm 'alarm state', 'High Limit' means the 'alarm state' is in the high limit alarm 'alarm state', and
   * 'Fault' indicates a fault alarm condition exists.
   */
  public static final Property alarmState               = newProperty(1, BAlarmState.normal, null);

  /** Describes the amount time must expire before an offnormal/fault alarms are sent to the alarm recipient. */
  public static final Property timeDelay                = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /** Describes the amount time must expire before a normal alarm is sent when a return to normal condition occurs.*/
  public static final Property timeDelayToNormal          = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /**
   * The 'alarmEnable' property describes which state transitions 'create' an alarm.  This only implies whether an alarm
   * is created or not. This also determines how the alarm state is interpreted for the parent status.
   */
  public static final Property alarmEnable              = newProperty(0, BAlarmTransitionBits.DEFAULT, 
                                                                      BFacets.make(new String[] {"showNormal", "showAlert"},
                                                                                     new BBoolean[]  {BBoolean.FALSE, BBoolean.FALSE}));

  /**
   * The 'ackedTransitions' property describes which state transitions have been acknowledged.
   */
  public static final Property ackedTransitions         = newProperty(5, BAlarmTransitionBits.ALL, null);

  /**
   * The 'toOffnormalTimes' property describes when the last offnormal transition occured, when it was
   * acked, when it returned to normal, and how many times the alarm state went to offnormal.
   */
  public static final Property toOffnormalTimes        = newProperty(1, new BAlarmTimestamps(), null);

  /**
   * The 'toFaultTimes' property describes when the last fault transition occured, when it was
   * acked, when it returned to normal, and how many times the alarm state went to fault.
   */
  public static final Property toFaultTimes        = newProperty(1, new BAlarmTimestamps(), null);

  /**
   * The 'timeInCurrentState' property describes the amount of time
   * which the source has been in the current alarm state.
   */
  public static final Property timeInCurrentState = newProperty(3, BRelTime.DEFAULT, null);

  /**
   * The 'sourceName' property provides a name to use to 
   * identify the alarm source. The source name appears in alarms
   * delivered by this extension.
   * @see #getSourceName
   * @see #setSourceName
   */
  public static final Property sourceName = newProperty(0,
          BFormat.make("%parent.displayName%"), null);

  /**
   * The 'toFaultText' property describes the text portion
   * which will be associated with Fault alarms.
   * @see #getToFaultText
   * @see #setToFaultText
   */
  public static final Property toFaultText = newProperty(0, BFormat.make(""),
                                            BFacets.make("multiLine", BBoolean.TRUE));


  /**
   * The 'toOffnormalText' property describes the text portion
   * which will be associated with offnormal alarms.
   * @see #getToOffnormalText
   * @see #setToOffnormalText
   */
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""),
                                                BFacets.make("multiLine", BBoolean.TRUE));


  /**
   * The 'toNormalText' property describes the text portion
   * which will be associated with to-normal alarms.
   * @see #getToNormalText
   * @see #setToNormalText
   */
  public static final Property toNormalText = newProperty(0, BFormat.make(""),
                                                BFacets.make("multiLine", BBoolean.TRUE));


  /**
   * The 'hyperlinkOrd' property identfies a resource which is passed
   * with the alarm data as the alarm's hyperlink.
   * @see #getHyperlinkOrd
   * @see #setHyperlinkOrd
   */
  public static final Property hyperlinkOrd = newProperty(0,  BOrd.NULL,
                                              BFacets.make("ordRelativize", BBoolean.FALSE, "chooseView", BBoolean.TRUE));


  /**
   * The 'soundFile' property is used to identify the sound file to be
   * played when the BAlarmSourceExt generates an alarm.
   * @see #getSoundFile
   * @see #setSoundFile
   */
  public static final Property soundFile = newProperty(0, BOrd.NULL,
            BFacets.make("targetType", BString.make("file:AudioFile")));

  /**
   * The 'alarmIcon' property is used to identify the alarm icon file to be
   * displayed when the BAlarmSourceExt generates an alarm.
   * @see #getAlarmIcon
   * @see #setAlarmIcon
   */
  public static final Property alarmIcon = newProperty(0, BOrd.NULL,
            BFacets.make("targetType", BString.make("file:ImageFile")));

  /**
   * The 'alarmInstructions' property provides instructions to persons
   * acknowledging and processing the alarm.
   * @see #getAlarmInstructions
   * @see #setAlarmInstructions
   */
  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.DEFAULT, 
                                                                       BFacets.make("fieldEditor", BString.make("alarm:InstructionsFE")));

  /**
   * The 'faultAlgorithm' property directs this class to the specific
   * class which defines a fault alarm algorithm to be used to interpret
   * the state of the parent point as fault.
   */
  public static final Property faultAlgorithm = newProperty(0, new BFaultAlgorithm(), null);

  /**
   * The 'offnormalAlgorithm' property directs this class to the specific
   * class which defines an offnormal alarm algorithm to be used to interpret
   * the state of the parent point as offnormal or to return to normal.
   */
  public static final Property offnormalAlgorithm = newProperty(0, new BOffnormalAlgorithm(), null);

  /**
   * The 'alarmClass' property identifies the alarm classes to which
   * this alarm source extension forwards its alarms.
   * @see #getAlarmClass
   * @see #setAlarmClass
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass",
                                                               BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")));

  /**
   * The 'metaData' property holds a collection facets as key/value pairs
   * which will be forwarded to alarm recipients each time this extension
   * generates an alarm.
   * @see #getMetaData
   * @see #setMetaData
   */
  public static final Property metaData = newProperty(0, BFacets.DEFAULT, null);

  /**
   * The 'status' property exposes the current point status
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(7, BStatus.DEFAULT, null);

//////////////////////////////////////////////////////////////////////////////////////////////////////
                                    //
                                    //  actions
                                    //
/////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Invoked each time the idle timer expires.  The timer is used to update the 'timeInCurrentState'
   * property exposed by this extension based on how long the state of the point has been same.
   */
  public static final Action timerExpired = newAction(4, null);
  /**
   * Invoked each time the inhibit timer expires.  
   */
  public static final Action inhibitTimerExpired = newAction(4, null);

  /**
   * Action used to acknowledge any alarms which originated on this point.
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

//////////////////////////////////////////////////////////////////////////////////////////////////////
                                    //
                                    //  topics
                                    //
/////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Event which is fired whenever the parent point asserts an offnormal alarm condition.
   */
  public static final Topic toOffnormal = newTopic(0, null);

  /**
   * Event which is fired whenever the parent point asserts an fault alarm condition.
   */
  public static final Topic toFault     = newTopic(0, null);

  /**
   * Event which is fired whenever the parent point returns to normal.
   */
  public static final Topic toNormal    = newTopic(0, null);


  /////////////////////////////////////////////////////////////////////////////
  //Type
  /////////////////////////////////////////////////////////////////////////////

public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);
  
  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

  private final static BIcon icon = BIcon.make(BIcon.std("control/controlExtension.png"), BIcon.std("badges/alarm.png"));

  /**
   * Constructor.
   */
  public BAlarmSourceExt()  { initFields(); }

  /**
   * Resets the transient state; none of these fields are properties, so they start from these
   * values after each load.
   */
  private final void initFields() {
     timeOfLastStateChange = 0; 
     unackedAlarm = false;
     lastOffnormalTime = BAbsTime.NULL;
     lastFaultTime = BAbsTime.NULL;
     lastToNormalTime = BAbsTime.NULL;
     lastAckTime = BAbsTime.NULL;
     //determine if we have started up ourselves or not
     atSteadyState = false;
  }

  /**
   * Convenience method for accessing the 'alarmInhibit'
   * property.
   * @see #alarmInhibit
   */
  public BStatusBoolean getAlarmInhibit() { return (BStatusBoolean) get(alarmInhibit); }

  /**
   * Convenience method for setting the 'alarmInhibit'
   * property.
   * @see #alarmInhibit
   */
  public void setAlarmInhibit(BStatusBoolean inhibitSource) { set(alarmInhibit, inhibitSource, null); }

  
  /**
   * Convenience method for accessing the 'inhibitTime' property.
   * @see #inhibitTime
   */
  public BRelTime getInhibitTime() { return (BRelTime) get(inhibitTime); }

  /**
   * Convenience method for setting the 'inhibitTime' property.
   * @see #inhibitTime
   */
  public void setInhibitTime(BRelTime inhibitTime) { set(BAlarmSourceExt.inhibitTime, inhibitTime, null); }

  /**
   * Convenience method for accessing the 'alarmState'
   * property.
   * @see #alarmState
   */
  public BAlarmState getAlarmState() { return (BAlarmState) get(alarmState); }

  /**
   * Convenience method for setting the 'alarmState'
   * property.
   * @see #alarmState
   */
  public void setAlarmState(BAlarmState bstate) { set(alarmState, bstate, null); }

  /**
   * Convenience method for accessing the 'timeDelay'
   * property.
   * @see #timeDelay
   */
  public BRelTime getTimeDelay()  { return (BRelTime) get(timeDelay); }

  /**
   * Convenience method for setting the 'timeDelay'
   * property.
   * @see #timeDelay
   */
  public void setTimeDelay(BRelTime seconds) { set(timeDelay, seconds, null); }

  /**
   * Convenience method for accessing the 'timeDelayToNormal'
   * property.
   * @see #timeDelayToNormal
   */
  public BRelTime getTimeDelayToNormal()  { return (BRelTime) get(timeDelayToNormal); }

  /**
   * Convenience method for setting the 'timeDelayToNormal'
   * property.
   * @see #timeDelayToNormal
   */
  public void setTimeDelayToNormal(BRelTime seconds) { set(timeDelayToNormal, seconds, null); }


  /**
   * Convenience method for accessing the 'alarmEnable'
   * property.
   * @see #alarmEnable
   */
  public BAlarmTransitionBits getAlarmEnable() { return (BAlarmTransitionBits) get(alarmEnable); }

  /**
   * Convenience method for setting the 'alarmEnable'
   * property.
   * @see #alarmEnable
   */
  public void setAlarmEnable(BAlarmTransitionBits ate) { set(alarmEnable, ate, null); }


  /**
   * Convenience method for accessing the 'ackedTransitions'
   * property.
   * @see #ackedTransitions
   */
  public BAlarmTransitionBits getAckedTransitions() { return (BAlarmTransitionBits) get(ackedTransitions); }

  /**
   * Convenience method for setting the 'ackedTransitions'
   * property.
   * @see #ackedTransitions
   */
  public void setAckedTransitions(BAlarmTransitionBits bits) { set(ackedTransitions, bits, null); }


  /**
   * Convenience method for accessing the 'toOffnormalTimes'
   * property.
   * @see #toOffnormalTimes
   */
  public BAlarmTimestamps  getToOffnormalTimes() { return (BAlarmTimestamps) get(toOffnormalTimes); }

  /**
   * Convenience method for setting the 'toOffnormalTimes'
   * property.
   * @see #toOffnormalTimes
   */
  public void setToOffnormalTimes(BAlarmTimestamps timing) { set(toOffnormalTimes, timing, null); }

  /**
   * Convenience method for accessing the 'toFaultTimes'
   * property.
   * @see #toFaultTimes
   */
  public BAlarmTimestamps getToFaultTimes() { return (BAlarmTimestamps) get(toFaultTimes); }

  /**
   * Convenience method for setting the 'toFaultTimes'
   * property.
   * @see #toFaultTimes
   */
  public void setToFaultTimes(BAlarmTimestamps timing) { set(toFaultTimes, timing, null); }


  public void setTimeInCurrentState(BRelTime time)
   {
       set(timeInCurrentState, time, null);
   }

  public BRelTime getTimeInCurrentState()  { return (BRelTime) get(timeInCurrentState); }

  /**
   * Convenience method for accessing the 'sourceName'
   * property.
   * @see #sourceName
   */
  public BFormat getSourceName() { return (BFormat) get(sourceName); }

  /**
   * Convenience method for setting the 'sourceName'
   * property.
   * @see #sourceName
   */
  public void setSourceName(BFormat name) { set(sourceName, name, null); }


  /**
   * Convenience method for accessing the 'toFaultText'
   * property.
   * @see #toFaultText
   */
  public BFormat getToFaultText() { return (BFormat) get(toFaultText); }

  /**
   * Convenience method for setting the 'toFaultText'
   * property.
   * @see #toFaultText
   */
  public void setToFaultText(BFormat toFaultText) { set(BAlarmSourceExt.toFaultText, toFaultText, null); }


  /**
   * Convenience method for accessing the 'toOffnormalText'
   * property.
   * @see #toOffnormalText
   */
  public BFormat getToOffnormalText() { return (BFormat) get(toOffnormalText); }

  /**
   * Convenience method for setting the 'toOffnormalText'
   * property.
   * @see #toOffnormalText
   */
  public void setToOffnormalText(BFormat toOffnormalText) { set(BAlarmSourceExt.toOffnormalText, toOffnormalText, null); }


  /**
   * Convenience method for accessing the 'toNormalText'
   * property.
   * @see #toNormalText
   */
  public BFormat getToNormalText() { return (BFormat) get(toNormalText); }

  /**
   * Convenience method for setting the 'toNormalText'
   * property.
   * @see #toNormalText
   */
  public void setToNormalText(BFormat toNormalText) { set(BAlarmSourceExt.toNormalText, toNormalText, null); }


  /**
   * Convenience method for accessing the 'hyperlinkOrd'
   * property.
   * @see #hyperlinkOrd
   */
  public BOrd getHyperlinkOrd() { return (BOrd) get(hyperlinkOrd); }

  /**
   * Convenience method for setting the 'hyperlinkOrd'
   * property.
   * @see #hyperlinkOrd
   */
  public void setHyperlinkOrd(BOrd hyperlink) { set(hyperlinkOrd, hyperlink, null); }


  /**
   * Convenience method for accessing the 'soundFile'
   * property.
   * @see #soundFile
   */
  public BOrd getSoundFile() { return (BOrd) get(soundFile); }

  /**
   * Convenience method for setting the 'soundFile'
   * property.
   * @see #soundFile
   */
  public void setSoundFile(BOrd filename) { set(soundFile, filename, null); }


  /**
   * Convenience method for accessing the 'alarmIcon' property.
   * @see #alarmIcon
   */
  public BOrd getAlarmIcon() { return (BOrd) get(alarmIcon); }

  /**
   * Convenience method for setting the 'alarmIcon' property.
   * @see #alarmIcon
   */
  public void setAlarmIcon(BOrd filename) { set(alarmIcon, filename, null); }

  /**
   * Convenience method for accessing the 'alarmInstructions'
   * property.
   * @see #alarmInstructions
   */
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions) get(alarmInstructions); }

  /**
   * Convenience method for setting the 'alarmInstructions'
   * property.
   * @see #alarmInstructions
   */
   public void setAlarmInstructions(BAlarmInstructions instructions) { set(alarmInstructions, instructions, null); }


  /**
   * Convenience method for accessing the 'faultAlgorithm'
   * property.
   * @see #faultAlgorithm
   */
  public BFaultAlgorithm getFaultAlgorithm() { return (BFaultAlgorithm) get(faultAlgorithm); }

  /**
   * Convenience method for setting the 'faultAlgorithm'
   * property.
   * @see #faultAlgorithm
   */
  public void setFaultAlgorithm(BFaultAlgorithm algorithm) { set(faultAlgorithm, algorithm, null); }

  /**
   * Convenience method for accessing the 'offnormalAlgorithm'
   * property.
   * @see #offnormalAlgorithm
   */
  public BOffnormalAlgorithm getOffnormalAlgorithm() { return (BOffnormalAlgorithm) get(offnormalAlgorithm); }

  /**
   * Convenience method for setting the 'offnormalAlgorithm'
   * property.
   * @see #offnormalAlgorithm
   */
  public void setOffnormalAlgorithm(BOffnormalAlgorithm algorithm) { set(offnormalAlgorithm, algorithm, null); }


  /**
   * Convenience method for accessing the 'alarmClass'
   * property.
   * @see #alarmClass
   */
  public String getAlarmClass() { return getString(alarmClass); }

  /**
   * Convenience method for setting the 'alarmClass'
   * property.
   * @see #alarmClass
   */
  public void setAlarmClass(String name) { setString(alarmClass, name, null); }


  /**
   * Convenience method for accessing the 'metaData'
   * property.
   * @see #metaData
   */
  public BFacets getMetaData() { return (BFacets) get(metaData); }

  /**
   * Convenience method for setting the 'metaData'
   * property.
   * @see #metaData
   */
  public void setMetaData(BFacets md) { set(metaData, md, null); }


  /**
   * Convenience method for accessing the 'status' property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus) get(status); }

  /**
   * Convenience method for setting the 'status' property.
   * @see #status
   */
  public void setStatus(BStatus status2){ set(status, status2, null); }


  /**
   * Invoke the timerExpired action - implementation calls the doTimerExpired method
   * @see #timerExpired
   */
  public void timerExpired() { invoke(timerExpired, null, null); }
  public void inhibitTimerExpired() { invoke(inhibitTimerExpired, null, null); }

  /**
   * Invoke the ackAlarm action - implementation calls the doAckAlarm method
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord ack) { return (BBoolean)invoke(ackAlarm, ack, null); }

  //////////////////////////////////////////////////////////////////////////////////////////////////////
                                      //
                                      //  BIAlarmSource implementation
                                      //
  /////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Fire the toOffnormal topic
   * @see #toOffnormal
   */
  public void fireToOffnormal(BAlarmRecord alarm) { fire(toOffnormal, alarm, null); }

  /**
   * Fire the toFault topic
   * @see #toFault
   */
  public void fireToFault(BAlarmRecord alarm) { fire(toFault, alarm, null); }


  /////////////////////////////////////////////////////////////////////////////////////////////////////
                                      //
                                      // internal fields
                                      //
  ////////////////////////////////////////////////////////////////////////////////////////////////////
   private long       timeOfLastStateChange;
   private  AlarmSupport  support;
   private Clock.Ticket ticket;
   private Clock.Ticket inhibitTicket;
   // indicates if the last ack'able sourceState transition has been acked yet
   private boolean unackedAlarm;
   private BAbsTime lastOffnormalTime;
   private BAbsTime lastFaultTime;
   private BAbsTime lastToNormalTime;
   private BAbsTime lastAckTime;
   private boolean atSteadyState;
   
   // mask of the value's own status bits kept before the rollup
   private static final int NON_ALARM_BITS = ~0x8a;

   private static Log log = Log.getLog("alarm");

  /**
   * Invoked by the Baja runtime when this component is started.
   * Configure this component (put my primary alarm class).
   */
  public void started() throws Exception
  {
     super.started();
     // The alarm support is created on start, so calls that use it before start would fail; alarm
     // class changes are passed on in changed().
     support = new AlarmSupport(this, getAlarmClass());
     timeOfLastStateChange = Clock.ticks();

    // initialize the timer used to update the 'timeInCurrentState'
    // property of this extension while it is running.
    initScheduler();

      //determine if we have started up ourselves or not
    if (Sys.atSteadyState()) {
        // If the station is already at steady state, atSteadyState() will not be called for this
        // component, so the flag is set here.
        atSteadyState = true;
    }
  }
  
  /**
   * Callback when station is at steady state.
   */
  @Override
  public void atSteadyState() throws Exception
  {
    atSteadyState = true;
    executePoint();
  }

  /**
   * The parent point must be subscribed while offnormal or fault
   * alarms are enabled.
   */
  @Override
  public boolean requiresPointSubscription()
  {
    // Subscription is needed only when at least one of offnormal or fault alarms is enabled.
    return (getAlarmEnable().isToOffnormal() || getAlarmEnable().isToFault());
  }
  
  /**
   * Ask the parent point to re-check whether its extensions require subscription.
   */
  @Override
  public void checkPointSubscription()
  {
    BControlPoint parent = getParentPoint();
    if (parent != null) parent.checkExtensionsRequireSubscription();
  }

  /**
   * Only a BControlPoint as parent, and only where both algorithms accept it
   */
  @Override
  public boolean isParentLegal(BComponent type)
  {
    if(type instanceof BControlPoint)
    {
      // Both algorithms must accept the point, so a point type one of them cannot judge cannot
      // hold this extension.
      if( !(getOffnormalAlgorithm().isGrandparentLegal(type) && 
            getFaultAlgorithm().isGrandparentLegal(type))
        )
      {
        return false;
      }
      return true;
    }
    return false;
  }


  /**
   * Any sibling is allowed
   */
  @Override
  protected boolean isSiblingLegal(BComponent type)
  {
    return true;
  }

  
  /**
   * Initialize a scheduleable timer which will schedule and update the variable which maintains
   * the property 'timeInCurrentState'.
   */
  private final void initScheduler()
  {
     // Any earlier ticket is cancelled so restarting never leaves two periodic timers running.
     if (ticket != null) ticket.cancel();
     //update every 10 seconds
     ticket = Clock.schedulePeriodically(this, BRelTime.make(1000*10), timerExpired, null);
  }
  
  /**
   * Get the SourceOrd
   */
  public BOrdList getSourceOrd()
  {
     return support.getSourceOrd();
  }

  
  /**
   * Execute each time the timer for this instance expires.  Updates the
   * timeInCurrentState property exposed by this extension.
   */
  public void doTimerExpired()
  {
     // Ticks are milliseconds since the last state change, e.g. 25000 gives a time in current
     // state of 25 seconds.
     setTimeInCurrentState(BRelTime.make(Clock.ticks() - timeOfLastStateChange));
  }
  /*
  *when the inhibit timer expires clear the ticket and make sure the point is executed again
  */
  public void doInhibitTimerExpired()
  {
    // The ticket is cleared before re-executing so the inhibit checks see no timer running.
    inhibitTicket = null;
    checkPointSubscription();
    executePoint();
  }
  

  /**
   * Attempt to ack the alarm.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
  {
     if (!isRunning())  return BBoolean.make(false);

     try  
     { 
       // The alarm support decides whether the ack succeeded; the last ack time is recorded even
       // when it did not.
       boolean acked = support.ackAlarm(alarm);
       lastAckTime = alarm.getAckTime();
       // if this alarm was ackRequired then we want to 
       // set the ackRequired bits for the source.
       BSourceState sourceTransitionState = alarm.getAlarmTransition();
       if (acked)
       {
         // mark the alarm transition bit as acked.
         setAckedTransitions(BAlarmTransitionBits.make(getAckedTransitions(), sourceTransitionState.getAlarmTransitionBits(), true));
         BAlarmTransitionBits ackedTransitions = getAckedTransitions();

         // if the source state is normal then the to-normal transition
         // is considered acked as well.
         BSourceState sourceState = alarm.getSourceState();
         if (sourceState == BSourceState.normal)
         {
           // When the source is already normal, acking the alarm also counts as acking the
           // to-normal transition.
           setAckedTransitions(BAlarmTransitionBits.make(ackedTransitions, sourceState.getAlarmTransitionBits(), true));
         }

         BAlarmTimestamps timeStamps = null;
         BSourceState transitionState = alarm.getAlarmTransition();
        
         if (transitionState == BSourceState.offnormal)
           timeStamps = getToOffnormalTimes();
         else
          if (transitionState == BSourceState.fault)
            timeStamps = getToFaultTimes();

         // The ack time is stored only when an alarm time exists for that transition type.
         if (timeStamps != null)
          if (!timeStamps.getAlarmTime().isNull())
             timeStamps.setAckTime(alarm.getAckTime());
       }

       //if the ack has been succesfull update unacked status bit
       if (acked && getStatus().isUnackedAlarm()) setStatus(BStatus.makeUnackedAlarm(getStatus(), false));

       //Execute the point so that the status rollup is re-evaluated
       executePoint();

       return (BBoolean.make(acked));
     } 
     catch (Exception e) 
     { 
       // On any failure the ack is reported as failed and no point execution takes place.
       e.printStackTrace();  
     }
     return BBoolean.make(false); 
  }
  
  /**
   * Receive callback when execute() is called on parent.
   */
  @Override
  public void onExecute(BStatusValue value, Context cx)
  {
    if (!isRunning()) return;
    
    //don't put out an alarm unless everything is at steady state
    if (!atSteadyState) return;
    
    //save the values of in fault, and in alarm status
    boolean inAlarm = value.getStatus().isAlarm();
    boolean inFault = value.getStatus().isFault();

    //Scan the 'value' to determine if a state transition has occurred on the 
    //point on which this alarm source exists.
    checkAlarms(value);
    
    //Reset in alarm condition facet on statusValue only.
    String inhibitSourceFacet = Lexicon.make(TYPE.getModule(), cx).getText("alarm.alarmInhibit.facet");
    BStatus oldStatus = value.getStatus();


    //depending on if inhibited, our inhibit timer is active, etc. we may be setting/clearing the inhibit facet.
    if (inhibitTicket != null && !inhibitTicket.isExpired())
    {
      // While the inhibit timer runs and inhibit is off, the facet is shown only when the
      // offnormal delay timer is not running.
      if (getAlarmInhibit().getBoolean() == false && isTimerActive() == false)
      {
        //add the inhibit facet to the status while the inhibit timer runs
        setStatus(BStatus.make(getStatus(), inhibitSourceFacet, true));
      }
      else
      {  
        //remove the inhibit facet from the status
        setStatus(BStatus.make(getStatus().getBits(), 
                  BFacets.makeRemove(getStatus().getFacets(), inhibitSourceFacet)));
      }
    }
    else
    {
      // With no inhibit timer running, the facet follows the inhibit property, and is also added
      // while the offnormal delay timer runs.
      if (getAlarmInhibit().getBoolean() == false  && isTimerActive() == false)
      {
        //remove the inhibit facets
        setStatus(BStatus.make(getStatus().getBits(), 
                 BFacets.makeRemove(getStatus().getFacets(), inhibitSourceFacet)));
      }
      else
      {  
        //add the inhibit facets to the status
        setStatus(BStatus.make(getStatus(), inhibitSourceFacet, true));
      } 
    }  
    
    // Now 'roll-up' the status of all BAlarmSourceExts defined in the parent point
    // up to this one. If the inhibit facet is found on ANY of these
    // alarm source exts, the roll up will show the inhibit facet on the value.
    BAlarmSourceExt[] sourceExts = (BAlarmSourceExt[])getParentPoint().getChildren(BAlarmSourceExt.class); 
    
    // Keeps only the value's own status bits; the alarm-related bits (mask 0x8a) are dropped and
    // rebuilt from the alarm source extensions below, so a cleared alarm on every extension clears
    // it on the value.
    int statVal = value.getStatus().getBits() & NON_ALARM_BITS;
      
    // Get status bits of all source ext's up to 'this' one.
    boolean foundInhibitBit = false;
    for(int i = 0; i < sourceExts.length; i++) 
    {
      // Ors in the status of every alarm source extension from the first child up to and including
      // this one, so with two extensions the second one's rollup carries the alarm and fault bits
      // of both, while the first sees only its own.
      statVal |= sourceExts[i].getStatus().getBits();

      // Check the status facet to see if 'in inhibit'
      if (sourceExts[i].getStatus().getb(inhibitSourceFacet, false)) foundInhibitBit = true;

      // If this source extension was 'this'...then stop.
      if (sourceExts[i] == this) break;
    }
    
  
    // Set the status on the StatusValue both the status bits calculated here as well as the inhibit
    // facet.
    if (!foundInhibitBit) {
        value.setStatus(BStatus.make(statVal, BFacets.makeRemove(value.getStatus().getFacets(), inhibitSourceFacet)));
    } else {
        value.setStatus(BStatus.make(statVal, BFacets.make(value.getStatus().getFacets(), inhibitSourceFacet, BBoolean.TRUE)));
    }
    
    //put the inalarm and in fault flags back if they were set before we executed
    if(inAlarm)
    {
      value.setStatusInAlarm(true);
    }
    if(inFault)
    {
      value.setStatusFault(true);
    }

  }

  /**
   * Apply instance specific property changes.
   */
  @Override
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    // Property changes are ignored until the component is running.
    if (!isRunning()) return;
 
    //pass a changed alarm class on to the alarm support
    if (prop.equals(alarmClass) && support != null) 
    {
       support.setAlarmClass(getAlarmClass());
    }
    else
    if(prop.equals(timeDelay))
    {
      executePoint();
    }
    else if(prop.equals(alarmInhibit))
    {
      checkPointSubscription();
      //if a timer is used for auto inhibit
      if (getInhibitTime().getMillis() > 0)
      {
        //make sure any old ticket gets cancelled
        if (inhibitTicket != null)
          inhibitTicket.cancel();
         
        if (getAlarmInhibit().getBoolean() == false)
        {
          // Turning inhibit off with a nonzero inhibit time keeps the source inhibited until this
          // timer fires; its expiry re-executes the point so alarms are evaluated again.
          inhibitTicket = Clock.schedule(this, getInhibitTime(), inhibitTimerExpired, null);  
        }
        else 
        {
          //a discrete point gets three times the inhibit time
          if (getParent() instanceof BDiscretePoint)
          {
            // For a discrete point, turning inhibit on starts a timer of three times the inhibit
            // time, e.g. 5 minutes gives 15 minutes; other point types get no timer here.
            inhibitTicket = Clock.schedule(this, BRelTime.make(getInhibitTime().getMillis() * 3), inhibitTimerExpired, null);  
          }
        }
      }
      else
      {
        executePoint();
      }
      
    }
    else
    if(prop.equals(alarmEnable))
    {
      checkPointSubscription();
      executePoint();
    }
  }
 
  
  /**
   * Reports whether the offnormal algorithm's delay timer is still running; an
   * IllegalStateException counts as not running.
   */
  protected boolean isTimerActive()
  {
      boolean isActive = false;
      try
      {
        isActive = !getOffnormalAlgorithm().isTimerExpired(); //if timer not expired then the timer is active.
        
      }
      catch(IllegalStateException ex)
      {
          //treat the timer as inactive
      }
     return isActive;
  }    

  /**
   * Reports whether the inhibit timer was scheduled and has not expired yet.
   */
  protected boolean isInhibitTimerActive()
  {
      boolean isActive = false;
      try
      {
        if (inhibitTicket != null && !inhibitTicket.isExpired())
          isActive = true;
      }
      catch(IllegalStateException ex)
      {
          //treat the inhibit timer as inactive
      }
     return isActive;
  }    


  /**
   *Checks the offnormalAlgorithm and the fault algorithm to see if for this point the alarm 
   *state must change.  
   */
  protected void checkAlarms(BStatusValue value)
  {
     BAlarmState newAlarmState = null;
     BAlarmState currentAlarmState = getAlarmState();
     // Without an alarm service no transition can be delivered, so the state is left unchanged.
     if ((BAlarmService)Sys.getService(BAlarmService.TYPE) == null)
     {
       return;
     }
     //no alarms are checked while the point is disabled or stale
     if (value.getStatus().isDisabled() || value.getStatus().isStale())
       return;

     //decide if alarms for this point are currently inhibited
     boolean sourceIsCurrentlyInhibited = false;
     // Inhibited when: inhibit is on with no inhibit time; inhibit is on and no inhibit timer is
     // running; or inhibit has just been turned off and the timer started on release is still
     // running. While inhibit is on with a nonzero inhibit time, a running timer (only scheduled
     // for discrete points) lets alarms through.
     if ((getInhibitTime().getMillis() == 0 && getAlarmInhibit().getBoolean() == true)        //NO timer inhibit always true
         ||  ((inhibitTicket == null || (inhibitTicket != null && inhibitTicket.isExpired())) && getAlarmInhibit().getBoolean() == true) //in inhibit but timer was not run or has expired                
         ||  (inhibitTicket != null && !inhibitTicket.isExpired() && getAlarmInhibit().getBoolean() == false))  //timer running & point not in inhibit
     {
        sourceIsCurrentlyInhibited = true;
     }
     
     if (sourceIsCurrentlyInhibited)
     {
        //inhibited sources return to normal
        if (currentAlarmState != BAlarmState.normal)
        {
          newAlarmState = BAlarmState.normal;
        }
     }
     else  //this source NOT INHIBITED
     {
       //Check each algorithm only if that alarm type is enabled
       if (getAlarmEnable().isToFault())
         newAlarmState = getFaultAlgorithm().checkFault(value);
       
       //IF CURRENTLY IN FAULT AND FAULT ALARMS ARE NOT ENABLED..GO TO NORMAL.
       if (currentAlarmState == BAlarmState.fault && !getAlarmEnable().isToFault())
       {
           newAlarmState =  BAlarmState.normal;
       }

       
       // The offnormal algorithm is consulted only when the fault check did not report fault, so
       // fault takes precedence over offnormal.
       if (newAlarmState != BAlarmState.fault && (getAlarmEnable().isToOffnormal()))
       {
          // With no change from the fault check and the point not currently in fault, the
          // offnormal algorithm decides; a null result means the state stays as it is.
          if (newAlarmState == null && currentAlarmState != BAlarmState.fault)
          {
              newAlarmState = getOffnormalAlgorithm().checkAlarmState(value, getTimeDelay().getMillis(), getTimeDelayToNormal().getMillis());
          }
          else if (newAlarmState == BAlarmState.normal)
          {
              newAlarmState = getOffnormalAlgorithm().checkAlarmState(value, getTimeDelay().getMillis(), getTimeDelayToNormal().getMillis());
              // The fault check has already moved to normal, so a null from the offnormal
              // algorithm must not cancel that transition.
              if (newAlarmState == null) newAlarmState = BAlarmState.normal;      //treat no change as normal
          }
       }
       
       //IF CURRENTLY IN A OFFNORMAL STATE AND OFFNORMAL ALARMS ARE NOT ENABLED GO TO NORMAL
       if (currentAlarmState.isOffnormal() && !getAlarmEnable().isToOffnormal())
       {
          newAlarmState =  BAlarmState.normal;
       }
     }
     
     boolean newUnackedStatus   = true;      //DEFAULT TO TRUE
     if (newAlarmState != null)
     {
       if(getAlarmEnable().isToOffnormal() && newAlarmState.isInAlarm())
         setStatus(BStatus.makeAlarm(getStatus(), true));
       else
       if(!newAlarmState.isInAlarm())
         setStatus(BStatus.makeAlarm(getStatus(), false));  //allways clear alarm bit
       
       //always put out fault if it has been asked for
       if(getAlarmEnable().isToFault() && newAlarmState == BAlarmState.fault)
         setStatus(BStatus.makeFault(getStatus(), true));
       else 
       if (newAlarmState != BAlarmState.fault)
         setStatus(BStatus.makeFault(getStatus(), false));  //allways clear fault bit
       
       if (newAlarmState == BAlarmState.normal)
       {
           newUnackedStatus = alarmStateTransition(BSourceState.normal, BAlarmState.normal, value);
           
           //the previous transition may still need an ack
           if (currentAlarmState.isOffnormal())
           {
               // After returning to normal the point still counts as unacked if the offnormal
               // transition it left requires an ack.
               if (newUnackedStatus || support.isAckRequired(BSourceState.offnormal))
                 newUnackedStatus = true;
               else
                 newUnackedStatus = false;
           }
           else if (currentAlarmState.isInAlarm())
           {
             // The same for a source leaving fault: the fault transition's ack requirement keeps
             // the unacked flag set.
             newUnackedStatus = (newUnackedStatus || support.isAckRequired(BSourceState.fault)) ? true : false;     
           }
             
       }
       else
       if (newAlarmState == BAlarmState.fault)
       {
         newUnackedStatus = alarmStateTransition(BSourceState.fault, BAlarmState.fault, value);
       }
       else
       {
         // BAlarmState.lowLimit BAlarmState.highLimit and BAlarmState.offnormal
         newUnackedStatus  = alarmStateTransition(BSourceState.offnormal, newAlarmState, value);
       }
       
       // The state is stored only after alarmStateTransition, which reads the old state as the
       // record's fromState.
       setAlarmState(newAlarmState);
       timeOfLastStateChange = Clock.ticks();
       setTimeInCurrentState(BRelTime.DEFAULT);
       unackedAlarm = newUnackedStatus;
     }
     else
     {
         // Without a state change the alarm and fault bits are rewritten from the current state so
         // the rollup in onExecute still sees them.
         if (getAlarmEnable().isToOffnormal())
           setStatus(BStatus.makeAlarm(getStatus(), (currentAlarmState.isInAlarm())));  //force the rollup

         if (getAlarmEnable().isToFault())
           setStatus(BStatus.makeFault(getStatus(), (currentAlarmState == BAlarmState.fault)));
         
         setTimeInCurrentState(BRelTime.make(Clock.ticks() - timeOfLastStateChange));
     }
     
     BAlarmTransitionBits ackedTransitionBits = getAckedTransitions();
     if (getAlarmEnable().isToOffnormal() || getAlarmEnable().isToFault())
     {
         boolean unackedStatus;
         // Unacked status is set only while some transition is unacked and the last transition
         // required an ack; with both alarm types disabled the bit is left as it is.
         if ((!ackedTransitionBits.isToOffnormal() || !ackedTransitionBits.isToFault() || !ackedTransitionBits.isToNormal() ) && newUnackedStatus == true)
           unackedStatus = true;
         else
           unackedStatus = false;     

        if (unackedStatus == true) 
          setStatus(BStatus.makeUnackedAlarm(getStatus(), true));
        else
          setStatus(BStatus.makeUnackedAlarm(getStatus(), false));
     }
 
     // if the new state is normal and the alarmState was high/low limit just before then 
     // re-run the routine again (this detects the change across both limits).
     if ((currentAlarmState == BAlarmState.lowLimit || currentAlarmState == BAlarmState.highLimit) && newAlarmState == BAlarmState.normal)
     {
         // A point that jumps straight from one limit past the other first goes to normal here;
         // running the check again with the same value lets the opposite limit be detected in the
         // same execution instead of waiting for the next one.
         checkAlarms(value);
     }            
  }

  
  /**
   * Builds the alarm data for a transition and routes it through the alarm support; returns
   * whether the transition requires an ack, and returns false if the ack lookup throws.
   */
  private final boolean alarmStateTransition(BSourceState sourceState, BAlarmState alarmState, BStatusValue value)
  {
    //Flag to know if ack-required for the BSourceState transition.  This value is 
    //used as the return in this method.
    boolean auditUnackedAlarmNotRequired = false;

    //the timestamps property updated for the state transitioned to.  
    Property timestampProperty = null;

    BOrd categoryOrd = BOrd.NULL;

    HashMap alarmDatas = null;
    alarmDatas = new HashMap();  //the alarm data passed in the alarm record

    BAlarmRecord alarm = null;

    BOrd hyperlinkOrd = getHyperlinkOrd();
    if (sourceState == BSourceState.offnormal)
    {
      alarmDatas.put("offnormalValue", BString.make(value.valueToString(getPointFacets())));
      alarmDatas.put("alarmValue", value.getValueValue());
    }
    else if (sourceState == BSourceState.fault)
    {
      alarmDatas.put("faultValue", BString.make(value.valueToString(getPointFacets())));
      alarmDatas.put("alarmValue", value.getValueValue());
    }

    
    alarmDatas.put("presentValue", BString.make(value.valueToString(getPointFacets())));
    // The alarm state property still holds the previous state here, because checkAlarms sets the
    // new one only after this call returns.
    alarmDatas.put("fromState", BString.make(getAlarmState().getTag()));
    alarmDatas.put("toState", BString.make(alarmState.getTag()));
    
    alarmDatas.put("sourceName", BString.make(getSourceName().format(this)));
    
    if(!hyperlinkOrd.isNull())
       alarmDatas.put("hyperlinkOrd", BString.make(hyperlinkOrd.toString()));

    //this only sets the property in the alarmData
    if (!getSoundFile().isNull())
       alarmDatas.put("soundFile", BString.make(getSoundFile().toString()));
    
    //this only sets the property in the alarmData
    if (!getAlarmIcon().isNull())
      alarmDatas.put("icon", BString.make(getAlarmIcon().toString()));

    try
    {
      if (!getAlarmInstructions().equals(BAlarmInstructions.NULL))
      {
        alarmDatas.put("instructions", BString.make(getAlarmInstructions().encodeToString()));
      }
    }
    catch (Exception ex)
    {
       log.error("Could not encode Alarm Instructions", ex);
    }

    //add the user selected meta-data facets to map
    BFacets userDefinedMetaData = getMetaData();
    String[] faccetKeys = userDefinedMetaData.list();
    for (int i = 0; i < faccetKeys.length; i++)
    {
       // User metadata is added after the standard keys, so a metadata key with the same name
       // replaces the standard value.
       alarmDatas.put(faccetKeys[i], userDefinedMetaData.get(faccetKeys[i]));
    }

    if (sourceState == BSourceState.normal)
    {
      alarmDatas.put("msgText", BString.make(getToNormalText().getFormat()));
      // On return to normal the algorithm that raised the alarm adds its data: offnormal if the
      // point was in alarm, otherwise fault.
      if (getAlarmState().isInAlarm())
        getOffnormalAlgorithm().writeAlarmData(value, alarmDatas);
      else
        getFaultAlgorithm().writeAlarmData(value, alarmDatas);
    }
    else if (sourceState == BSourceState.offnormal)
    {
      alarmDatas.put("msgText", BString.make(getToOffnormalText().getFormat()));
      // The count sent with the alarm is the stored count plus one, matching the count that is
      // saved after the alarm is created.
      alarmDatas.put(BAlarmTimestamps.count.getDefaultDisplayName(null), BInteger.make(getToOffnormalTimes().getCount()+1));
      getOffnormalAlgorithm().writeAlarmData(value, alarmDatas);  //Algorithm adds its data to the map
      timestampProperty = toOffnormalTimes;     //used later
    }
    else if (sourceState == BSourceState.fault)
    {
      alarmDatas.put("msgText", BString.make(getToFaultText().getFormat()));
      alarmDatas.put(BAlarmTimestamps.count.getDefaultDisplayName(null), BInteger.make(getToFaultTimes().getCount()+1));
      getFaultAlgorithm().writeAlarmData(value, alarmDatas);  //Algorithm adds its data to the map
      timestampProperty = toFaultTimes;     //used later
    } 
    else throw new IllegalStateException();
    
    try   
    { 
      // note if an ack is required for the transition; if so then the transition
      // is cleared from the acked set.
      boolean ackRequired = support.isAckRequired(sourceState);
      auditUnackedAlarmNotRequired = ackRequired;
      
      if (sourceState == BSourceState.normal)
      {
          support.toNormal(BFacets.make(alarmDatas), null);
      }
      else
      if (sourceState == BSourceState.offnormal)
      {
          alarm = support.newOffnormalAlarm(BFacets.make(alarmDatas));
          lastOffnormalTime = alarm.getTimestamp();
          fireToOffnormal(alarm);
      }
      else
      if (sourceState == BSourceState.fault)
      {
          alarm = support.newFaultAlarm(BFacets.make(alarmDatas));
          lastFaultTime = alarm.getTimestamp();
          fireToFault(alarm);
      }
      
      // A return to normal never creates a record here, so the normal-time update in this block
      // applies only when a record exists; fireToNormal also sets these normal times.
      if (alarm != null)
      {   
          if (sourceState == BSourceState.normal)
          {
             BAlarmTimestamps alarmTimes = getToOffnormalTimes();
             if (alarmTimes.getAlarmTime().isNull() == false)  //alarm event is of matching type
               alarmTimes.setNormalTime(alarm.getNormalTime());

             alarmTimes = getToFaultTimes();
             if (alarmTimes.getAlarmTime().isNull() == false)  //alarm event is of matching type
               alarmTimes.setNormalTime(alarm.getNormalTime());
              
          }
          
          if (timestampProperty != null)
          {
            // A new alarm of this type resets its ack and normal times and increments the count,
            // e.g. a count of 3 becomes 4.
            BAlarmTimestamps times = (BAlarmTimestamps)get(timestampProperty);
            times.setAlarmTime(alarm.getTimestamp());
            times.setAckTime(BAbsTime.NULL);
            times.setNormalTime(BAbsTime.NULL);
            times.setCount(times.getCount() + 1);
          }
      }
             
      if (ackRequired)
      {
         // A transition that needs an ack is marked unacked until doAckAlarm sets its bit again.
         setAckedTransitions(BAlarmTransitionBits.make(getAckedTransitions(), sourceState.getAlarmTransitionBits(), false));
      }        
    }
    catch(ServiceNotFoundException ex)
    {
       log.error("AlarmState Transition Failed - AlarmService not found.");
    }
    catch(Exception ex2)
    {
       log.error("AlarmState Transition Failed: " + ex2, ex2);
    }
    
    return auditUnackedAlarmNotRequired;
  }
  
  /**
   * Correlate this message back to the original alarm record.
   */
  public void fireToNormal(BAlarmRecord alarm) 
     { 
       // Sets the normal time on each timestamp set whose alarm time exists, before the toNormal
       // topic fires.
       lastToNormalTime = alarm.getNormalTime();

       // update the normal time of the to-offnormal and to-fault
       // timestamps when the source state is normal.
       if (alarm.getSourceState().getOrdinal() == BSourceState.normal.getOrdinal())
       {
          BAlarmTimestamps alarmTimes = getToOffnormalTimes();
          if (alarmTimes.getAlarmTime().isNull() == false)  //alarm event is of matching type
            alarmTimes.setNormalTime(alarm.getNormalTime());

          alarmTimes = getToFaultTimes();
          if (alarmTimes.getAlarmTime().isNull() == false)  //alarm event is of matching type
            alarmTimes.setNormalTime(alarm.getNormalTime());
       }

       fire(toNormal, alarm, null); 
     }

  public BAbsTime getLastOffnormalTime() {return lastOffnormalTime;}
  public BAbsTime getLastFaultTime() {return lastFaultTime;}
  public BAbsTime getLastToNormalTime(){return lastToNormalTime;}
  public BAbsTime getLastAckTime(){return lastAckTime;}

  //////////////////////////////////////////////////////////////////////////////////////////////////////
                                      //
                                      //  BIIcon implementation
                                      //
  /////////////////////////////////////////////////////////////////////////////////////////////////////
   public BIcon getIcon() { return icon; }
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////
                                       //
                                       //  debug test code
                                       //
   /////////////////////////////////////////////////////////////////////////////////////////////////////

   private final static void dump(String msg)
   {
     System.out.println(msg);
   }
      
}
