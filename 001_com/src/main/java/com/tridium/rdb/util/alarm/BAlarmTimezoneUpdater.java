package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;

import javax.baja.job.BJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmTimezoneUpdater provides the parameterization for the
 *    job responsible for upgrading the timezone used by     
 *    historical alarms  
 */
public class BAlarmTimezoneUpdater extends BRdbmsUpdater
{
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  // property "alarmTableName" (defaults to controller AlarmRecord table)

////////////////////////////////////////////////////////////////
// Create JobUpdateJob
////////////////////////////////////////////////////////////////

  protected BJob getUpdateJob() { return new BAlarmTimezoneUpdateJob(this); }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////
  // Property "alarmTableName"
  //////////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmTableName} property.
   * @see #getAlarmTableName
   * @see #setAlarmTableName
   */
  public static final Property alarmTableName = newProperty(0, "AlarmRecord", null);
  
  /**
   * Get the {@code alarmTableName} property.
   * @see #alarmTableName
   */
  public String getAlarmTableName() { return getString(alarmTableName); }
  
  /**
   * Set the {@code alarmTableName} property.
   * @see #alarmTableName
   */
  public void setAlarmTableName(String v) { setString(alarmTableName, v, null); }

  //////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this updater's type; getUpdateJob always pairs it with BAlarmTimezoneUpdateJob,
   * which casts back to this class to read alarmTableName.
   */
  public static final Type TYPE = Sys.loadType(BAlarmTimezoneUpdater.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
