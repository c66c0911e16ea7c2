package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;

import javax.baja.job.BJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmUnicodeUpdater provides the parameterization for the
 *    job responsible for upgrading the AlarmRecord table
 *    column types to nvarchar for correct unicode support.
 */
public class BAlarmUnicodeUpdater extends BRdbmsUpdater
{
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  
  
  // property "alarmTableName" (defaults to controller AlarmRecord table)

////////////////////////////////////////////////////////////////
// Create JobUpdateJob
////////////////////////////////////////////////////////////////

  protected BJob getUpdateJob() { return new BAlarmUnicodeUpdateJob(this); }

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
   * Registers the type; the alarmTableName property defaults to "AlarmRecord", and
   * BAlarmUnicodeUpdateJob reads it to choose the table to convert.
   */
  public static final Type TYPE = Sys.loadType(BAlarmUnicodeUpdater.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
