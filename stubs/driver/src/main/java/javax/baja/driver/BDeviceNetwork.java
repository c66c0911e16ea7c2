// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BDeviceNetwork holds the devices of one driver: devices (of getDeviceType())
 * directly below it or inside device folders (of getDeviceFolderType()). Its
 * monitor pings the devices; its status is disabled when not enabled and
 * fault while its configuration is faulty, and its devices follow it. When it
 * starts it checks the licence feature its driver names (getLicenseFeature):
 * without it the network is fatally faulted, and the framework neither pings,
 * polls, reads, writes nor executes for it.
 */
public abstract class BDeviceNetwork
  extends BComponent
  implements BIDeviceFolder, BIStatus
{
  /** status of the network; disabled or fault makes it not operational */
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }
  public void setMonitor(BPingMonitor v) { set(monitor, v, null); }

  /** the health of the network as its driver last saw it */
  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  public void setHealth(BPingHealth v) { set(health, v, null); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  /** Ping every device now. */
  public static final Action ping = newAction(0, null);
  public void ping() { invoke(ping, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** the type of the devices this network holds */
  public abstract Type getDeviceType();

  /** the type of the folders that group devices of this network */
  public abstract Type getDeviceFolderType();

  public BDeviceNetwork getNetwork() { return this; }

  /** The licence feature the driver needs to run (null: none needed). */
  public Feature getLicenseFeature() { return null; }

  public void doPing() { getMonitor().doPingAll(); }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /**
   * A network is fatally faulted when it cannot run at all (for example its
   * driver is not licensed): see configFatal. Nothing clears it.
   */
  public boolean isFatalFault() { return fatalCause != null; }

  public boolean isDisabled() { return getStatus().isDisabled(); }
  public boolean isFault() { return getStatus().isFault(); }
  public boolean isDown() { return getStatus().isDown(); }

  /** The configuration is good again (a fatal fault stays). */
  public void configOk()
  {
    configCause = null;
    updateStatus();
  }

  /** The configuration is faulty for the cause (fault until configOk). */
  public void configFail(String cause)
  {
    configCause = cause == null ? "" : cause;
    updateStatus();
  }

  /** The network cannot run at all, for the cause. */
  public void configFatal(String cause)
  {
    fatalCause = cause == null ? "" : cause;
    updateStatus();
  }

  /** Status from enabled and the configuration; the devices follow. */
  public void updateStatus()
  {
    int bits = getStatus().getBits() & ~(BStatus.DISABLED|BStatus.FAULT);
    if (!getEnabled()) bits |= BStatus.DISABLED;
    String cause = fatalCause != null ? fatalCause : configCause;
    if (cause != null) bits |= BStatus.FAULT;
    setFaultCause(cause == null ? "" : cause);
    setStatus(BStatus.make(bits));
    BDevice[] d = getDevices();
    for (int i = 0; i < d.length; ++i) d[i].updateStatus();
  }

  public void started()
    throws Exception
  {
    super.started();
    checkLicense();
    updateStatus();
  }

  /** Without the licence feature (or when its check fails) the network is fatally faulted. */
  private void checkLicense()
  {
    try
    {
      Feature f = getLicenseFeature();
      if (f != null) f.check();
    }
    catch (Exception e)
    {
      getLog().error("Unlicensed: " + toPathString() + ": " + e);
      configFatal("Unlicensed: " + e);
    }
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning()) updateStatus();
  }

////////////////////////////////////////////////////////////////
// Devices
////////////////////////////////////////////////////////////////

  /**
   * All devices of this network, directly below it and inside its device folders.
   */
  public BDevice[] getDevices()
  {
    ArrayList<BDevice> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BDevice[list.size()]);
  }

  private static void collect(BComponent parent, ArrayList<BDevice> list)
  {
    // A slot cursor takes no lock on the network or a folder, so a driver thread that holds a
    // device's lock while it looks devices up cannot deadlock with a stop, which holds the
    // network's lock while it stops the devices.
    SlotCursor c = parent.getProperties();
    while (c.nextComponent())
    {
      BComponent kid = (BComponent)c.get();
      if (kid instanceof BDevice) list.add((BDevice)kid);
      else if (kid instanceof BDeviceFolder) collect(kid, list);
    }
  }

  /** The log of the driver: named as its module. */
  public Log getLog() { return Log.getLog(getType().getModule().getModuleName()); }

  /** The lexicon of the driver's module. */
  public Lexicon getLexicon() { return Lexicon.make(getType().getModule()); }

  private String configCause;
  private String fatalCause;
}
