package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTwoStateAlgorithm is the base of offnormal algorithms for which a value is
 * either normal or offnormal (isNormal). A change is reported once it has held
 * for the extension's time delay (to offnormal) or time delay to normal.
 */
public abstract class BTwoStateAlgorithm
  extends BOffnormalAlgorithm
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTwoStateAlgorithm.class);

  /** Is the value within its normal state? */
  protected abstract boolean isNormal(BStatusValue value);

  /**
   * The new alarm state (offnormal or normal) once a change has held for its
   * delay, else null.
   */
  public BAlarmState checkAlarms(BStatusValue value, long alarmDelay, long returnDelay)
  {
    BAlarmSourceExt ext = getParentExt();
    BAlarmState current = ext == null ? BAlarmState.normal : ext.getAlarmState();
    boolean normal = isNormal(value);
    // The value already agrees with the current state, where any offnormal state such as a limit
    // counts as offnormal. Dropping the pending change makes a later change start its delay over.
    if (normal == !current.isOffnormal())
    {
      pending = null;
      return null;
    }
    BAlarmState target = normal ? BAlarmState.normal : BAlarmState.offnormal;
    long delay = normal ? returnDelay : alarmDelay;
    // A delay of zero or less reports the change at once, without a timer.
    if (delay <= 0)
    {
      pending = null;
      return target;
    }
    long now = Clock.ticks();
    // A new or reversed change starts its own delay; it is reported only on a later call once the
    // delay has passed.
    if (pending != target)
    {
      pending = target;
      pendingSince = now;
      startTimer(delay);
      return null;
    }
    if (now - pendingSince >= delay)
    {
      pending = null;
      return target;
    }
    return null;
  }

  /**
   * Null while no change is waiting. It is kept only in memory.
   */
  private BAlarmState pending;
  private long pendingSince;
}
