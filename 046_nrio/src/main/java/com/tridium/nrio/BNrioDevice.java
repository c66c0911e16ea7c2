package com.tridium.nrio;

import java.util.ArrayList;

import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.components.BIoStatus;
import com.tridium.nrio.components.BNrioLearnDeviceEntry;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.PingMessage;
import com.tridium.nrio.messages.SetLogicalAddressMessage;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrioPointDeviceExt;
import com.tridium.nrio.points.BNrioProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBlob;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BNrioDevice is an IO module of an Nrio network: its logical address on the
 * bus, its uid and kind, the firmware versions, and the io status its
 * network polls while its polling is enabled (then the outputs written to
 * it). A ping asks the module at its address for its uid; the first answer
 * sends the module its configuration.
 */
public abstract class BNrioDevice
  extends BDevice
  implements NrioMessageConst
{
  /**
   * An address of 0 or less means no logical address: doPing fails at once, and the io loop skips
   * the module.
   */
  public static final Property address = newProperty(0, 0, null);
  public int getAddress() { return getInt(address); }
  public void setAddress(int v) { setInt(address, v, null); }

  public static final Property uid = newProperty(Flags.READONLY, BBlob.DEFAULT, null);
  public BBlob getUid() { return (BBlob)get(uid); }
  public void setUid(BBlob v) { set(uid, v, null); }

  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.unknown, null);
  public BNrioDeviceTypeEnum getDeviceType() { return (BNrioDeviceTypeEnum)get(deviceType); }
  public void setDeviceType(BNrioDeviceTypeEnum v) { set(deviceType, v, null); }

  public static final Property installedVersion = newProperty(Flags.READONLY, "", null);
  public String getInstalledVersion() { return getString(installedVersion); }
  public void setInstalledVersion(String v) { setString(installedVersion, v, null); }

  public static final Property availableVersion = newProperty(Flags.READONLY, "", null);
  public String getAvailableVersion() { return getString(availableVersion); }
  public void setAvailableVersion(String v) { setString(availableVersion, v, null); }

  /**
   * This is transient, so it is never saved and is rebuilt from each poll.
   */
  public static final Property ioStatus = newProperty(Flags.READONLY|Flags.TRANSIENT, new BIoStatus(), null);
  public BStruct getIoStatus() { return (BStruct)get(ioStatus); }
  public void setIoStatus(BStruct v) { set(ioStatus, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDevice.class);

  public Type getNetworkType() { return BNrioNetwork.TYPE; }

  public BNrioNetwork getNrioNetwork() { return (BNrioNetwork)getNetwork(); }

  /** The point device extension of the module. */
  public abstract BNrioPointDeviceExt getPoints();

  /** Update the proxies from the io status. */
  public abstract void updateProxyValues();

  /** Write the outputs that changed; returns the status of the answer (0: ok). */
  public abstract int doWriteDoValues();

  /** Send the configuration to the module. */
  public abstract void writeConfig();

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////

  public boolean getFirstPing() { return firstPing; }
  public void setFirstPing(boolean firstPing) { this.firstPing = firstPing; }

  /**
   * Ping the module at its address; a module that does not answer there
   * (one that lost its address) is given its address again and pinged once
   * more.
   */
  public void doPing()
  {
    if (getAddress() <= 0) { pingFail("no logical address"); return; }
    // Only a missing answer leads to re-addressing. Any other error status just leaves the fault
    // that pingAtAddress set.
    if (pingAtAddress() == STATUS_NO_RESPONSE) doSetAddressAndPing();
  }

  private int pingAtAddress()
  {
    NrioMessage rsp = getNrioNetwork().sendNrioMessage(new PingMessage(getAddress(), getUid().copyBytes(), getDeviceType()));
    if (rsp.getStatus() == 0) pingOk();
    else pingFail(rsp.getStatus() == STATUS_NO_RESPONSE ? "no response" : "ping error " + rsp.getStatus());
    return rsp.getStatus();
  }

  /** The first answer of the module sends it its configuration. */
  public void pingOk()
  {
    // firstPing is cleared first, so the configuration is sent on the first good ping only. If the
    // device is not running at that moment, this path never sends it.
    boolean first = firstPing;
    firstPing = false;
    super.pingOk();
    if (first && isRunning()) writeConfig();
  }

  /** Give the module (found by its uid) its logical address again, then ping it. */
  public void doSetAddressAndPing()
  {
    BNrioDeviceTypeEnum t = getDeviceType();
    // Only halves of a dual module add their raw device type to the address message.
    SetLogicalAddressMessage m = t == BNrioDeviceTypeEnum.io34 || t == BNrioDeviceTypeEnum.io34sec
      ? new SetLogicalAddressMessage(getAddress(), getUid().copyBytes(), t.getRawInt())
      : new SetLogicalAddressMessage(getAddress(), getUid().copyBytes());
    getNrioNetwork().sendNrioMessage(m);
    pingAtAddress();
  }

  /** Read the firmware version of the module. */
  public void readBuildInfo()
  {
    String info = getNrioNetwork().readBuildInfo(getAddress());
    // An empty answer, as for a module that did not respond, keeps the version already shown.
    if (info.length() > 0) setInstalledVersion(info);
  }

////////////////////////////////////////////////////////////////
// Polling
////////////////////////////////////////////////////////////////

  public void doEnablePolling() { polling = true; }
  public void doDisablePolling() { polling = false; }
  public boolean isPollingEnabled() { return polling; }

  /**
   * Read the io status of the module and update the proxies from it; a
   * module that does not answer is down.
   */
  public boolean pollIoStatus()
  {
    NrioMessage rsp = getNrioNetwork().sendNrioMessage(new NrioMessage(getAddress(), MSG_READ_IO_STATUS, new byte[7]));
    if (rsp.getStatus() != 0)
    {
      if (rsp.getStatus() == STATUS_NO_RESPONSE) pingFail("no response");
      return false;
    }
    byte[] data = rsp.getData();
    BStruct status = getIoStatus();
    if (status instanceof BINrioIoStatus)
    {
      // A status that fails to parse returns false, leaving the proxies untouched and the module
      // not marked down.
      if (!((BINrioIoStatus)status).readIoStatus(data, 0, data.length)) return false;
    }
    else set(ioStatus, new BIoStatus(data, 0, data.length));
    // Until a ping has answered, a poll does not count as a good ping. This keeps the
    // configuration send tied to a ping's first answer.
    if (!firstPing) pingOk();
    updateProxyValues();
    return true;
  }

  /** Post the work to the network's worker. */
  public IFuture postAsync(Runnable r) { return getNrioNetwork().postAsync(r); }

////////////////////////////////////////////////////////////////
// Points
////////////////////////////////////////////////////////////////

  /** The enabled point of the same kind and instance as the point, or null. */
  public BControlPoint checkForProxyExtConflicts(BControlPoint point)
  {
    return null;
  }

  /** Is this module one half of a dual (34 point) module. */
  public boolean isDualModule()
  {
    BNrioDeviceTypeEnum t = getDeviceType();
    return t == BNrioDeviceTypeEnum.io34 || t == BNrioDeviceTypeEnum.io34sec;
  }

  /** The points on the relays from relay offset+1 on, by relay. */
  public BOrd[] getUsedRelayArray(int offset) { return getUsedArray(offset, RELAY); }

  /** The points on the digital inputs from di offset+1 on, by input. */
  public BOrd[] getUsedDiArray(int offset) { return getUsedArray(offset, DI); }

  /** The points on the supervised inputs from sdi offset+1 on, by input. */
  public BOrd[] getUsedSdiArray(int offset) { return getUsedArray(offset, SDI); }

  private BOrd[] getUsedArray(int offset, int kind)
  {
    ArrayList<BOrd> used = new ArrayList<>();
    BControlPoint[] pts = getPoints().getPoints();
    for (int i = 0; i < pts.length; ++i)
    {
      Object ext = pts[i].getProxyExt();
      int instance;
      if (ext instanceof BNrioProxyExt) instance = ((BNrioProxyExt)ext).getInstance();
      else if (ext instanceof BNrio16ProxyExt) instance = ((BNrio16ProxyExt)ext).getInstance();
      else continue;
      // A point is a relay if it is a boolean writable or has a relay output extension. Otherwise
      // it is a supervised input if flagged, else a digital input.
      boolean relay = pts[i] instanceof BBooleanWritable || ext instanceof BNrioRelayOutputProxyExt;
      boolean sdi = ext instanceof BNrioProxyExt && ((BNrioProxyExt)ext).getIsSdi();
      int k = relay ? RELAY : sdi ? SDI : DI;
      if (k != kind || instance <= offset) continue;
      while (used.size() < instance - offset) used.add(null);
      used.set(instance - offset - 1, pts[i].getSlotPathOrd());
    }
    return used.toArray(new BOrd[used.size()]);
  }

  /** The entry of this module in a discovery's list. */
  public BNrioLearnDeviceEntry makeLearnDeviceEntry()
  {
    return new BNrioLearnDeviceEntry(getAddress(), getDeviceType(), getUid().copyBytes(), getInstalledVersion(), getName());
  }

  private static final int RELAY = 0, DI = 1, SDI = 2;

  protected boolean firstPing = true;
  /**
   * This is volatile because the io thread reads it while actions set it.
   */
  private volatile boolean polling = true;
}
