package com.tridium.scheduletest;

import javax.baja.driver.util.BDescriptorState;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * A schedule export of a test driver: executing takes the exportable copy of the supervisor's
 * schedule and keeps it as the last one sent.
 */
public class BTestScheduleExport
  extends BScheduleExport
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestScheduleExport.class);

  public void doExecute()
  {
    // The state goes to inProgress and back to idle around the copy. lastSuccess is stamped before
    // idle, so updateStatus sees a finished run.
    setState(BDescriptorState.inProgress);
    sent = getExportableSchedule();
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);
    updateStatus();
  }

  /**
   * The execution runs at once on the calling thread and returns no future, so sent is already set
   * when the call returns.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    doExecute();
    return null;
  }

  /** The last schedule sent. */
  public BValue sent;
}
