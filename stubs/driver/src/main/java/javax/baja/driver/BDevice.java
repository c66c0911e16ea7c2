// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.log.Log;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.IFuture;

/**
 * BDevice is one device (an outside system the station talks to) in a device
 * network. Its network's monitor pings it (doPing, which subclasses write for
 * their protocol); its status follows: disabled when it or its network is
 * disabled, fault while its configuration is faulty, down while its health
 * says the last ping failed.
 */
public abstract class BDevice
  extends BComponent
  implements BIPingable, BIStatus
{
  /** status of the device */
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  public void setHealth(BPingHealth v) { set(health, v, null); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  /** Ping the device now (on its monitor's thread). */
  public static final Action ping = newAction(Flags.ASYNC, null);
  public void ping() { invoke(ping, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** the type of network this device belongs in */
  public abstract Type getNetworkType();

  /**
   * The network this device sits in (through any device folders), or null.
   */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  /** The lexicon of the driver's module. */
  public Lexicon getLexicon() { return Lexicon.make(getType().getModule()); }

  /** The log of the driver: its network's, else the log named after the driver's module. */
  public Log getLog()
  {
    BDeviceNetwork n = getNetwork();
    return n != null ? n.getLog() : Log.getLog(getType().getModule().getModuleName());
  }

  /** The icon of a device. */
  public static final BIcon icon = BIcon.std("device.png");

  /** The extensions of the device. */
  public BDeviceExt[] getDeviceExts()
  {
    BComponent[] kids = getChildComponents();
    ArrayList<BDeviceExt> list = new ArrayList<>();
    for (int i = 0; i < kids.length; ++i)
      if (kids[i] instanceof BDeviceExt) list.add((BDeviceExt)kids[i]);
    return list.toArray(new BDeviceExt[list.size()]);
  }

  /**
   * Devices live in their network or in its folders: one whose network is not of
   * getNetworkType() is refused.
   */
  public boolean isParentLegal(BComponent parent)
  {
    if (!(parent instanceof BIDeviceFolder)) return false;
    Type t = getNetworkType();
    BDeviceNetwork n = ((BIDeviceFolder)parent).getNetwork();
    return t == null || n == null || n.getType().is(t);
  }

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////

  public BPingMonitor getMonitor()
  {
    BDeviceNetwork n = getNetwork();
    return n == null ? null : n.getMonitor();
  }

  /** The ping action runs on the monitor's thread. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    BPingMonitor m = getMonitor();
    if (action == ping && m != null) { m.ping(this); return null; }
    return super.post(action, arg, cx);
  }

  /** Talk to the device and report with pingOk or pingFail. */
  public abstract void doPing()
    throws Exception;

  public void pingOk()
  {
    getHealth().pingOk();
    updateStatus();
  }

  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
    updateStatus();
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  public boolean isDisabled() { return getStatus().isDisabled(); }
  public boolean isFault() { return getStatus().isFault(); }
  public boolean isDown() { return getStatus().isDown(); }

  /**
   * Fatally faulted: the device cannot run at all (its configuration says so,
   * or its network is fatally faulted); nothing clears it.
   */
  public boolean isFatalFault()
  {
    BDeviceNetwork n = getNetwork();
    return fatalCause != null || (n != null && n.isFatalFault());
  }

  /** The configuration is good again (a fatal fault stays). */
  public void configOk()
  {
    configCause = null;
    updateStatus();
  }

  public void configFail(String cause)
  {
    configCause = cause == null ? "" : cause;
    updateStatus();
  }

  public void configFatal(String cause)
  {
    fatalCause = cause == null ? "" : cause;
    updateStatus();
  }

  /**
   * Status from enabled (its own and its network's), the configuration and
   * the health; the extensions are told.
   */
  public void updateStatus()
  {
    BDeviceNetwork n = getNetwork();
    int bits = getStatus().getBits() & ~(BStatus.DISABLED|BStatus.FAULT|BStatus.DOWN);
    if (!getEnabled() || (n != null && n.isDisabled())) bits |= BStatus.DISABLED;
    String cause = fatalCause != null ? fatalCause : configCause;
    if (cause == null && n != null && n.isFault()) cause = n.getFaultCause();
    if (cause != null) bits |= BStatus.FAULT;
    if (getHealth().isDown()) bits |= BStatus.DOWN;
    setFaultCause(cause == null ? "" : cause);
    setStatus(BStatus.make(bits));
    BDeviceExt[] exts = getDeviceExts();
    for (int i = 0; i < exts.length; ++i) exts[i].updateStatus();
  }

  public void started()
    throws Exception
  {
    super.started();
    updateStatus();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning()) updateStatus();
  }

  private String configCause;
  private String fatalCause;
}
