package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BTimezoneUpdateJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmTimezoneUpdateJob is the timezone update job for the
 *    AlarmRecord table.
 */


public class BAlarmTimezoneUpdateJob extends BTimezoneUpdateJob
{
  public BAlarmTimezoneUpdateJob() { super(); }
  public BAlarmTimezoneUpdateJob(BRdbmsUpdater updater) { super(updater); }
  
////////////////////////////////////////////////////////////////
// Abstract implementations
////////////////////////////////////////////////////////////////    

  /** Determine which tables need to be updated for this job instance --
   *  there may be only one table, the controller AlarmRecord table
   */
  protected String[] getTableNamesToUpdate() throws Exception
  {
    // The updater field must hold a BAlarmTimezoneUpdater, which is the only shown creator of this
    // job; any other updater type causes a ClassCastException.
    String alarmRecordTableName = ((BAlarmTimezoneUpdater)updater).getAlarmTableName();
    // An empty configured name, or a table that does not exist in this database, produces no work
    // instead of an error.
    if (alarmRecordTableName.equals("") || !(dialect.tableExists(database, conn, alarmRecordTableName)))
      return new String[0];
    return new String[] {alarmRecordTableName};
  }
  
  /** No changes are made to the alarm table.
   */
  protected void updateTable(String tableName) throws Exception
  {
  }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTimezoneUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
