/*
 * A job that fills itself with one child component for each schedule that can be learned. With a
 * session, it queries the station directly through BQL. Otherwise it asks the device extension to
 * discover schedules over Fox. Each row of the resulting table becomes a
 * BNiagaraScheduleLearnResult named after the schedule. Progress is reported at 25, 75 and 100,
 * and cancellation is checked once, after the table arrives.
 */
package com.tridium.nd.schedule;

import com.tridium.collection.BEmptyTable;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraScheduleLearnJob is based on BQL and iterates through
 * the abstract schedules in the station returning a list of schedules
 */
public class BNiagaraScheduleLearnJob
  extends BJob
{
  public BNiagaraScheduleLearnJob()
  {
    init();
  }

  public BNiagaraScheduleLearnJob(BNiagaraScheduleDeviceExt schedules)
  {
    init();
    this.schedules = schedules;
  }

  public BNiagaraScheduleLearnJob(BSession session)
  {
    init();
    this.session = session;
  }
////////////////////////////////////////////////////////////////
// ServiceExt
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BJob
////////////////////////////////////////////////////////////////

  public void doCancel(Context cx)
  {
    // Only sets a flag. doRun checks it once, after the table is fetched, so a discovery already
    // in progress runs to completion.
    canceled = true;
  }

  public void doRun(Context cx)
  {
    canceled = false;
    progress(25);
    try
    {
      BITable result;
      // A session takes precedence over the device extension when both are set.
      if (session != null)
      {
        // Selects the name, slot path ord and type of each AbstractSchedule, in the column order
        // the loop below reads by position.
        BOrd query = BOrd.make("station:|slot:/|bql: select name,slotPathOrd,type from schedule:AbstractSchedule stop");
        result = (BITable) query.get(session);
      }
      else
      {
        // If the job was built with neither a session nor a device extension, this throws, and the
        // job ends through failed.
        result = schedules.discover();
      }

      if (canceled) { canceled(); return; }
      progress(75);
      // An empty table adds no children, but the job still succeeds.
      if(!(result instanceof BEmptyTable))
      {
        ColumnList cols = result.getColumns();
        // Columns are taken by position: 0 is the name, 1 the slot path and 2 the type, the same
        // order as the BQL select.
        Column nameCol = cols.get(0);
        Column slotPathCol = cols.get(1);
        Column typeCol = cols.get(2);

        TableCursor csr = (TableCursor)result.cursor();
        while(csr.next())
        {
          BNiagaraScheduleLearnResult obj = new BNiagaraScheduleLearnResult();
          // The slot path becomes the supervisor id, which BScheduleChannel later resolves as an
          // ord on the import side.
          obj.setSupervisorId(csr.getString(slotPathCol));
          obj.setTypeStr(csr.getString(typeCol));
          // A schedule named "Weekly" becomes a child named "Weekly?".
          add(csr.getString(nameCol) + '?',obj);
        }
      }
      progress(100);
      success();
    }
    catch(Exception e) { failed(e); }
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private final void init()
  {
    canceled = false;
    session = null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Access to the schedule parent for learn jobs on schedule deviceExt. */
  private com.tridium.nd.schedule.BNiagaraScheduleDeviceExt schedules;

  /** Canceled status. */
  private boolean canceled;

  /** Session used to query the station directly. */
  private BSession session;

  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnJob.class);
}
