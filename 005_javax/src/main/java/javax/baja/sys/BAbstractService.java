package javax.baja.sys;

/**
 * BAbstractService is the base class for components that are
 * services: it registers under its own type, and its start and
 * stop callbacks are hooks for subclasses.
 */
public abstract class BAbstractService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Status is read-only and transient: it is set from code and is not saved.
   */
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, javax.baja.status.BStatus.ok, null);
  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }
  public void setStatus(javax.baja.status.BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Enable and fatal fault
////////////////////////////////////////////////////////////////

  /** True when the enabled property is false. */
  public boolean isDisabled() { return !getEnabled(); }

  /** True while running, enabled and not in a fatal fault. */
  public boolean isOperational() { return isRunning() && !isDisabled() && !fatalFault; }

  /** Sets the disabled bit of the status from the enabled property. */
  public void updateStatus()
  {
    // Only the disabled bit is changed; the other bits of the status are kept.
    setStatus(javax.baja.status.BStatus.makeDisabled(getStatus(), isDisabled()));
  }

  /** True after configFatal until configOk. */
  public boolean isFatalFault() { return fatalFault; }

  /** Puts the service in a fatal fault: status fault and the cause. */
  public void configFatal(String cause)
  {
    // The flag is set before the status so that isOperational is already false when the status
    // changes.
    fatalFault = true;
    setStatus(javax.baja.status.BStatus.makeFault(getStatus(), true));
    setFaultCause(cause);
  }

  /** Puts the service in fault for the cause, not fatally: configOk clears it. */
  public void configFail(String cause)
  {
    // fatalFault is not set here, so isOperational stays as it was.
    setStatus(javax.baja.status.BStatus.makeFault(getStatus(), true));
    setFaultCause(cause);
  }

  /** Clears a fatal fault. */
  public void configOk()
  {
    // Clears both kinds of fault, fatal or not, together with the cause.
    fatalFault = false;
    setStatus(javax.baja.status.BStatus.makeFault(getStatus(), false));
    setFaultCause("");
  }

  /** Calls enabled() or disabled() when the enabled property changes while running. */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Changes made while the service is not running call neither hook.
    if (p == enabled && isRunning())
    {
      if (getEnabled()) enabled(); else disabled();
    }
  }

  /** Hook for subclasses; called when enabled becomes true. */
  protected void enabled() {}

  /** Hook for subclasses; called when enabled becomes false. */
  protected void disabled() {}

  /**
   * A plain field, not a slot: only configFatal and configOk change it.
   */
  private boolean fatalFault;

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * By default a service is registered under its own type.
   */
  public Type[] getServiceTypes()
  {
    // Returns a new array on each call.
    return new Type[] { getType() };
  }

  /**
   * Hook for subclasses; called when the services start.
   */
  public void serviceStarted()
    throws Exception
  {
  }

  /**
   * Hook for subclasses; called when the services stop.
   */
  public void serviceStopped()
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractService.class);
}
