package com.tridium.obix.driver.schedule;

import static javax.baja.sys.Flags.READONLY;
import static javax.baja.sys.Flags.SUMMARY;
import static javax.baja.sys.Flags.TRANSIENT;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BObixScheduleExport models the Export of schedule data 
 * to a connected station. The BObixScheduleDeviceExt guides the export of schedule data formatting
 * to the type of connected device. 
 */
public class BObixScheduleExport extends BDescriptor
  implements BIStatus
{
////////////////////////////////////////////////////////////////////////////
//Properties                                                              //
////////////////////////////////////////////////////////////////////////////

  /** 
   * Slot for the <code>executionTime</code> property.
   * Defines criteria which determine when the export will be invoked.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#getExecutionTime
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#setExecutionTime
   */
  public static final Property executionTime =
      newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null);

  /**
   * Slot for the <code>subordinate</code> property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#getSubordinate
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#setSubordinate
   */
  public static final Property subordinate = newProperty(0, "", null);
  
  /**
   * Slot for the <code>subordinateExpires</code> property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#getSubordinateExpires
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#setSubordinateExpires
   */
  public static final Property subordinateExpires = newProperty(TRANSIENT|READONLY, Clock.time(), null);

  /**
   * Slot for the <code>supervisor</code> property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#getSupervisor
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#setSupervisor
   */
  public static final Property supervisor = newProperty(SUMMARY, BOrd.NULL, 
    BFacets.make("targetType","baja:Component"));

  /**
   * Slot for the <code>supervisorVersion</code> property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#getSupervisorVersion
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#setSupervisorVersion
   */
  public static final Property supervisorVersion = newProperty(TRANSIENT|READONLY, BAbsTime.NULL, null);
////////////////////////////////////////////////////////////////////////////
//Actions
////////////////////////////////////////////////////////////////////////////
  public static final Action forceSync = newAction(0, null);

////////////////////////////////////////////////////////////////////////////
//Attribute Accessors
////////////////////////////////////////////////////////////////////////////
  
  /*---------------------------------------------------------------------------
   * Subordinate Property
   *---------------------------------------------------------------------------*/
  /**
   * Get the Subordinate property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#subordinate
   */
  public String getSubordinate() { return getString(subordinate); }

  /**
   * Set the Subordinate property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#subordinate
   */
  public void setSubordinate(String v){ setString(subordinate, v, null); }
  
  /*---------------------------------------------------------------------------
   * SubordinateExpires Property
   *---------------------------------------------------------------------------*/
  /**
   * Get the SubordinateExpires property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#subordinateExpires
   */
  public BAbsTime getSubordinateExpires() { return (BAbsTime)get(subordinateExpires); }

  /**
   * Set the SubordinateExpires property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#subordinateExpires
   */
  public void setSubordinateExpires(BAbsTime v){ set(subordinateExpires, v, null); }
  
  /*---------------------------------------------------------------------------
   * Supervisor Property
   *---------------------------------------------------------------------------*/
  /**
   * Get the Supervisor property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#supervisor
   */
  public BOrd getSupervisor() { return (BOrd)get(supervisor); }

  /**
   * Set the Supervisor property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#supervisor
   */
  public void setSupervisor(BOrd v){ set(supervisor, v, null); }
  
  /*---------------------------------------------------------------------------
   * SupervisorVersion Property
   *---------------------------------------------------------------------------*/
  /**
   * Get the SupervisorVersion property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#supervisorVersion
   */
  public BAbsTime getSupervisorVersion() { return (BAbsTime)get(supervisorVersion); }

  /**
   * Set the SupervisorVersion property.
   * @see com.tridium.obix.driver.schedule.BObixScheduleExport#supervisorVersion
   */
  public void setSupervisorVersion(BAbsTime v){ set(supervisorVersion, v, null); }
  
  /** Invoke action for manually forcing a re-sync. */
  public void forceSync() { invoke(forceSync, null, null); }

////////////////////////////////////////////////////////////////////////////
//Component Framework
////////////////////////////////////////////////////////////////////////////

  /** 
   * Get the type of this component.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////////////////
//BDescriptor overrides
////////////////////////////////////////////////////////////////////////////
  
  /**
   * Queues the license check on the obix network (unless disabled)
   * and then calls {@link #sExportAtSteadyState}.
   *
   * @throws Exception if the method fails for any reason
   */
  public final void atSteadyState() throws Exception
  {
    // The base steady-state work runs first so the component is fully started before the license
    // check is queued.
    super.atSteadyState();
    //only check license if export is not disabled
    if (!isDisabled())
    {
      // The check is queued on the network task thread rather than run inline, since the client
      // may not yet know the server type at steady state.
      getObixNetwork().enqueue(new Runnable()
      {
        public final void run() { checkObixLicense(); }
      });              
    }  
    // This hook runs whether or not the export is disabled; subclasses see it after the license
    // check has only been queued, not completed.
    sExportAtSteadyState();
  }

  /**
   * Called when a property is changed.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Property changes during startup or after stop are ignored, so the license check here only
    // follows a live re-enable.
    if (!isRunning()) return;
    //only check license if export is not disabled
    if (p.equals(enabled) && !isDisabled())
    {
      // Runs on the calling thread, unlike the queued check in atSteadyState; it still does
      // nothing once licenseChecked is set.
      checkObixLicense();
    }
  }

  /**
   * Exports the supervisor schedule to the subordinate when the
   * subordinate's copy expires before the next trigger or the
   * supervisor schedule has changed; otherwise returns to idle.
   *
   * @see javax.baja.driver.util.BDescriptor#doExecute
   */
  public void doExecute() 
  {
    executeInProgress();
    try
    {
      // A fatal config fault is sticky for the life of this object: every execute fails with the
      // stored cause until fields are reset.
      if (fatalFault) 
      {
        executeFail(fatalFaultCause);
        return;
      }
      // Only boolean schedules can be exported; any other type fails here before the device
      // extension is asked to build events.
      if (!(getSchedule() instanceof BBooleanSchedule))
      {
        executeFail(new StringBuffer("Wrong Source Schedule Type:").append(getSchedule().getType()).toString());  
        return;
      }
      //check version times vs. expires, source schedule version against local cache
      if (!getSubordinateExpires().isAfter(getExecutionTime().getNextTrigger()) || //Stale schedule on subordinate side 
        !getSupervisorVersion().equals(getVersionOf(getSchedule())))
      {
        // Export happens when the subordinate's copy would expire at or before the next trigger,
        // or the supervisor's lastModified differs from the cached version.
        getObixScheduleDeviceExt().execute(this);
        // The version is recorded only after a successful device call, so a thrown exception
        // leaves the old version and the next run retries.
        setSupervisorVersion(getVersionOf(getSchedule()));
        executeOk();
      }
      else
      {
        // Nothing was exported, so the descriptor is returned to idle directly instead of through
        // executeOk.
        setFaultCause("");
        setState(BDescriptorState.idle);
        updateStatus();
      }
    }
    catch(Exception e)
    {
      // Any failure, including an unresolvable supervisor ord, is logged and turned into an
      // execute failure rather than propagated.
      getLog().error("Obix Schedule Export", e);
      executeFail(e);
    }
  }
  
  /**
   * Implementation of forceSync action.  Clears the cached versions
   * and executes the export.
   */
  public void doForceSync()
  {
    // Clearing both cached times guarantees both conditions in doExecute call for an export on the
    // next run.
    setSupervisorVersion(BAbsTime.NULL);//force export
    setSubordinateExpires(BAbsTime.NULL);
    // The state is reset to idle before execute so the forced run is not treated as already in
    // progress.
    setState(BDescriptorState.idle);
    execute();
  }
  
////////////////////////////////////////////////////////////////////////////
//Format Specific Implementation
////////////////////////////////////////////////////////////////////////////  

  public Log getLog() { return getObixScheduleDeviceExt().getLog(); }
    
  public BObixClient getObixClient()
  {
    return getObixScheduleDeviceExt().getObixClient();
  }

  /**
   * Throws IllegalStateException when no ancestor is a BObixScheduleDeviceExt, so every
   * format-specific call needs this export mounted under one.
   */
  public BObixScheduleDeviceExt getObixScheduleDeviceExt()
  {
    //first check cache
    if (deviceExt != null)
      return deviceExt;

    //walk up to find deviceExt
    BComplex parent = getParent();
    while(parent != null)
    {
      if (parent instanceof BObixScheduleDeviceExt)
      {
        // The found extension is cached until stopped or resetFields clears it, so reparenting
        // while running keeps the old extension.
        deviceExt = (BObixScheduleDeviceExt)parent;
        return deviceExt;
      }
      parent = parent.getParent();
    }
    throw new IllegalStateException();
  }

  /** Get the obix network of the client. */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

  /** Resolve the supervisor ord into its schedule comp. */
  public BAbstractSchedule getSchedule()
  {
    BAbstractSchedule sch;
    try
    {
      // Resolution errors are wrapped with the ord text so failures name the unresolved
      // supervisor.
      sch = (BAbstractSchedule)getSupervisor().resolve(this).get();
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(getSupervisor().toString(null), e);
    }
    // A resolved ord with no component is reported as an argument error, not returned as null.
    if (sch == null)
      throw new IllegalArgumentException("Cannot resolve: "+getSupervisor().toString(null));
    else
      return sch;
  }

////////////////////////////////////////////////////////////////////////////
//Invoke
////////////////////////////////////////////////////////////////////////////

  /**
   * Override to perform action invocations on the obix network task
   * queue as needed.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Execute keeps the base posting path; every other action is run asynchronously on the network
    // queue and returns no future.
    if (action == execute)
    {
      return super.post(action, arg, cx);
    }
    else
    {
      getObixNetwork().enqueue(new Invocation(this, action, arg, cx));
      return null;
    }
  }

  /**
   * Override to perform action invocations on the obix network task
   * queue as needed.
   */
  public IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Execute invocations are serialized on the obix network queue, so exports never run on the
    // caller's thread.
    getObixNetwork().enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

////////////////////////////////////////////////////////////////////////////
//Lifecycle
////////////////////////////////////////////////////////////////////////////

  public void stopped() throws Exception
  {
    // set down
    setStatus(BStatus.down);
    // The cached extension is dropped so a restart walks the parent chain again.
    deviceExt = null;
    super.stopped();
  }

////////////////////////////////////////////////////////////////////////////
//Misc Helpers
////////////////////////////////////////////////////////////////////////////

  /** The schedule's lastModified time, used as its version. */
  protected static BAbsTime getVersionOf(BAbstractSchedule schedule)
  {
    // The schedule's lastModified slot serves as the version; equality with the cached value means
    // nothing changed.
    return (BAbsTime)schedule.get("lastModified");
  }

  protected void sExportAtSteadyState() throws Exception
  {}
  
  /**
   * Check the foreign schedule limit with the obix network,
   * once the server type is known.
   */
  private final void checkObixLicense()
  {
    // we only test once, so we'll shortcut if licenseChecked is true
    if (licenseChecked) return;
    
    // A null answer means the server type is not known yet; the check returns without setting
    // licenseChecked so a later call can retry.
    Boolean b = getObixClient().isTridiumServer();
    if (b == null) return;

    if (b.booleanValue() == false)
    {
      // The foreign-schedule limit applies only to non-Tridium servers; a non-null message marks
      // the export fatally misconfigured.
      String s = getObixNetwork().checkObixLimit("foreignSchedule.limit");
      if (s != null) configFatal(s);  
    }
    licenseChecked = true;
  }
  
  /**
   * Report a configuration conflict. A conflict will make execute fail.
   */
  private final void configFatal(String fatalFaultCause)
  {
    // The fault is stored before failing so every later doExecute fails with the same cause.
    this.fatalFault = true;
    this.fatalFaultCause = fatalFaultCause;
    executeFail(fatalFaultCause);
  }
  
   /** Helper to reset non-config fields. */
  private final void resetFields()  
  {
    deviceExt = null; 
    licenseChecked = false;
    fatalFault = false;
    fatalFaultCause = null;
  }

  private BObixScheduleDeviceExt deviceExt;  // cache of deviceExt 
  private boolean licenseChecked;            // license check has been done
  private boolean fatalFault;                //cannot sync because of bad config
  private String fatalFaultCause;            //configFatal message

////////////////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////////////////
  public BObixScheduleExport() { resetFields(); }
  
////////////////////////////////////////////////////////////////////////////
//Type
/////////////////////////////////////////////////////////////////////////////
  
  /** Obix Export Type */
  public static final Type TYPE = Sys.loadType(BObixScheduleExport.class);
    

}
