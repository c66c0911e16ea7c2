// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BDescriptor describes a unit of work a driver runs (an export or import):
 * its execute action goes (pending) to postExecute, which runs doExecute on the
 * subclass's own worker; doExecute reports with executeInProgress, executeOk
 * and executeFail, which record the outcome in the last attempt/success/failure
 * times, the state and the status.
 */
public abstract class BDescriptor
  extends BComponent
  implements BIStatus
{
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property state = newProperty(Flags.READONLY|Flags.TRANSIENT, BDescriptorState.idle, null);
  public BDescriptorState getState() { return (BDescriptorState)get(state); }
  public void setState(BDescriptorState v) { set(state, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property executionTime = newProperty(0, new BTimeTrigger(), null);
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger)get(executionTime); }
  public void setExecutionTime(BTimeTrigger v) { set(executionTime, v, null); }

  public static final Property lastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }

  public static final Property lastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }

  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailure() { return (BAbsTime)get(lastFailure); }
  public void setLastFailure(BAbsTime v) { set(lastFailure, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** Runs the descriptor's work (posted, see postExecute). */
  public static final Action execute = newAction(Flags.ASYNC, null);
  public void execute() { invoke(execute, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptor.class);

  /** The work of the execute action. */
  public abstract void doExecute();

  /** Posts the execute action to the subclass's own worker. */
  protected abstract IFuture postExecute(Action action, BValue arg, Context cx);

  public void started() throws Exception
  {
    super.started();
    updateStatus();
    linkTo("executionTimeLink", getExecutionTime(), BTimeTrigger.fireTrigger, execute);
  }

  /** Disabled when not enabled, or when its device is disabled. */
  public boolean isDisabled()
  {
    BDevice d = getDevice();
    return !getEnabled() || (d != null && d.isDisabled());
  }

  /** True when its device cannot run at all (as while its network cannot). */
  public boolean isFatalFault()
  {
    BDevice d = getDevice();
    return d != null && d.isFatalFault();
  }

  /** True when its device is down. */
  public boolean isDown()
  {
    BDevice d = getDevice();
    return d != null && d.isDown();
  }

  /** The device extension this descriptor belongs to, or null. */
  public BDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceExt) return (BDeviceExt)p;
    return null;
  }

  /** The device of its device extension, or null. */
  public BDevice getDevice()
  {
    BDeviceExt ext = getDeviceExt();
    return ext == null ? null : ext.getDevice();
  }

  /**
   * The execute action: refused while fatally faulted, disabled or not idle,
   * failed at once while the device is down, else pending and posted.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action != execute) return super.post(action, arg, cx);
    if (isFatalFault() || isDisabled()) return null;
    if (isDown()) { executeFail("Device is down"); return null; }
    if (getState() != BDescriptorState.idle) return null;
    setLastAttempt(Clock.time());
    setState(BDescriptorState.pending);
    return postExecute(action, arg, cx);
  }

  /** The work started. */
  public void executeInProgress()
  {
    setState(BDescriptorState.inProgress);
  }

  /** The work succeeded. */
  public void executeOk()
  {
    setLastSuccess(Clock.time());
    setFaultCause("");
    setState(BDescriptorState.idle);
    updateStatus();
  }

  /** The work failed, for the cause. */
  public void executeFail(String cause)
  {
    setLastFailure(Clock.time());
    setFaultCause(cause == null ? "" : cause);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(Throwable e)
  {
    executeFail(e.getMessage() != null ? e.getMessage() : e.toString());
  }

  public void executeFail()
  {
    executeFail("");
  }

  /**
   * Fault when the last failure is later than the last success, disabled when
   * not enabled, else ok.
   */
  public void updateStatus()
  {
    int bits = 0;
    if (isDisabled()) bits |= BStatus.DISABLED;
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess())) bits |= BStatus.FAULT;
    else setFaultCause("");
    setStatus(BStatus.make(bits));
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning()) updateStatus();
  }
}
