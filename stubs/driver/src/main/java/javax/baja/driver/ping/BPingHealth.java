// Stands in for a part this project does not ship (javax.baja.driver.ping).
package javax.baja.driver.ping;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPingHealth records the outcome of the pings of one pingable: down after a
 * failed ping until the next good one, with the times and cause.
 */
public class BPingHealth
  extends BStruct
{
  public static final Property down = newProperty(Flags.READONLY, false, null);
  public boolean getDown() { return getBoolean(down); }
  public void setDown(boolean v) { setBoolean(down, v, null); }

  /** true while a down alarm raised for the pingable is not acknowledged */
  public static final Property alarm = newProperty(Flags.READONLY, false, null);
  public boolean getAlarm() { return getBoolean(alarm); }
  public void setAlarm(boolean v) { setBoolean(alarm, v, null); }

  public static final Property lastOkTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }
  public void setLastOkTime(BAbsTime v) { set(lastOkTime, v, null); }

  public static final Property lastFailTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }
  public void setLastFailTime(BAbsTime v) { set(lastFailTime, v, null); }

  public static final Property lastFailCause = newProperty(Flags.READONLY, "", null);
  public String getLastFailCause() { return getString(lastFailCause); }
  public void setLastFailCause(String v) { setString(lastFailCause, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);

  public boolean isDown() { return getDown(); }

  /** A good ping: no longer down. */
  public void pingOk()
  {
    setLastOkTime(Clock.time());
    setDown(false);
  }

  /** A failed ping: down for the cause. */
  public void pingFail(String cause)
  {
    setLastFailTime(Clock.time());
    setLastFailCause(cause == null ? "" : cause);
    setDown(true);
  }

  /** The down alarm was acknowledged. */
  public BBoolean doAckAlarm(BAlarmRecord rec)
  {
    setAlarm(false);
    return BBoolean.TRUE;
  }

  public String toString(javax.baja.sys.Context cx)
  {
    return getDown() ? "Fail [" + getLastFailTime() + "] " + getLastFailCause() : "Ok [" + getLastOkTime() + "]";
  }
}
