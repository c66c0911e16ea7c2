/*
 * Windows implementation of the MS/TP platform service, which sends each driver operation to a
 * native library identified by an integer handle. startDriver opens a port natively and starts one
 * receive thread per handle. That thread loops on rcvFrame0 and passes each frame to the caller's
 * MstpListener. stopDriver ends that thread and closes the native port. Every public driver call
 * first runs loadLibraries, which loads the natives at most once per JVM through a static flag.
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
 * BBacnetMstpPlatformServiceWinOem.
 */
public class BBacnetMstpPlatformServiceWinOem
    extends BBacnetMstpPlatformService
{

  public Type getType() { return TYPE; }

  public boolean isValidPlatform() 
  {
    // The platform counts as valid only on Windows, and only when platMstp.dll is present in the
    // bin folder under the Baja home directory.
    if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows)) {
      File mstpdll = new File(Sys.getBajaHome() + File.separator + "bin" + File.separator + "platMstp.dll");
      log.trace("platMstp.dll exists =" + mstpdll.exists());
      if (mstpdll.exists()) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * This method is synchronized so that concurrent callers do not load the library twice. Because
   * nativesLoaded is static, every instance shares the result. After a failed load the flag stays
   * false, so a later call tries the load again.
   */
  protected synchronized boolean loadLibraries() 
  {
    if (nativesLoaded) {
      return nativesLoaded;
    }

      try { 
        System.loadLibrary("platmstp"); 
        nativesLoaded = true;
      }
      catch (Throwable t) { 
        log.error("Unable load platmstp native", t);
      }
    return nativesLoaded;
  }
  
  public void serviceStarted()
    throws Exception
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    int portLimit = 4;
    int defaultPortLimit=4;
    try {
      String mstpPortLimit = Sys.getLicenseManager().checkFeature("tridium", "mstp").get("port.limit");
      if (mstpPortLimit != null) {  
        String lower = TextUtil.toLowerCase(mstpPortLimit);
        if (!lower.equals("none")) {
          portLimit = Integer.parseInt(mstpPortLimit);
        }
      }
      if (portLimit > defaultPortLimit) portLimit = defaultPortLimit;
    }
    catch(FeatureNotLicensedException fnle) {
      portLimit = defaultPortLimit;
    }
    catch(LicenseDatabaseException le) {
      portLimit = defaultPortLimit;
    }
     
    // Native initialization must run after the library has loaded, which is why loadLibraries is
    // checked first, and before the base service starts.
    init0();
    super.serviceStarted();
  }

  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
  }

  public int startDriver(String qualifiedName, String portName, 
                              int baudRate, int maxMaster, 
                              int maxInfoFrames, int address, MstpListener trunkListener)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    log.trace("Open driver: <" + portName + '>');
    int handle = openDriver0(portName, baudRate, maxMaster, 
                    maxInfoFrames, address);
    // A handle of -1 from the native open means the port could not be opened, so the thread is
    // never created.
    if (handle == -1) {
      throw new RuntimeException("Cannot open " + qualifiedName);
    }
    MstpTrunkListener listener = new MstpTrunkListener(handle, trunkListener);
    Thread myThread = new Thread(listener, "mstp" + handle);
    myThread.start();
    // The thread has already started when this is assigned, but stopDriver reads myThread only
    // after it finds the listener in the map, and the listener is added to the map on the next
    // line.
    listener.myThread = myThread;
    trunkListeners.put(handle, listener);
    return handle;
  }

  public void stopDriver(int handle)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    // Any handle that startDriver did not register returns null here and is rejected.
    MstpTrunkListener link = (MstpTrunkListener)trunkListeners.get(handle);
    if (link == null) {
      throw new RuntimeException("Invalid handle " + handle);
    }
    // The done flag is set before the interrupt and the native close. The run loop then exits, and
    // any exception from a receive that is blocked while the port closes is not printed.
    link.done = true;
    link.myThread.interrupt();
    closeDriver0(handle);
  }

  public void sendFrame(int handle, byte destAddr, byte[] data, boolean expectingReply)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    // A payload of up to 501 bytes passes this check, while a 502-byte payload throws before any
    // native call is made.
    if (data.length > 501) {
      throw new IllegalArgumentException("Invalid frame length " + data.length);
    }
    sendFrame0(handle, destAddr, data, expectingReply);
  }
  
  public void setBaudRate(int handle, int baudRate)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    setBaudRate0(handle, baudRate);
  }
  
  public void setMaxMaster(int handle, int maxMaster)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    setMaxMaster0(handle, maxMaster);
  }
  
  public void setMaxInfoFrames(int handle, int maxInfoFrames)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    setMaxInfoFrames0(handle, maxInfoFrames);
  }
  
  public void setAddress(int handle, int address)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    setAddress0(handle, address);
  }

  public int getAddress(int handle)
  {
    if (!loadLibraries()) {
      throw new RuntimeException("Cannot load mstp natives");
    }
    return getAddress0(handle);
  }

  private native final int init0();
  private synchronized native final int openDriver0(String portName,
                                                    int baudRate,
                                                    int maxMaster,
                                                    int maxInfoFrames,
                                                    int address);
  private native final void closeDriver0(int handle);
  private native final void rcvFrame0(int handle, MstpFrame f);
  private native final void sendFrame0(int handle, byte destAddr, byte[] data, boolean expectingReply);
  private native final void setBaudRate0(int handle, int baudRate);
  private native final void setMaxMaster0(int handle, int maxMaster);
  private native final void setMaxInfoFrames0(int handle, int maxInfoFrames);
  private native final void setAddress0(int handle, int address);
  private native final int getAddress0(int handle);

  private final void initTrunkListeners()
  {
    trunkListeners = new IntHashMap();
  }

  /**
   * Runs on its own thread and receives frames for one handle until done is set.
   */
  class MstpTrunkListener implements Runnable 
  {
    private final void initDone()
    {
      done = false;
    }

    public MstpTrunkListener(int handle, MstpListener linkListener)
    {
      initDone();
      this.handle = handle;
      this.linkListener = linkListener;
    }
    
    public void run() {
      log.trace("Starting receive thread for handle " + handle);
      // A single frame object is reused for every receive, and rcvFrame0 overwrites its fields
      // each time. A listener that keeps the data array past receiveFrame may therefore see it
      // replaced.
      MstpFrame f = new MstpFrame();
      while (!done) {
        try {
          rcvFrame0(handle, f);
          if (linkListener != null) {
            linkListener.receiveFrame(f.getSrcAddr(), f.getData(), f.getDataExpectingReply());
          }
        }
        catch(Exception e) {
          // Errors are printed only while the listener is still active. After stopDriver they are
          // expected and are ignored.
          if (!done) {
            e.printStackTrace();
          }
        }
      }
      log.trace("Exiting receive thread for handle " + handle);
    }

    int handle;
    MstpListener linkListener;
    Thread myThread;
    boolean done;
}

  private static boolean nativesLoaded;

  /**
   * Maps each handle returned by startDriver to its MstpTrunkListener.
   */
  private IntHashMap trunkListeners;
  

  public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformServiceWinOem.class);

  /** Constructor */
  public BBacnetMstpPlatformServiceWinOem()
  {
    initTrunkListeners();
  }
}
