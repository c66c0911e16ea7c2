package com.tridium.nrio;

import java.util.Arrays;
import java.util.Vector;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.comm.Comm;
import com.tridium.nrio.comm.NrioCommReceiver;
import com.tridium.nrio.components.BOutputFailsafeConfig;
import com.tridium.nrio.job.BNrioLearnDevicesJob;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.ReadBuildInfoMessage;
import com.tridium.nrio.messages.ResetMessage;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.naming.BOrd;
import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioNetwork is the network of the IO modules on a serial port (its
 * serialPortConfig). Its io thread polls the io status of each module whose
 * polling is enabled and writes the outputs that changed, every ioPollTime
 * or at once when an output is set. Discovery gives modules without a
 * logical address one, from the addresses no module of the network has.
 */
public class BNrioNetwork
  extends BBasicNetwork
  implements BISerialHelperParent, NrioMessageConst
{
  public static final Property serialPortConfig = newProperty(0, new BSerialHelper(), null);
  public BSerialHelper getSerialPortConfig() { return (BSerialHelper)get(serialPortConfig); }
  public void setSerialPortConfig(BSerialHelper v) { set(serialPortConfig, v, null); }

  public static final Property outputFailsafeConfig = newProperty(0, new BOutputFailsafeConfig(), null);
  public BOutputFailsafeConfig getOutputFailsafeConfig() { return (BOutputFailsafeConfig)get(outputFailsafeConfig); }
  public void setOutputFailsafeConfig(BOutputFailsafeConfig v) { set(outputFailsafeConfig, v, null); }

  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies, v, null); }

  /** Milliseconds a module has to answer a message (tried twice). */
  public static final Property responseTimeout = newProperty(0, 300, null);
  public int getResponseTimeout() { return getInt(responseTimeout); }
  public void setResponseTimeout(int v) { setInt(responseTimeout, v, null); }

  /** Milliseconds between two polls of the modules. */
  public static final Property ioPollTime = newProperty(0, 200, null);
  public int getIoPollTime() { return getInt(ioPollTime); }
  public void setIoPollTime(int v) { setInt(ioPollTime, v, null); }

  /** Discover the modules: returns the ord of the discovery job. */
  public static final Action submitDeviceDiscoveryJob = newAction(0, null);
  public BOrd submitDeviceDiscoveryJob() { return (BOrd)invoke(submitDeviceDiscoveryJob, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioNetwork.class);

  public Type getDeviceType() { return BNrioDevice.TYPE; }
  public Type getDeviceFolderType() { return BNrioDeviceFolder.TYPE; }

  protected Comm makeComm()
  {
    // The response timeout is read only when the comm is made, so later changes wait for a new
    // comm.
    Comm comm = new Comm(new NrioCommReceiver(), getSerialPortConfig(), getName());
    comm.setResponseTimeout(getResponseTimeout());
    return comm;
  }

  public BOrd doSubmitDeviceDiscoveryJob()
  {
    return new BNrioLearnDevicesJob(this).submit(null);
  }

////////////////////////////////////////////////////////////////
// Messages
////////////////////////////////////////////////////////////////

  /**
   * Send the message and return the module's answer; a message that is not
   * answered gives an answer of the status STATUS_NO_RESPONSE.
   */
  public NrioMessage sendNrioMessage(NrioMessage msg)
  {
    try
    {
      // With no comm, nothing is sent and a no-response answer is returned. A thrown exception is
      // only traced and ends the same way.
      NrioMessage rsp = getComm() == null ? null : (NrioMessage)sendRequest(msg);
      if (rsp != null) return rsp;
    }
    catch (Exception e)
    {
      getLog().trace(getName() + ": " + msg + ": " + e);
    }
    return msg.noResponse();
  }

  /** No firmware is downloaded by this network. */
  public boolean isDownLoadInProcess() { return false; }

  /** The data a module without a logical address answers the query with (none when none answers). */
  public Vector discover()
  {
    Vector found = new Vector();
    // One answer per call, so at most one unaddressed module is found each time.
    NrioMessage rsp = sendNrioMessage(new NrioMessage(UNCONFIGURED_ADDRESS, MSG_UNCONFIGURED_MODULE, new byte[7]));
    if (rsp.getStatus() == 0) found.add(rsp.getByteArray());
    return found;
  }

  /** The firmware version the module at the address reports ("" when it does not answer). */
  public String readBuildInfo(int address)
  {
    NrioMessage rsp = sendNrioMessage(new ReadBuildInfoMessage(address));
    if (rsp.getStatus() != 0) return "";
    // The version is decoded as ASCII and trimmed of surrounding blanks.
    return new String(rsp.getData(), java.nio.charset.StandardCharsets.US_ASCII).trim();
  }

  /** The module at the address forgets its logical address. */
  public void sendReset(int address)
  {
    sendNrioMessage(new ResetMessage(address));
  }

////////////////////////////////////////////////////////////////
// Logical addresses
////////////////////////////////////////////////////////////////

  /** The device of the module of the uid, or null. */
  public BNrioDevice getDevice(byte[] uid)
  {
    BDevice[] d = getDevices();
    for (int i = 0; i < d.length; ++i)
      if (d[i] instanceof BNrioDevice && Arrays.equals(((BNrioDevice)d[i]).getUid().copyBytes(), uid))
        return (BNrioDevice)d[i];
    return null;
  }

  /** Only the addresses of the network's modules are in use. */
  public synchronized void initLogicalAddressMap()
  {
    // The map is rebuilt only from the devices' addresses, so addresses handed out but not yet set
    // on a device become free again.
    Arrays.fill(usedAddresses, false);
    BDevice[] d = getDevices();
    for (int i = 0; i < d.length; ++i)
      if (d[i] instanceof BNrioDevice) markUsed(((BNrioDevice)d[i]).getAddress());
  }

  /** Take the lowest free address for the module, or -1 when none is left. */
  public synchronized int getFreeAddressV2(int moduleType, byte[] uid)
  {
    // Addresses run from 1 to 31. 0 is never handed out, because 0 and below mean no address.
    for (int a = 1; a < usedAddresses.length; ++a)
      if (!usedAddresses[a]) { usedAddresses[a] = true; return a; }
    return -1;
  }

  public synchronized void clearAddressUsedV2(int address)
  {
    // Out-of-range addresses are ignored here and in markUsed.
    if (address > 0 && address < usedAddresses.length) usedAddresses[address] = false;
  }

  private void markUsed(int address)
  {
    if (address > 0 && address < usedAddresses.length) usedAddresses[address] = true;
  }

////////////////////////////////////////////////////////////////
// Io thread
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    initLogicalAddressMap();
    // The loop runs only while ioThread is this thread. Stopping sets the field to null, and a
    // restart replaces it, so the old thread exits either way.
    ioThread = new Thread("Nrio:" + getName()) { public void run() { ioLoop(this); } };
    ioThread.setDaemon(true);
    ioThread.start();
  }

  public void stopped()
    throws Exception
  {
    Thread t = ioThread;
    ioThread = null;
    // Wakes the loop from its wait so it sees the cleared field at once. The join then waits up to
    // 5 s for a poll in progress.
    interruptWriteThread();
    if (t != null) t.join(5000);
    super.stopped();
  }

  /** An output was set: write it without waiting for the next poll. */
  public void interruptWriteThread()
  {
    // The flag is set under the lock, so a wake-up that comes during a poll is not lost: the loop
    // checks the flag before waiting.
    synchronized (ioLock) { outputsSet = true; ioLock.notifyAll(); }
  }

  void ioLoop(Thread me)
  {
    while (ioThread == me)
    {
      // A disabled or faulted network polls nothing but still waits, so the loop does not spin.
      if (!isDisabled() && !isFault())
      {
        BDevice[] d = getDevices();
        for (int i = 0; i < d.length && ioThread == me; ++i)
        {
          if (!(d[i] instanceof BNrioDevice)) continue;
          BNrioDevice dev = (BNrioDevice)d[i];
          // Down modules are skipped, so only a ping can bring them back.
          if (dev.isDisabled() || dev.isDown() || !dev.isPollingEnabled() || dev.getAddress() <= 0) continue;
          try
          {
            // Outputs are written only after a successful poll.
            if (dev.pollIoStatus()) dev.doWriteDoValues();
          }
          catch (Exception e)
          {
            getLog().error(dev.getName() + ": io poll", e);
          }
        }
      }
      synchronized (ioLock)
      {
        // The wait is at least 10 ms, because an ioPollTime of 0 would make wait block until
        // notified. An interrupt ends the thread.
        try { if (!outputsSet) ioLock.wait(Math.max(10, getIoPollTime())); }
        catch (InterruptedException e) { return; }
        // The flag is cleared after waking, so an output set during the next poll wakes the loop
        // again.
        outputsSet = false;
      }
    }
  }

  /**
   * 32 entries; index 0 is never used.
   */
  private final boolean[] usedAddresses = new boolean[32];
  private final Object ioLock = new Object();
  private volatile Thread ioThread;
  /**
   * Read and written only under ioLock.
   */
  private boolean outputsSet;
}
