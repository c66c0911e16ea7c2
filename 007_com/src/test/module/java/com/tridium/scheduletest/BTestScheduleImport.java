package com.tridium.scheduletest;

import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * A schedule import of a test driver: executing notes the time; the test hands it the
 * exported schedule through importSupervisor.
 */
public class BTestScheduleImport
  extends BScheduleImportExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestScheduleImport.class);

  public void doExecute()
  {
    // Only the attempt time is recorded here. The schedule itself reaches the import through
    // importSupervisor.
    setLastAttempt(Clock.time());
  }

  /**
   * The execution runs synchronously on the caller and hands back no future.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    doExecute();
    return null;
  }
}
