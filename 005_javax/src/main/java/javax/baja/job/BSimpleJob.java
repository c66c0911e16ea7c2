package javax.baja.job;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSimpleJob runs its work, run(Context), on a thread of its own.
 * When run returns the job ends as success, or as canceled if it
 * was asked to cancel; a JobCancelException ends it as canceled and
 * any other exception as failed.
 */
public abstract class BSimpleJob
  extends BJob
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);

  /**
   * Do the work of the job.  Long work should check isAlive()
   * now and then and stop when it returns false.
   */
  public abstract void run(Context cx)
    throws Exception;

  /**
   * Ask the running job to stop: run ends at its next check.
   */
  public void doCancel(Context cx)
  {
    // This override declares no checked exceptions, so a checked one from the base cancel is
    // wrapped in BajaRuntimeException and runtime ones pass through unchanged.
    try { super.doCancel(cx); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Start run(cx) on a new thread.
   */
  public void doRun(final Context cx)
    throws Exception
  {
    // One new thread per run, named after the job, so each doRun call starts a separate thread.
    Thread thread = new Thread("Job:" + getName())
    {
      public void run()
      {
        runJob(cx);
      }
    };
    // A daemon thread does not keep the VM alive if the job is still running at shutdown.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Every way out of run ends the job: canceled, success or failed.
   */
  final void runJob(Context cx)
  {
    try
    {
      run(cx);
      if (getJobState() == BJobState.canceling)
        canceled();
      else
        success();
    }
    catch (JobCancelException e)
    {
      canceled();
    }
    catch (Throwable e)
    {
      // Once cancel was asked, any exception counts as canceled rather than failed, since a job
      // being stopped often fails on its way out.
      if (getJobState() == BJobState.canceling)
        canceled();
      else
        failed(e);
    }
  }
}
