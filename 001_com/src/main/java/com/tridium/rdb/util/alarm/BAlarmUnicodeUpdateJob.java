package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BUnicodeUpdateJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmUnicodeUpdateJob upgrades char/varchar measurements to unicode for
 *    the AlarmRecord history table.
 */


public class BAlarmUnicodeUpdateJob extends BUnicodeUpdateJob
{
  public BAlarmUnicodeUpdateJob() { super(); }
  public BAlarmUnicodeUpdateJob(BRdbmsUpdater updater) { super(updater); }

////////////////////////////////////////////////////////////////
// Abstract implementation
////////////////////////////////////////////////////////////////

  /** Determine which tables need to be updated for this job instance --
   *  there may be only one table, the controller AlarmRecord table
   */
  protected String[] getTableNamesToUpdate() throws Exception
  {
    // The cast needs the updater to be a BAlarmUnicodeUpdater; BAlarmUnicodeUpdater.getUpdateJob
    // is the only shown source of such an updater.
    String alarmRecordTableName = ((BAlarmUnicodeUpdater)updater).getAlarmTableName();
    // An empty name or a missing table means the job touches nothing in this database.
    if (alarmRecordTableName.equals("") || !(dialect.tableExists(database, conn, alarmRecordTableName)))
      return new String[0];
    return new String[] {alarmRecordTableName};
  }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmUnicodeUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
