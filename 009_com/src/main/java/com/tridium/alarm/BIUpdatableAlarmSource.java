package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIUpdatableAlarmSource is an alarm source that also takes changes of its alarms made
 * elsewhere (notes, acks of another station): updateAlarm passes the changed record to it.
 */
public interface BIUpdatableAlarmSource
  extends BIAlarmSource
{
  public static final Type TYPE = Sys.loadType(BIUpdatableAlarmSource.class);

  /** Take the changed record of one of this source's alarms. */
  public void updateAlarm(BAlarmRecord record);
}
