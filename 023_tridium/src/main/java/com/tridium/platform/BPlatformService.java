package com.tridium.platform;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformService is the base of the services that give a station access to a capability of
 * its host (serial ports, displays, hardware monitors, ...). Each kind has variants for the
 * host kinds; isValidPlatform() tells whether a variant serves this host. The service's
 * platform properties are read from the host by loadPlatformServiceProperties(), once before
 * first use (checkPropertiesLoaded) and again on each poll.
 */
public abstract class BPlatformService
  extends BComponent
  implements BIService
{
  public static final Property platformServiceDescription = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getPlatformServiceDescription() { return getString(platformServiceDescription); }
  public void setPlatformServiceDescription(String v) { setString(platformServiceDescription, v, null); }

  /** Reads the platform properties again. */
  public static final Action poll = newAction(0, null);
  public void poll() { invoke(poll, null, null); }

  /** Writes the platform properties to the host. */
  public static final Action savePlatformServiceProperties = newAction(Flags.HIDDEN, null);
  public void savePlatformServiceProperties() { invoke(savePlatformServiceProperties, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformService.class);

  /** A platform service is registered under its own type. */
  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  public void serviceStarted()
    throws Exception
  {
  }

  public void serviceStopped()
    throws Exception
  {
  }

  /** Does this variant of the service serve this host? */
  public boolean isValidPlatform() { return true; }

  /** The licence feature this service needs, or null. */
  public String getLicenseFeature() { return null; }

  public void stationStarted()
    throws Exception
  {
    doStationStarted(Sys.getStation());
  }

  /** Called once the station has started. */
  public void doStationStarted(BStation station)
  {
  }

  public void doPoll(Context cx)
  {
    loadPlatformServiceProperties();
    propertiesLoaded = true;
  }

  public void doSavePlatformServiceProperties()
    throws Exception
  {
  }

  /** Loads the platform properties unless they have been loaded. */
  public final void checkPropertiesLoaded()
  {
    if (propertiesLoaded) return;
    loadPlatformServiceProperties();
    propertiesLoaded = true;
  }

  /** Reads the service's properties from the host. */
  public void loadPlatformServiceProperties()
  {
  }

  private boolean propertiesLoaded;
}
