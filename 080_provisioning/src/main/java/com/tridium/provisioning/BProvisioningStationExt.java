package com.tridium.provisioning;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.driver.BDeviceExt;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The base class for provisioning mixins on a NiagaraStation. Status is derived from the mixin's
 * own enabled flag, the station, the provisioning service and the platform connection.
 */
public abstract class BProvisioningStationExt extends BDeviceExt implements BIMixIn, BIStatus
{
  // Property "enabled"
  /**
   *  Allows for enabling/disabling this mixin
   *  @see #getEnabled()
   */
  public static final Property enabled = newProperty(0, true, null);

  //  Property "status"
  /**
   *  This is a representation of the health of this object
   *  @see #getStatus()
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  //  Property "faultCause"
  /**
   *  This is the fault cause, can be blank
   *  @see #getFaultCause()
   */
  public static final Property faultCause = newProperty(3, "", null);

  /**
   *  Get the {@code enabled} property.
   *  Allows for enabling/disabling this mixin
   *  @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   *  Set the {@code enabled} property.
   *  Allows for enabling/disabling this mixin
   *  @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Get the status property.
   * This is a representation of the health of this object
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the status property.
   * This is a representation of the health of this object
   * @see #status
   */
  public void setStatus(BStatus v) { set(BProvisioningStationExt.status, v, null); }

  /**
   * Get the faultCause property.
   * This is the fault cause, can be blank
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the faultCause property.
   * This is the fault cause, can be blank
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningStationExt.class);

  public final boolean isDown() { return getStatus().isDown(); }
  public final boolean isDisabled() { return getStatus().isDisabled(); }
  public final boolean isFault() { return getStatus().isFault(); }

  public boolean isUnoperational()
  {
    return (isDown() || isDisabled() || isFault());
  }

  /**
   * Off by default. Subclasses return true to mirror the station's DOWN bit.
   */
  protected boolean propagateDeviceDownStatus()
  {
    return false;
  }

  /**
   * On by default. Subclasses return false to ignore a platform connection fault.
   */
  protected boolean propagatePlatformConnectionStatus()
  {
    return true;
  }

  /**
   * Recomputes the status of this extension from its own state, the parent station, the
   * provisioning service and the platform connection, and updates the fault cause.
   */
  public void updateStatus()
  {
    // Test for fatal fault condition
    int status = getStatus().getBits();

    BNiagaraStation station = getNiagaraStation();
    if (station == null)
    {
      // The fault is latched in flags and never cleared by updateStatus, so an extension placed
      // outside a station stays faulted.
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
    }
    
    BStatus deviceStatus = (station == null) ? BStatus.ok : station.getStatus();
    BStatus serviceStatus = BStatus.ok;
    BProvisioningService service = null;
    try
    {
      service = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
    }
    catch (ServiceNotFoundException e) { }

    // A missing service counts as ok for the DISABLED check; the FAULT check below still marks it.
    if (service == null)
      serviceStatus = BStatus.ok;
    else
      serviceStatus = service.getStatus();

    BStatus platformConnectionStatus = BStatus.ok;
    BPlatformConnection platformConnection = null;

    if (station != null)
    {
      platformConnection = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      // A station without a BPlatformConnection mixin keeps an ok platform connection status.
      if (platformConnection != null)
        platformConnectionStatus = platformConnection.getStatus();
    }

    // Propagate enabled status
    if (!getEnabled() || deviceStatus.isDisabled() || serviceStatus.isDisabled())
      status |= BStatus.DISABLED;
    else
      status &= ~BStatus.DISABLED;

    if (propagateDeviceDownStatus())
    {
      if (deviceStatus.isDown())
        status |= BStatus.DOWN;
      else
        status &= ~BStatus.DOWN;
    }


    // The checks run in priority order and only the first failing one sets faultCause. A fatal
    // fault keeps the cause written when it was latched.
    if (fatalFault())
      status |= BStatus.FAULT;
    else if (service == null)
    {
      status |= BStatus.FAULT;
      setFaultCause("No provisioning service");
    }
    else if (deviceStatus.isFault())
    {
      status |= BStatus.FAULT;
      // Relies on getNiagaraStation being non-null here; a missing station is already latched as a
      // fatal fault above.
      setFaultCause("Device fault: "+ getNiagaraStation().getFaultCause());
    }
    else if (propagatePlatformConnectionStatus() && platformConnectionStatus.isFault())
    {
      status |= BStatus.FAULT;
      setFaultCause("Platform connection fault: "+ platformConnection.getFaultCause());
    }
    else
    {
      status &= ~BStatus.FAULT;
      setFaultCause("");
    }

    // Only a change of bits is published; faultCause was already written above even when the
    // status stays the same.
    if (oldStatus == status)
      return;

    setStatus(BStatus.make(status));

    oldStatus = status;

  }

  private int flags = 0;
  /**
   * Bit 0 of flags. This latch is set but never cleared in the code shown.
   */
  static final int FATAL_FAULT = 1<<0;

  private int oldStatus = -1;

  public final boolean isFatalFault() { return fatalFault(); }

  /**
   * Checks the current conditions to determine if this extension is in fatal fault condition. It checks if
   * - the service is missing or in fatal fault condition
   * - the parent station is missing or in fatal fault condition
   * - the network is missing or in fatal fault condition
   * 
   * If a fault condition is encountered, the faultCause String is overwritten.  It does not append
   */
  private void checkFatalFault()
  {
    // Once latched, the checks are skipped, so the first cause found is kept.
    if (fatalFault())
      return;

    try
    {
      BProvisioningService service = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
      if (service.isFatalFault())
      {
        fatalFault(true);
        setFaultCause("Provisioning service fault: "+ service.getFaultCause());
        return;
      }
    }
    catch (ServiceNotFoundException e)
    {
      fatalFault(true);
      setFaultCause("No provisioning service");
      return;
    }

    BNiagaraStation station = getNiagaraStation();
    if (station == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
      return;
    }

    if (getNiagaraStation().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Device fault: "+ getNiagaraStation().getFaultCause());
      return;
    }

    BNiagaraNetwork network = getNiagaraNetwork();
    if (network == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraNetwork");
      return;
    }

    if (getNiagaraNetwork().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Network fault: "+ getNiagaraNetwork().getFaultCause());
      return;
    }

    // Reached only when every check passes. It clears the cause text but not the latch.
    setFaultCause("");
  }


////////////////////////////////////////////////////////////////
// Parent Legality
////////////////////////////////////////////////////////////////

  /**
   *  Only BNiagaraStation should be parent.
   */
  public boolean isParentLegal(BComponent component)
  {
    return component instanceof BNiagaraStation;
  }

////////////////////////////////////////////////////////////////
// BLifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // Must run before updateStatus, which reads the fatal fault latch.
    checkFatalFault();
    updateStatus();
  }

  @Override public void changed(Property property, Context context)
  {
    // Changes made while loading, before the extension is running, are ignored.
    if (!isRunning()) return;
    if (property == enabled)
      updateStatus();
  }

  /*
   *  Convenience accessors
   */
  public BNiagaraStation getNiagaraStation() { return (BNiagaraStation)getDevice(); }
  public BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork)getNetwork(); }

  /**
   * Returns null if the station has no platform connection mixin.
   */
  public BPlatformConnection getPlatformConnection() { return (BPlatformConnection)getNiagaraStation().getMixIn(BPlatformConnection.TYPE); }
  public BDaemonSession getDaemonSession() throws Exception
  {
    BPlatformConnection pc = getPlatformConnection();
    // A missing or faulted platform connection gives null rather than trying to open a daemon
    // session.
    if (pc == null || pc.getStatus().isFault())
      return null;
    return pc.getDaemonSession();
  }

  private static Type[] TYPES = null;
  public static Type[] getStationExtTypes()
  {
    // Lazily cached without synchronization; concurrent first calls may each build the array,
    // which is harmless. Types installed later are not picked up.
    if (TYPES == null)
    {
      TypeInfo[] typeInfo = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
      Type[] temp = new Type[typeInfo.length];
      for (int i=0; i<typeInfo.length; i++)
        temp[i] = typeInfo[i].getTypeSpec().getResolvedType();
      TYPES = temp;
    }
    return (TYPES);
  }

  private boolean fatalFault() { return (flags & FATAL_FAULT) != 0; }
  private void fatalFault(boolean fatalFault)
  {
    if (fatalFault)
      flags |= FATAL_FAULT;
    else
      flags &= ~FATAL_FAULT;
  }

}
