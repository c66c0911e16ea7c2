/*
 * Offnormal algorithm placed under an alarm source extension, with a one-shot timer that re-runs
 * the parent control point after a delay. The final checkAlarmState entry points forward to
 * checkAlarms, and the two-argument form passes now as lastExecute. The three-argument checkAlarms
 * drops lastExecute and calls the two-argument one, which returns null here. startTimer records
 * the expiry tick and schedules the point's execute action. isTimerExpired compares the clock with
 * that tick, and cancelTimer clears it.
 */
package javax.baja.alarm.ext;

import java.util.Map;

import javax.baja.control.BControlPoint;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOffnormalAlgorithm
  extends BAlarmAlgorithm
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BOffnormalAlgorithm.class);

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////


  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAlarmSourceExt;
  }

  public boolean isGrandparentLegal(BComponent parent)
  {
    return true;
  }
  
////////////////////////////////////////////////////////////////
// Offnormal check
////////////////////////////////////////////////////////////////

  public final BAlarmState checkAlarmState(BStatusValue value, long now, long lastExecute)
  {
    return checkAlarms(value, now, lastExecute);
  }

  public final BAlarmState checkAlarmState(BStatusValue value, long now)
  {
    return checkAlarms(value, now, now);
  }

  public void writeAlarmData(BStatusValue value, Map map) {}

  public  BAlarmState checkAlarms(BStatusValue value, long now, long lastExecute)
  {
    // lastExecute is discarded here; only overrides of this form receive it.
    return  checkAlarms(value, now);
  }
  
  public  BAlarmState checkAlarms(BStatusValue value, long now)
  {
    return null;
  }
  
////////////////////////////////////////////////////////////////
// Timer
////////////////////////////////////////////////////////////////


  protected void startTimer(long rel)
  {
    // endTime is set even when nothing is scheduled (no parent point, or not running), so the
    // expiry check still works; for example, ticks 1000 and rel 500 give endTime 1500.
    endTime = Clock.ticks() + rel;
    BControlPoint parent = getParentPoint();
    if (parent != null && isRunning())
      ticket = Clock.schedule(parent, BRelTime.make(rel), BControlPoint.execute, null);
  }

  protected void cancelTimer()
  {
    // -1 marks a cancelled timer, and isTimerExpired throws IllegalStateException while it holds.
    endTime = -1;
    if (ticket != null) ticket.cancel();
  }
  
  protected boolean isTimerExpired()
  {
    long now = Clock.ticks();
    // Only the -1 from cancelTimer throws. A new instance has endTime 0, which the comparison
    // below reports as expired.
    if (endTime == -1)
      throw new IllegalStateException();
    if (now >= endTime) return true;
    return false;
  }  
  
  /**
   * Absolute Clock.ticks value at which the timer ends, or -1 after cancelTimer.
   */
  long endTime;              // current timer expiration time
  /**
   * Handle from the last schedule, kept so cancelTimer can cancel it; it stays null until a
   * schedule is made.
   */
  Clock.Ticket ticket;       // timer ticket

  protected static Log log = Log.getLog("control");
}
