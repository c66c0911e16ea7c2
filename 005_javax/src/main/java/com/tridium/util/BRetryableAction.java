/*
 * Runs a subclass-supplied operation through the scheduled execute action and retries it until it
 * succeeds or is cancelled. schedule queues an execute after delay, execute calls doExecution and
 * records the result, and a failure sets fault status and queues another execute after
 * retryInterval. A single Clock ticket and the nextExecuteTime property together track the pending
 * execution; the ticket starts as Clock.expiredTicket, so cancelTicket can run before anything is
 * scheduled. At station start, a pending or unresolved attempt is scheduled again.
 */
package com.tridium.util;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRetryableAction provides a base implementation for creating actions
 * that can be retried until successfully executed.
 */
public abstract class BRetryableAction
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

/**
 * @category Property - status
 */
  public static final Property status = newProperty(3, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

/**
 * @category Property - faultCause
 */
  public static final Property faultCause = newProperty(3, "", BFacets.make("fieldWidth", 55));
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

/**
 * @category Property - delay
 */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.DEFAULT));
  public BRelTime getDelay() { return (BRelTime)get(delay); }
  public void setDelay(BRelTime v) { set(delay, v, null); }

/**
 * @category Property - retryInterval
 */
  public static final Property retryInterval = newProperty(0, BRelTime.makeMinutes(5), BFacets.make("min", BRelTime.makeSeconds(15)));
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

/**
 * @category Property - lastSuccess
 */
  public static final Property lastSuccess = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }

/**
 * @category Property - lastAttempt
 */
  public static final Property lastAttempt = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }

/**
 * @category Property - nextExecuteTime
 */
  public static final Property nextExecuteTime = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));
  public BAbsTime getNextExecuteTime() { return (BAbsTime)get(nextExecuteTime); }
  public void setNextExecuteTime(BAbsTime v) { set(nextExecuteTime, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

/**
 * @category Action - schedule
 */
  public static final Action schedule = newAction(0, null);
  public void schedule() { invoke(schedule, null, null); }

/**
 * @category Action - execute
 */
  public static final Action execute = newAction(16, null);
  public void execute() { invoke(execute, null, null); }

/**
 * @category Action - cancel
 */
  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Start
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public void stationStarted() throws Exception
  {
    super.stationStarted();
    
    // True when an execution was pending or the last attempt came after the last success, so the
    // work resumes after the station starts.
    if (isRetryCondition())
    {
      schedule();
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // ABSTRACT ACTION OVERRIDES
  ///////////////////////////////////////////////////////////////////////////////

  public final void doSchedule()
  {
    BAbsTime now = Clock.time();
    // A pending, unexpired ticket makes a repeated schedule do nothing, so it does not push the
    // time back. A freshly constructed component holds an expired ticket, so it is rescheduled
    // even when nextExecuteTime is already set.
    if (getNextExecuteTime().isNull() || ticket.isExpired())
    {
      cancelTicket();
      
      // With the default delay of 30 seconds, an execute is queued for now plus 30 seconds.
      BAbsTime nextExecuteTime = now.add(getDelay());
      ticket = Clock.schedule(this, nextExecuteTime, execute, null);
      setNextExecuteTime(nextExecuteTime);
    }
  }

  public final void doExecute()
  {
    try
    {
      // The attempt time is set before the work runs, so isRetryCondition sees it even if the work
      // fails.
      setLastAttempt(Clock.time());
      // Dropping any pending ticket keeps a queued retry from firing again after a direct execute.
      cancelTicket();
      doExecution();
      // Reached only if doExecution returned without throwing.
      configSuccess();
    }
    catch (Exception e)
    {
      configFail(e);
    }
  }
    
  /**
   * Subclasses do the real work here; any exception they throw counts as a failure and leads to a
   * retry.
   */
  abstract protected void doExecution() throws Exception;

  public final void doCancel()
  {
    // lastAttempt is left as it was, so after a failed attempt isRetryCondition can still be true
    // at the next station start.
    stopRetrying();
    canceled();
  }

  /**
   * Hook for subclasses, run after retrying has stopped; it does nothing by default.
   */
  protected void canceled() {}
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////  

  protected final void configSuccess()
  {
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
    setLastSuccess(Clock.time());
  }

  private final void configFail(Exception e)
  {
    String cause = e.getMessage();
    
    // With no exception message, a fixed cause is used and the stack trace is printed instead.
    if (cause == null)
    {
      cause = "Execution failed.";
      e.printStackTrace();
    }
    
    setStatus(BStatus.fault);
    setFaultCause(cause);
    
    scheduleRetry();
  }
  
  protected void scheduleRetry()
  {
    // The old ticket is cancelled first, so only one execute is ever queued by this component.
    cancelTicket();
    
    // Now we need to schedule the next attempt.
    BAbsTime nextExecuteTime = Clock.time().add(getRetryInterval());
    // With the default retryInterval of 5 minutes, a failure queues the next execute for now plus
    // 5 minutes.
    ticket = Clock.schedule(this, nextExecuteTime, execute, null);
    setNextExecuteTime(nextExecuteTime);
  }
  
  protected final void stopRetrying()
  {
    cancelTicket();
    
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
  }
  
  protected final void cancelTicket()
  {
    // Replacing the ticket with the shared expired ticket lets doSchedule and later cancels treat
    // it as nothing pending.
    ticket.cancel();
    ticket = Clock.expiredTicket;
  }
  
  public final boolean isRetryCondition()
  {
    boolean isRetryCondition = false;
    
    // For example, a success followed by a later failed attempt gives lastAttempt after
    // lastSuccess, so the result is true.
    if ((!getNextExecuteTime().isNull()) || 
        (getLastAttempt().isAfter(getLastSuccess())))
    {
      isRetryCondition = true;
    }
    
    return isRetryCondition;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Clock.Ticket ticket;

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
/**
 * BRetryableAction type.
 */
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BRetryableAction.class); } 

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  private final void initFields()
  {
    // The expired ticket lets cancelTicket and doSchedule run before any real scheduling has
    // happened.
    ticket = Clock.expiredTicket;
  }
  
  public BRetryableAction()
  {
    initFields();
  }
}
