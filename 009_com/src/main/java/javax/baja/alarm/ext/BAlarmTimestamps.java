package javax.baja.alarm.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmTimestamps
  extends BStruct
{

/////////////////////////////////////////////////////////////////////
//  Properties
/////////////////////////////////////////////////////////////////////

/* ----------------------------------------------------------------
property: alarmTime
The AlarmTime is the timestamp indicating when the BAlarmExt
transitioned from a normal alarm state to a non normal alarm
state. A null timestamp indicates that this alarm has not
transitioned to a non normal alarm state or that there are no alarms
at this time.
---------------------------------------------------------------- */

  public BAbsTime getAlarmTime() {return (BAbsTime)get(alarmTime);}
  public void setAlarmTime(BAbsTime v) {set(alarmTime,v,null);}
  /**
   * Flag value 65 is shared by all four properties; BAbsTime.NULL marks "not yet set" rather than
   * an actual instant.
   */
  public static final Property alarmTime = newProperty(65,BAbsTime.NULL,null);
  
/* ----------------------------------------------------------------
property: ackTime
The AckTime is the timestamp indicating the time that acking has
occurred. A null timestamp indicates that there has been no acking.
---------------------------------------------------------------- */

  public BAbsTime getAckTime() {return (BAbsTime)get(ackTime);}
  public void setAckTime(BAbsTime v) {set(ackTime,v,null);}
  /**
   * Stays null until the alarm has been acknowledged at least once.
   */
  public static final Property ackTime = newProperty(65,BAbsTime.NULL,null);
  
/* ----------------------------------------------------------------
property: normalTime
The NormalTime is an historical timestamp indicating when the
BAlarmExt transitioned from a non normal alarm state to a normal
alarm state. A null timestamp indicates that this alarm has never
transitioned to a non normal alarm state i.e. there are no alarms and
have never been alarms since the BAlarmExt was resurrected.
---------------------------------------------------------------- */

  public BAbsTime getNormalTime() {return (BAbsTime)get(normalTime);}
  public void setNormalTime(BAbsTime v) {set(normalTime,v,null);}
  /**
   * Null here together with a null alarmTime means this extension has never been in alarm since it
   * started.
   */
  public static final Property normalTime = newProperty(65,BAbsTime.NULL,null);
  
/* ----------------------------------------------------------------
property: count
Number of associated alarm records for this object.
---------------------------------------------------------------- */

  public int getCount() {return getInt(count);}
  public void setCount(int v) {setInt(count,v,null);}
  /**
   * Starts at zero; the setter writes the value as given, with no bounds check.
   */
  public static final Property count = newProperty(65,0,null);


  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTimestamps.class);

}
