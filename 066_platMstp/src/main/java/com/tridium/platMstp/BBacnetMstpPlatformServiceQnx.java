/*
 * Runs MS/TP trunks on QNX through the platmstp native library and an external mstp daemon.
 * serviceStarted starts /proc/boot/mstp with a trunk count taken from the license, unless
 * /dev/mstp1 already exists. serviceStopped kills the daemon only if this instance started it.
 * startDriver opens a native driver by device and port name and starts one receive thread per
 * handle; the other calls pass the handle to natives after checking that the library is loaded.
 * Unlike the Npsdk service, no serial lock files are used, and the natives are first loaded by a
 * driver call rather than at service start.
 */
package com.tridium.platMstp;

import com.tridium.platform.BOperatingSystemEnum;

import java.io.File;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetMstpPlatformServiceQnx is the QNX version of the BACnet MSTP
 * platform service.  It starts the mstp daemon if it is not already
 * running and handles the details of opening/closing/reading from/writing
 * to the mstp serial driver.
 *
 */
public class BBacnetMstpPlatformServiceQnx
  extends BBacnetMstpPlatformService
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformServiceQnx.class);

  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Platform
//////////////////////////////////////////////////////////////////////////

  public boolean isValidPlatform()
  {
    // Valid only when the running OS is QNX.
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx);
  }

//////////////////////////////////////////////////////////////////////////
// Load Native libraries
//////////////////////////////////////////////////////////////////////////

  static private boolean nativesLoaded = false;

  /**
   * Works like the Npsdk loader but keeps its own static flag. After a failure the flag stays
   * false, so the next call tries to load again.
   */
  protected synchronized boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;

    try
    {
      System.loadLibrary("platmstp");
      nativesLoaded = true;
    }
    catch (Throwable e)
    {
      log.error("Unable load platmstp native", e);
    }

    return nativesLoaded;
  }

//////////////////////////////////////////////////////////////////////////
// Component Lifecycle (Part of the Service Lifecycle )
//////////////////////////////////////////////////////////////////////////

  public void serviceStarted()
    throws Exception
  {
    // If /dev/mstp1 exists, the daemon is taken to be running; no process is started and mstpd is
    // not assigned.
    File f = new File("/dev/mstp1");
    if (f.exists())
    {
      BBacnetMstpPlatformService.log.message("MSTP daemon already running");
    }
    else
    {
      // ok then, try to start it
      try
      {
        // The license value port.limit sets the trunk count. A missing value or none keeps 6, and
        // a number is used but capped at 6, so 8 gives -n 6 and 2 gives -n 2. A non-numeric value
        // throws NumberFormatException out of serviceStarted. License exceptions are swallowed, so
        // without the feature no daemon starts but the base start still runs.
        String p = Sys.getLicenseManager().checkFeature("tridium", "mstp").get("port.limit");
        int tCount = 6;
        if (p != null && !TextUtil.toLowerCase(p).equals("none"))
          tCount = Integer.parseInt(p);
        if (tCount > 6)
          tCount = 6;

        mstpd = Runtime.getRuntime().exec("/proc/boot/mstp -n " + tCount);
      }
      catch (FeatureNotLicensedException x) {}
      catch (LicenseDatabaseException x) {}
    }
    super.serviceStarted();
  }

  public void serviceStopped()
    throws Exception
  {
    // Only a daemon launched by this instance is destroyed; one found already running is left
    // alone.
    if (mstpd != null)
    {
      mstpd.destroy();
      mstpd = null;
    }
    super.serviceStopped();
  }

//////////////////////////////////////////////////////////////////////////
// public methods
//////////////////////////////////////////////////////////////////////////

  public int startDriver(String deviceName, String portName, int baudRate, int address,
    int maxMaster, int maxInfoFrames, MstpListener linkListener)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    // No lock file is taken here. deviceName goes to the native open together with the port name,
    // and a return of -1 means failure.
    int handle = openDriver0(deviceName, portName, baudRate, address, maxMaster, maxInfoFrames);
    if (handle == -1)
      throw new RuntimeException("Cannot open " + deviceName);

    MstpTrunkListener listener = new MstpTrunkListener(handle, linkListener);
    Thread t = new Thread(listener, "mstp" + handle);
    t.start();
    listener.myThread = t;
    trunkListeners.put(handle, listener);
    return handle;
  }

  public void stopDriver(int handle)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    MstpTrunkListener listener = (MstpTrunkListener)trunkListeners.get(handle);
    if (listener == null)
      throw new RuntimeException("Invalid handle " + handle);

    // As in the Npsdk service, done is set before the interrupt and the close, so the listener
    // loop ends without printing the resulting exception.
    listener.done = true;
    listener.myThread.interrupt();
    closeDriver0(handle);
  }

  public void sendFrame(int handle, byte destAddress, byte[] data, boolean expectingReply)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    // Frames here may carry up to 1497 data bytes.
    if (data.length > MaxData)
      throw new IllegalArgumentException("Invalid frame length " + data.length);

    sendFrame0(handle, destAddress, data, expectingReply);
  }

  public void setBaudRate(int handle, int baudRate)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    setBaudRate0(handle, baudRate);
  }

  public void setMaxMaster(int handle, int maxMaster)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    setMaxMaster0(handle, maxMaster);
  }

  public void setMaxInfoFrames(int handle, int maxInfoFrames)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    setMaxInfoFrames0(handle, maxInfoFrames);
  }

  public void setAddress(int handle, int address)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    setAddress0(handle, address);
  }

  public int getAddress(int handle)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    return getAddress0(handle);
  }

  private static final int MaxData = 1497;

//////////////////////////////////////////////////////////////////////////
// native methods
//////////////////////////////////////////////////////////////////////////

  private final native int openDriver0(String deviceName, String port_name, int baudRate,
    int address, int maxMaster, int maxInfoFrames);
  private final native void closeDriver0(int handle);
  private final native void rcvFrame0(int handle, MstpFrame mstpFrame);
  private final native void sendFrame0(int handle, byte destAddress, byte[] data,
    boolean expectingReply);
  private final native void setBaudRate0(int handle, int rate);
  private final native void setMaxMaster0(int handle, int maxMaster);
  private final native void setMaxInfoFrames0(int handle, int maxInfoFrames);
  private final native void setAddress0(int handle, int address);
  private final native int getAddress0(int handle);

//////////////////////////////////////////////////////////////////////////
// Private Inner/Nested classes
//////////////////////////////////////////////////////////////////////////

  /**
   * MstpTrunkListener is the thread that listens to a particular
   * serial trunk for events.
   *
   */
  class MstpTrunkListener
    implements Runnable
  {

    MstpListener linkListener; // notified of received frames


    public MstpTrunkListener(int handle, MstpListener linkListener)
    {
      done = false;
      this.handle = handle;
      this.linkListener = linkListener;
    }

    /**
     * Same loop as the Npsdk listener but without trace logging. One MstpFrame is refilled on each
     * pass and handed to the listener on this thread.
     */
    public void run()
    {
      MstpFrame mstpFrame = new MstpFrame();
      while (!done)
      {
        try
        {
          rcvFrame0(handle, mstpFrame);
          if (linkListener != null)
            linkListener.receiveFrame(mstpFrame.getSrcAddr(), mstpFrame.getData(), mstpFrame.getDataExpectingReply());
        }
        catch(Exception e)
        {
          if (!done)
            e.printStackTrace();
        }
      }
    }

    boolean done;
    int handle;
    Thread myThread;
  }


//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  private IntHashMap trunkListeners; // maps handle to MstpTrunkListener instance
  private Process mstpd;                // reference to process if we have to start mstpd

  /**
   * Only the listener map is created here; mstpd keeps its default null until serviceStarted
   * starts a daemon.
   */
  private final void initFields()
  {
    trunkListeners = new IntHashMap();
  }

  public BBacnetMstpPlatformServiceQnx() { initFields(); }
}
