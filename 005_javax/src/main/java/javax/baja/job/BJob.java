package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJob is a piece of work which is submitted to the BIJobService
 * and then runs on its own.  A job has a state (unknown until it is
 * submitted, then running, canceling, and at last canceled, success
 * or failed), a progress in percent, its start, heartbeat and end
 * times, and a JobLog of what it did.
 * <p>
 * Subclasses implement doRun(), which must start the work and
 * return; the work ends by calling success(), failed() or canceled().
 * BSimpleJob does this on a thread of its own.
 */
public abstract class BJob
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>jobState</code> Property.
   */
  public static final Property jobState = newProperty(9, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  /**
   * Slot for the <code>progress</code> Property: percent done, 0-100.
   */
  public static final Property progress = newProperty(9, 0, BFacets.makeInt(0, 100));
  public int getProgress() { return getInt(progress); }
  public void setProgress(int v) { setInt(progress, v, null); }

  /**
   * Slot for the <code>startTime</code> Property.
   */
  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  /**
   * Slot for the <code>heartbeatTime</code> Property: last time
   * the job reported that it is still at work.
   */
  public static final Property heartbeatTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getHeartbeatTime() { return (BAbsTime)get(heartbeatTime); }
  public void setHeartbeatTime(BAbsTime v) { set(heartbeatTime, v, null); }

  /**
   * Slot for the <code>endTime</code> Property.
   */
  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>cancel</code> Action: ask a running job to stop.
   */
  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  /**
   * Slot for the <code>dispose</code> Action: cancel the job if
   * it still runs and remove it from its parent.
   */
  public static final Action dispose = newAction(0, null);
  public void dispose() { invoke(dispose, null, null); }

  /**
   * Slot for the <code>readLog</code> Action: get the log encoded
   * as by JobLog.encode().
   */
  public static final Action readLog = newAction(4, null);
  public BString readLog() { return (BString)invoke(readLog, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

////////////////////////////////////////////////////////////////
// Submit
////////////////////////////////////////////////////////////////

  /**
   * Submit this job to the job service and return its ord.
   */
  public BOrd submit(Context cx)
  {
    // The service is expected to call doSubmit() once the job is its child.
    return BJobService.getService().submit(this, cx);
  }

  public BOrd submit()
  {
    return submit(null);
  }

  /**
   * Called by the job service once the job is its child: mark
   * the job running and start its work by doRun().
   */
  public void doSubmit(Context cx)
  {
    // A job can be submitted only once. A finished job cannot be submitted again either, because
    // its state is no longer unknown.
    if (getJobState() != BJobState.unknown)
      throw new IllegalStateException("Job already submitted: " + getJobState());

    // The times and progress are reset before the state turns running, so anyone who sees running
    // also sees the new start time and a cleared end time.
    BAbsTime now = BAbsTime.now();
    setStartTime(now);
    setHeartbeatTime(now);
    setEndTime(BAbsTime.NULL);
    setProgress(0);
    setJobState(BJobState.running);

    try
    {
      // An exception thrown by doRun() ends the job as failed. Errors raised later by the work it
      // started are the work's to report.
      doRun(cx);
    }
    catch (Throwable e)
    {
      // This catches every Throwable, Errors included.
      failed(e);
    }
  }

  /**
   * Start the work of the job.  This must not block: the work
   * ends later by success(), failed() or canceled().
   */
  public abstract void doRun(Context cx)
    throws Exception;

////////////////////////////////////////////////////////////////
// Action implementations
////////////////////////////////////////////////////////////////

  /**
   * Mark a running job as canceling.  The work sees this by
   * isAlive() returning false and ends by canceled().
   */
  public void doCancel(Context cx)
    throws Exception
  {
    // Only a running job moves to canceling. An unsubmitted, already canceling or finished job is
    // left as it is.
    if (getJobState() == BJobState.running)
      setJobState(BJobState.canceling);
  }

  public void doDispose(Context cx)
    throws Exception
  {
    // isRunning() is true for canceling too; doCancel() does nothing then.
    if (getJobState().isRunning())
      doCancel(cx);
    // The job is removed even while still canceling. Its work goes on until it calls canceled().
    BComplex parent = getParent();
    if (parent instanceof BComponent)
      ((BComponent)parent).remove(this);
  }

  public BString doReadLog()
  {
    return BString.make(log.encode());
  }

////////////////////////////////////////////////////////////////
// Progress
////////////////////////////////////////////////////////////////

  /**
   * Get the log of the job.
   */
  public JobLog log()
  {
    return log;
  }

  /**
   * Start the log of the job again, empty.
   */
  public void resetLog()
  {
    // This replaces the log object, so a log obtained earlier from log() no longer sees new items.
    log = new JobLog();
  }

  /**
   * Is the job running and not asked to cancel.
   */
  public boolean isAlive()
  {
    // Returns false once canceling, which is how the work learns it should stop.
    return getJobState() == BJobState.running;
  }

  /**
   * Report that the job is still at work.
   */
  public void heartbeat()
  {
    setHeartbeatTime(BAbsTime.now());
  }

  /**
   * Report the percent done (clipped to 0-100).
   */
  public void progress(int percent)
  {
    // For example, 150 is stored as 100 and -5 as 0. Each call also counts as a heartbeat.
    setProgress(Math.max(0, Math.min(100, percent)));
    heartbeat();
  }

////////////////////////////////////////////////////////////////
// Completion
////////////////////////////////////////////////////////////////

  /**
   * End the job as done.
   */
  public void success()
  {
    complete(BJobState.success);
  }

  /**
   * End the job as failed, logging the cause.
   */
  public void failed(Throwable cause)
  {
    // The failure is logged even if the job has already ended, though its state stays unchanged.
    log.failed("Job failed", cause);
    complete(BJobState.failed);
  }

  /**
   * End the job as canceled.
   */
  public void canceled()
  {
    // The canceled item is logged even when complete() then keeps an earlier final state.
    log.add(new JobLogItem(JobLogItem.CANCELED, "Job canceled"));
    complete(BJobState.canceled);
  }

  /**
   * Set the final state and end time; a job which has already
   * ended keeps its first final state.
   */
  protected synchronized void complete(BJobState state)
  {
    // The first final state wins: a late success() after canceled() leaves the job canceled.
    // Synchronized so two completions cannot both pass this check.
    if (getJobState().isComplete()) return;
    BAbsTime now = BAbsTime.now();
    // Only success forces 100 percent; failed and canceled keep the last progress.
    if (state == BJobState.success) setProgress(100);
    setHeartbeatTime(now);
    setEndTime(now);
    setJobState(state);
  }

  public String toString(Context cx)
  {
    // Reads as the name, the state tag and the percent, separated by spaces.
    return getName() + " " + getJobState().getTag() + " " + getProgress() + "%";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private JobLog log = new JobLog();
}
