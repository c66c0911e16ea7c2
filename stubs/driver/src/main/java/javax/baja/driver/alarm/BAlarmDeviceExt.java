// Stands in for a part this project does not ship (javax.baja.driver.alarm).
package javax.baja.driver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmDeviceExt receives the alarms of its device into the station's alarm
 * service, in its alarm class; it records when the last one came. It is
 * their source: acknowledgements come back to it (ackAlarm).
 */
public abstract class BAlarmDeviceExt
  extends BDeviceExt
  implements BIAlarmSource
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")));
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property lastReceivedTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }
  public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }

  /** An acknowledgement of one of the device's alarms. */
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord alarm) { return (BBoolean)invoke(ackAlarm, alarm, null); }

  /** Pass the acknowledgement on to the device; false: the device takes none. */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
    throws Exception
  {
    return BBoolean.FALSE;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDeviceExt.class);
}
