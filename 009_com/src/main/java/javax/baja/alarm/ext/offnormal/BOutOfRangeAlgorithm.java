package javax.baja.alarm.ext.offnormal;

import java.util.Map;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/**
 * Offnormal algorithm that alarms when a numeric value leaves its
 * enabled high or low limit.
 */
public class BOutOfRangeAlgorithm extends BOffnormalAlgorithm
{
/*-
  class BOutOfRangeAlgorithm
  {
    property double highLimit
        default={0.0}
        "If the sourceValue is greater than the highLimit, then the inAlarm condition is true if the source status is normal."
    property double lowLimit
        default={0.0}
        "If the sourceValue is less than the lowLimit, then the inAlarm condition is true if the source status is normal." 
    property double deadband 
        default={0.0}
        facets{min=0.0F}
        "Required differential from a limit before notification is sent that the limit is cleared.  This is a positive scalar." 
    property highLimitText : BFormat
        default={BFormat.DEFAULT}
        facets{multiLine=true}
        "Alarm message text sent when the sourceValue is greater than the high limit." 
    property lowLimitText : BFormat
        default={BFormat.DEFAULT}
        facets{multiLine=true}
        "Alarm message text sent when the sourceValue is less than the low limit." 
    property limitEnable : BLimitEnable
        default={new BLimitEnable()}
        "Identifies which limits are enabled for alarm generation." 
  }
-*/

/*-begin-design-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm(52808379)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "highLimit"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>highLimit</code> property.
   * If the sourceValue is greater than the highLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getHighLimit
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setHighLimit
   */
  public static final Property highLimit = newProperty(0, 0.0,null);   
    
  /**
   * Get the <code>highLimit</code> property.
   * If the sourceValue is greater than the highLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#highLimit
   */
  public double getHighLimit() { return getDouble(highLimit); }
    
  /**
   * Set the <code>highLimit</code> property.
   * If the sourceValue is greater than the highLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#highLimit
   */
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }

////////////////////////////////////////////////////////////////
// Property "lowLimit"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lowLimit</code> property.
   * If the sourceValue is less than the lowLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getLowLimit
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setLowLimit
   */
  public static final Property lowLimit = newProperty(0, 0.0,null);   
    
  /**
   * Get the <code>lowLimit</code> property.
   * If the sourceValue is less than the lowLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#lowLimit
   */
  public double getLowLimit() { return getDouble(lowLimit); }
    
  /**
   * Set the <code>lowLimit</code> property.
   * If the sourceValue is less than the lowLimit, then the inAlarm condition is true if the source status is normal.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#lowLimit
   */
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }

////////////////////////////////////////////////////////////////
// Property "deadband"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>deadband</code> property.
   * Required differential from a limit before notification is sent that the limit is cleared.  This is a positive scalar.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getDeadband
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setDeadband
   */
  public static final Property deadband = newProperty(0, 0.0,
    BFacets.make("min",BFloat.make(0.0F)));   
    
  /**
   * Get the <code>deadband</code> property.
   * Required differential from a limit before notification is sent that the limit is cleared.  This is a positive scalar.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#deadband
   */
  public double getDeadband() { return getDouble(deadband); }
    
  /**
   * Set the <code>deadband</code> property.
   * Required differential from a limit before notification is sent that the limit is cleared.  This is a positive scalar.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#deadband
   */
  public void setDeadband(double v) { setDouble(deadband, v, null); }

////////////////////////////////////////////////////////////////
// Property "highLimitText"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>highLimitText</code> property.
   * Alarm message text sent when the sourceValue is greater than the high limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getHighLimitText
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setHighLimitText
   */
  public static final Property highLimitText = newProperty(0, BFormat.DEFAULT,
    BFacets.make("multiLine",BBoolean.TRUE));   
    
  /**
   * Get the <code>highLimitText</code> property.
   * Alarm message text sent when the sourceValue is greater than the high limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#highLimitText
   */
  public BFormat getHighLimitText() { return (BFormat)get(highLimitText); }
    
  /**
   * Set the <code>highLimitText</code> property.
   * Alarm message text sent when the sourceValue is greater than the high limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#highLimitText
   */
  public void setHighLimitText(BFormat v) { set(highLimitText, v,null); }

////////////////////////////////////////////////////////////////
// Property "lowLimitText"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lowLimitText</code> property.
   * Alarm message text sent when the sourceValue is less than the low limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getLowLimitText
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setLowLimitText
   */
  public static final Property lowLimitText = newProperty(0, BFormat.DEFAULT,
    BFacets.make("multiLine",BBoolean.TRUE));   
    
  /**
   * Get the <code>lowLimitText</code> property.
   * Alarm message text sent when the sourceValue is less than the low limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#lowLimitText
   */
  public BFormat getLowLimitText() { return (BFormat)get(lowLimitText); }
    
  /**
   * Set the <code>lowLimitText</code> property.
   * Alarm message text sent when the sourceValue is less than the low limit.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#lowLimitText
   */
  public void setLowLimitText(BFormat v) { set(lowLimitText, v,null); }

////////////////////////////////////////////////////////////////
// Property "limitEnable"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>limitEnable</code> property.
   * Identifies which limits are enabled for alarm generation.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#getLimitEnable
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#setLimitEnable
   */
  public static final Property limitEnable = newProperty(0, new BLimitEnable(),null);   
    
  /**
   * Get the <code>limitEnable</code> property.
   * Identifies which limits are enabled for alarm generation.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#limitEnable
   */
  public BLimitEnable getLimitEnable() { return (BLimitEnable)get(limitEnable); }
    
  /**
   * Set the <code>limitEnable</code> property.
   * Identifies which limits are enabled for alarm generation.
   * @see javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm#limitEnable
   */
  public void setLimitEnable(BLimitEnable v) { set(limitEnable, v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutOfRangeAlgorithm.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*-end-design-*/

  /**
   * Whether the high limit is enabled.
   */
  private final boolean isHighLimitEnabled() { return getLimitEnable().isHighLimitEnabled(); }

  /**
   * Whether the low limit is enabled.
   */
  private final boolean isLowLimitEnabled() { return getLimitEnable().isLowLimitEnabled(); }

  /**
   * Restores the state machine from the persisted alarm state of the parent extension, so a
   * station restart while in high or low alarm does not raise a second alarm. Any other state
   * keeps the NormalState made in the constructor.
   */
  public void started()
  {
      // The parent is assumed to be a BAlarmSourceExt; any other parent throws a
      // ClassCastException here.
      BAlarmState state = ((BAlarmSourceExt) getParent()).getAlarmState();
      if (state == BAlarmState.highLimit)
          current = new HighAlarmState();
      if (state == BAlarmState.lowLimit)
          current = new LowAlarmState();
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public boolean isGrandparentLegal(BComponent Grandparent) { return Grandparent instanceof BNumericPoint; }

  public BFacets getSlotFacets(Slot slot)
  {
      // The limits use the point's own facets, so they are shown in the point's units and
      // precision.
      if (slot == highLimit || slot == lowLimit)
          return getPointFacets();

    // The deadband is a difference, not an absolute value. Its units are swapped for the
    // differential unit; for example, a temperature point needs a span, not an offset scale.
    if( slot==deadband )
    {
     BFacets facet  = getPointFacets();
      BUnit units = (BUnit) facet.getFacet("units");
      if (units != null)
          facet = BFacets.make(facet,"units",units.getDifferentialUnit());
      // The merge keeps the min=0 facet from the slot declaration.
      return BFacets.make( facet,super.getSlotFacets(deadband));
    }
    return super.getSlotFacets(slot);
  }

  public void changed(Property property, Context context)
  {
    super.changed(property,context);
    if(!isRunning()) return;
    // Editing a limit, the deadband or the enables re-evaluates the current value immediately.
    executePoint();
  }

  /**
   * Checks the status value and determines the alarm state transition.
   * A null status returns the algorithm to normal, after the return
   * delay if one is set.  Returns null when there is no transition to report.
   */
  public BAlarmState checkAlarms(BStatusValue status, long alarmDelay, long returnDelay)
  {
    BStatusNumeric numericStatusValue = (BStatusNumeric)status;

    // A null status is handled as leaving alarm, with no limit test.
    if (numericStatusValue.getStatus().isNull())
    {
      // Already normal: there is nothing to report.
      if (current instanceof NormalState) return null;
      // With a return delay, the alarm clears only after the return timer runs out, through the
      // matching return-validation state.
      if (returnDelay > 0 && current instanceof HighAlarmState)
        current = new ValidateReturnFromHighState(returnDelay);
      else if (returnDelay > 0 && current instanceof LowAlarmState)
        current = new ValidateReturnFromLowState(returnDelay);
      else
      {
        current = new NormalState();
        // With no return delay, or from a validation state, the algorithm goes straight to normal
        // and reports it at once.
        return BAlarmState.normal;
      }
    }
    else
      return evaluate(numericStatusValue.getValue(), alarmDelay, returnDelay);
    // Reached only after a return-validation state was entered; the normal report comes later from
    // that state.
    return null;
  }

  private final BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // The persisted alarm state is the source of truth. Each call rebuilds the current state from
    // it, unless a timed validation is already running, so that its timer is not reset.
    BAlarmState state = ((BAlarmSourceExt) getParent()).getAlarmState();
    if ((current instanceof ValidationState)) ; // just let it validate
    else if (state == BAlarmState.highLimit)
      current = new HighAlarmState();
    else if (state == BAlarmState.lowLimit)
      current = new LowAlarmState();
    else
      current = new NormalState();

    // The chosen state object makes the decision and may replace current through transition.
    return current.evaluate(value, alarmDelay, returnDelay);
  }

  public void writeAlarmData(BStatusValue status, Map alarmData)
  {
    BFacets facets  = getPointFacets();
    alarmData.put( "status", BString.make( status.getStatus().toString(null) ) );
    // The deadband is formatted with the point facets, so its text matches the point's precision.
    alarmData.put( "deadband", BString.make( BDouble.toString(getDeadband(),facets) ) );

    if (current instanceof HighAlarmState)
    {
      // Custom text is added only when it differs from the default format. Otherwise no msgText
      // key is written and the alarm keeps whatever text it already has.
      if (!getHighLimitText().equals(BFormat.DEFAULT))
        alarmData.put( "msgText", BString.make( getHighLimitText().getFormat() ) );
      alarmData.put( "highLimit", BString.make( BDouble.toString(getHighLimit(),facets)) );
      // The limit that was crossed is always written; the other limit is written only if it is
      // enabled.
      if (isLowLimitEnabled())
        alarmData.put( "lowLimit", BString.make( BDouble.toString(getLowLimit(),facets) ) );
    }
    else if (current instanceof LowAlarmState)
    {
      if (!getLowLimitText().equals(BFormat.DEFAULT))
        alarmData.put("msgText", BString.make( getLowLimitText().getFormat() ) );
      if (isHighLimitEnabled())
        alarmData.put("highLimit", BString.make( BDouble.toString(getHighLimit(),facets)) );
      alarmData.put("lowLimit", BString.make( BDouble.toString(getLowLimit(),facets) ));
    }
  }

    /**
     * Used by the inner states to replace the active state. The caller's evaluate call then
     * returns that state's report.
     */
    void transition(OutOfRangeState alarmState)
   {
     this.current = alarmState;
   }

////////////////////////////////////////////////////////////////
// State Machine
////////////////////////////////////////////////////////////////

/**
 * The normal state of the algorithm.
 * This state watches for the value leaving an enabled limit.
 *
 */
private class  NormalState extends OutOfRangeState
{
  /**
   * The superclass constructor cancels any running timer, so a new state never inherits one.
   */
  public NormalState()
  {
    super();
  }

  public String tag() { return "Normal"; }

  /**
   * Checks the value against the enabled limits.
   */
  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // The low check comes first, so if both limits are crossed when the low limit is above the
    // high limit, low wins.
    if (value < getLowLimit() && isLowLimitEnabled())
    {
      // An alarm delay of zero raises the alarm at once; otherwise the value must stay out of
      // range until the timer runs out.
      if (alarmDelay == 0)
      {
        transition(new LowAlarmState());
        return BAlarmState.lowLimit;
      }
      else transition(new ValidateLowAlarmState(alarmDelay));
    }
    else if (value >= getLowLimit() && value <= getHighLimit()) ;
    else if (value > getHighLimit() && isHighLimitEnabled())
    {
      if (alarmDelay == 0)
      {
        transition(new HighAlarmState());
        return BAlarmState.highLimit;
      }
      else transition(new ValidateHighAlarmState(alarmDelay));
    }
    // Staying in range, or crossing a disabled limit, reports nothing.
    return null;
  }
}

/**
 * The value went above the high limit while in the normal state.
 * After the alarm delay expires, this state transitions to the high
 * alarm state if the value is still above the limit.
 *
 */
private class ValidateHighAlarmState extends ValidationState
{

  /**
   * The timer starts when the state is built, and the state is built only once, when the limit is
   * first crossed.
   */
  public ValidateHighAlarmState(long ms)
  {
    super();
    startTimer(ms);
  }

  public String tag() { return "ValidateHighAlarmState"; }

  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // A jump straight below the low limit drops the high validation and starts low handling
    // instead.
    if (value < getLowLimit() && isLowLimitEnabled())
    {
      if (alarmDelay == 0)
      {
        transition(new LowAlarmState());
        return BAlarmState.lowLimit;
      }
      else transition(new ValidateLowAlarmState(alarmDelay));
    }
    else if (value > getHighLimit() && isHighLimitEnabled())
    {
      // The alarm is raised only when a later evaluation sees the value still above the limit
      // after the timer has run out.
      if (isTimerExpired())
      {
        transition(new HighAlarmState());
        return BAlarmState.highLimit;
      }
    }
    else if (value <= getHighLimit())
      transition(new NormalState());
    // While the timer runs, nothing is reported, and the persisted state stays where it was.
    return null;
  }
}

/**
 * The value went below the low limit while in the normal state.
 * After the alarm delay expires, this state transitions to the low
 * alarm state if the value is still below the limit.
 *
 */
private class  ValidateLowAlarmState extends ValidationState
{
  public ValidateLowAlarmState(long ms)
  {
    super();
    // Starting the timer in the constructor means each new crossing restarts the full alarm delay.
    startTimer(ms);
  }

  public String tag() { return "ValidateLowAlarmState"; }

  /**
   * The mirror of ValidateHighAlarmState, with the low limit checked first.
   */
  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    if (value < getLowLimit() && isLowLimitEnabled())
    {
      if (isTimerExpired())
      {
        transition(new LowAlarmState());
        return BAlarmState.lowLimit;
      }
    }
    else if (value > getHighLimit() && isHighLimitEnabled())
    {
      if (alarmDelay == 0)
      {
        transition(new HighAlarmState());
        return BAlarmState.highLimit;
      }
      else transition(new ValidateHighAlarmState(alarmDelay));
    }
    else if (value >= getLowLimit())
      transition(new NormalState());
    // Nothing is reported until the timer runs out with the value still below the low limit.
    return null;
  }
}

/**
 * The value left the high alarm state.  This
 * state waits until the timer expires to transition to the normal alarmState.
 *
 */
private class ValidateReturnFromHighState extends ValidationState
{

  public ValidateReturnFromHighState(long ms)
  {
    super();
    startTimer(ms);
  }

  public String tag() { return "ValidateReturnFromHighState"; }

  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // As in the low case, a return into the high band is checked on every call, before the timer
    // runs out.
    if (value >= getHighLimit() - getDeadband() && isHighLimitEnabled())
      transition(new HighAlarmState());
    else if (value < getHighLimit() - getDeadband() && isTimerExpired())
    {
      transition(new NormalState());
      return BAlarmState.normal;
    }
    return null;
  }
}

/**
 * The value left the low alarm state.  This
 * state waits until the timer expires to transition to the normal alarmState.
 *
 */
private class  ValidateReturnFromLowState
  extends ValidationState
{
  public ValidateReturnFromLowState(long ms)
  {
    super();
    startTimer(ms);
  }

  public String tag() { return "ValidateReturnFromLowState"; }

  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // As in the high case, a return into the low band is checked on every call, before the timer
    // runs out.
    if (value <= getLowLimit() + getDeadband() && isLowLimitEnabled())
      transition(new LowAlarmState());
    else if (value > getLowLimit() + getDeadband() && isTimerExpired())
    {
      transition(new NormalState());   
      return BAlarmState.normal;
    }
    return null;
  }
}

/**
 * The source is above the high limit.                                                             
 *
 */

private class HighAlarmState extends OutOfRangeState
{
  public HighAlarmState()
  {
    super();
  }

  public String tag() { return "HighAlarmState"; }

  /**
   * A value inside the deadband below the high limit holds the alarm. For example, with a limit of
   * 100 and a deadband of 5, the alarm clears only below 95.
   */
  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // While the value is held, turning off the high limit still clears the alarm.
    if (value >= getHighLimit() - getDeadband())
    {
      if (!isHighLimitEnabled())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
    }
    else if (value < getLowLimit() && isLowLimitEnabled())
    {
      if (alarmDelay == 0)
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
      else transition(new ValidateReturnFromHighState(alarmDelay));
    }
    else if (value < getHighLimit() - getDeadband())
    {
      if (returnDelay == 0)
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
      else transition(new ValidateReturnFromHighState(returnDelay));
    }
    return null;
  }
}

/**
 * The source is below the low limit.
 *
 */
private class   LowAlarmState extends OutOfRangeState
{
  public LowAlarmState()
  {
    super();
  }

  public String tag() { return "LowAlarmState"; }

  public BAlarmState evaluate(double value, long alarmDelay, long returnDelay)
  {
    // In this state the low band is the limit plus the deadband. For example, with a limit of 10
    // and a deadband of 2, the alarm clears above 12.
    if (value <= getLowLimit() + getDeadband())
    {
      if (!isLowLimitEnabled())
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
    }
    else if (value > getHighLimit() && isHighLimitEnabled())
    {
      if (returnDelay == 0)
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
      else transition(new ValidateReturnFromLowState(returnDelay));
    }
    else if (value > getLowLimit() + getDeadband())
    {
      if (returnDelay == 0)
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
      else transition(new ValidateReturnFromLowState(returnDelay));
    }
    return null;
  }
}

/**
 * Marks states with a running timer. evaluate keeps a state of this kind in place rather than
 * rebuilding it from the persisted alarm state.
 */
private abstract class ValidationState extends OutOfRangeState
{
  private ValidationState()
  {
    super();
  }
}

/**
 * The base class of all states. Building any state cancels the shared timer, so starting a new
 * state always drops the old timer.
 */
private abstract class OutOfRangeState
{
  public OutOfRangeState()
  {
    cancelTimer();
  }

  public abstract BAlarmState evaluate(double value, long alarmDelay, long returnDelay);
  public abstract String tag();

}

/**
 * Package-private so that code in the same package can reach it. The constructor and started set
 * it before any use.
 */
OutOfRangeState current;

private final void initialize()
{
    current = new NormalState();
}

    /**
     * Every new instance starts in NormalState, until started applies the persisted alarm state.
     */
    public BOutOfRangeAlgorithm()
{
    initialize();
  }

}
