/*
 * Runs MS/TP trunks through a native library that must exist in the home bin directory.
 * serviceStarted loads the library and calls init0, and serviceStopped calls cleanup0. Between
 * them, startDriver writes an owner lock file for the serial port, opens the native driver,
 * records the port name for the handle and starts one receive thread per handle; stopDriver undoes
 * these steps in reverse. Each public driver call first checks that the natives are loaded, using
 * a static flag shared by all instances. Lock file names come from the port index that the serial
 * platform service reports for the OS port name.
 */
package com.tridium.platMstp;

import com.tridium.platSerial.BSerialPort;
import com.tridium.platSerial.BSerialPortPlatformService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.TextUtil;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetMstpPlatformServiceNpsdk is the BACnet MSTP platform service
 * backed by the mstp-npsdk native library.  It initializes the native
 * mstp layer, locks the serial port and handles the details of
 * opening/closing/reading from/writing to the mstp serial driver.
 *
 */
public class BBacnetMstpPlatformServiceNpsdk
  extends BBacnetMstpPlatformService
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformServiceNpsdk.class);

  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Platform
//////////////////////////////////////////////////////////////////////////

  public boolean isValidPlatform()
  {
    // No OS check is made; only the presence of the library file decides whether this platform is
    // valid.
    if (new File(Sys.getBajaHome() + File.separator + "bin" + File.separator + "libmstp-npsdk.so").exists())
    {
      log.trace("BacnetMstpPlatformNpsdk platform is valid");
      return true;
    }
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Load Native libraries
//////////////////////////////////////////////////////////////////////////

  static private boolean nativesLoaded = false;

  /**
   * The method synchronizes on the instance, but the flag is static. After one success, later
   * calls return at once; after a failure, each call tries System.loadLibrary again.
   */
  protected synchronized boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;

    try
    {
      System.loadLibrary("mstp-npsdk");
      nativesLoaded = true;
      log.trace("mstp-npsdk loaded");
    }
    catch (Throwable e)
    {
      // Catching Throwable keeps an UnsatisfiedLinkError from propagating and leaves the flag
      // false. Callers turn a false result into a RuntimeException.
      log.error("Unable load mstp-npsdk native", e);
    }

    return nativesLoaded;
  }

//////////////////////////////////////////////////////////////////////////
// Component Lifecycle (Part of the Service Lifecycle )
//////////////////////////////////////////////////////////////////////////

  public void serviceStarted()
    throws Exception
  {
    // Native initialization must succeed before the base start runs; a false result aborts the
    // start.
    if (!initMstpd())
      throw new RuntimeException("cannot run mstp daemon processes");

    log.trace("mstp initialization complete");

    super.serviceStarted();
  }

  public void serviceStopped()
    throws Exception
  {
    cleanup0();
    log.trace("cleanupMstp done");

    super.serviceStopped();
  }

  /**
   * Returns false if either loading the library or the native init fails, and init0 is not called
   * when loading fails.
   */
  public boolean initMstpd()
  {
    if (!loadLibraries())
      return false;

    return init0();
  }

//////////////////////////////////////////////////////////////////////////
// public methods
//////////////////////////////////////////////////////////////////////////

  public int startDriver(String deviceName, String portName, int baudRate, int address,
    int maxMaster, int maxInfoFrames, MstpListener linkListener)
  {
    log.trace("Starting mstp driver: " + portName + " at " + baudRate +
      " baud" + ", tsAddr=" + address +
      " maxMaster=" + maxMaster + " maxInfoFrames=" + maxInfoFrames);

    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    try
    {
      // The lock is taken before openDriver0. If an owner file already exists, even one written
      // for mstp by an earlier startDriver on the same port, the PortDeniedException becomes a
      // RuntimeException and the driver is not opened.
      lockSerial(portName);
    }
    catch (PortDeniedException e)
    {
      log.error("Could not open mstp on serial port " + portName + ", failed to obtain lock");
      throw new RuntimeException("Cannot open mstp");
    }
    // The native open returns -1 on failure. In that case the lock just taken is released, so the
    // port is not left marked as owned by mstp.
    int handle = openDriver0(portName, baudRate, address, maxMaster, maxInfoFrames);
    if (handle == -1)
    {
      // unlock the serial device for mstp
      log.error("Could not open mstp on serial port: " + portName);
      try
      {
        unlockSerial(portName);
      }
      catch (PortDeniedException e)
      {
        log.warning("Failed to unlock mstp serial device " + portName, e);
      }
      throw new RuntimeException("Cannot open mstp");
    }

    // Storing the port name lets stopDriver unlock the right port from the handle alone.
    handleToName.put(handle, portName);

    // Starts one receive thread per handle, named mstp plus the handle (for example mstp3). The
    // listener is stored by handle so stopDriver can reach its flag and thread.
    MstpTrunkListener listener = new MstpTrunkListener(handle, linkListener);
    Thread t = new Thread(listener, "mstp" + handle);
    t.start();
    listener.myThread = t;
    trunkListeners.put(handle, listener);
    return handle;
  }

  public void stopDriver(int handle)
  {
    log.trace("stopping mstp driver");
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    MstpTrunkListener listener = (MstpTrunkListener)trunkListeners.get(handle);
    if (listener == null)
      throw new RuntimeException("Invalid handle " + handle);

    // done is set before the interrupt and the close. Any exception that rcvFrame0 then throws
    // ends the loop quietly instead of printing a stack trace.
    listener.done = true;
    listener.myThread.interrupt();
    closeDriver0(handle);

    // unlock the serial device for mstp
    String portName = (String)handleToName.remove(handle);
    try
    {
      unlockSerial(portName);
    }
    catch (PortDeniedException e)
    {
      log.error("Failed to unlock mstp serial device " + portName, e);
    }
    log.trace("mstp driver stopped");
  }

  /**
   * Ownership is recorded in a file whose content is the owner string, station:mstp here. A
   * missing file means the port has no owner.
   */
  private final synchronized void lockSerial(String osPortName)
    throws PortDeniedException
  {
    log.trace("Attempting to lock " + osPortName + " for owner " + MSTP_OWNER);

    String lockName = getLockFileName(osPortName);
    // A null lock name is only logged, and locking is skipped.
    if (lockName == null)
    {
      log.trace("Can not lock " + osPortName + ", can not map lock file");
      return;
    }

    String owner = getLockFileOwner(lockName);
    // Any owner other than none is refused, including this service's own station:mstp text.
    if (!"none".equalsIgnoreCase(owner))
      throw new PortDeniedException("Unabled to create lock for osPortName for owner " + MSTP_OWNER +
        ", already owned by " + owner);

    try
    {
      // The file is created or overwritten with station:mstp, and any write error is rethrown as
      // PortDeniedException.
      FileOutputStream lockFileOutputStream = new FileOutputStream(lockName);
      lockFileOutputStream.write((STATION_PREFIX + MSTP_OWNER).getBytes());
      lockFileOutputStream.close();
    }
    catch (Exception x)
    {
      throw new PortDeniedException("Unable to create lock for " + osPortName + " for owner " + MSTP_OWNER + " : " + x.getMessage());
    }
    log.trace(osPortName + " locked for owner " + MSTP_OWNER);
  }

  private final synchronized void unlockSerial(String osPortName)
    throws PortDeniedException
  {
    log.trace("Attempting to unlock " + osPortName + " as owner " + MSTP_OWNER);

    String lockName = getLockFileName(osPortName);
    if (lockName == null)
    {
      log.trace("Can not unlock " + osPortName + ", can not map lock file");
      return;
    }

    String owner = getLockFileOwner(lockName);
    // A missing file reads as none, which does not match station:mstp, so unlocking a port that
    // has no lock file throws PortDeniedException.
    if (owner != null && !owner.equalsIgnoreCase(STATION_PREFIX + MSTP_OWNER))
      throw new PortDeniedException("Unable to unlock " + osPortName + ", " + MSTP_OWNER + " does not have the port lock");

    File lockFile = new File(lockName);
    // A delete is attempted only when the file exists. If the delete fails, the lock stays in
    // place and the method throws.
    if (lockFile.exists() && !lockFile.delete())
      throw new PortDeniedException("Unable to unlock " + osPortName + ", failed to delete " + lockName);

    log.trace(getName() + " unlocked");
  }

  /**
   * Reads the whole file one byte at a time, turning each byte into one char, and returns that
   * text. A missing file or an IOException yields none.
   */
  private final String getLockFileOwner(String lockName)
  {
    File lockFile = new File(lockName);
    if (!lockFile.exists())
      return "none";

    try
    {
      FileInputStream lockInputStream = new FileInputStream(lockFile);
      StringBuffer sb = new StringBuffer();
      int i = lockInputStream.read();
      while (i != -1)
      {
        sb.append((char)i);
        i = lockInputStream.read();
      }
      lockInputStream.close();

      return sb.toString();
    }
    catch (IOException x)
    {
      log.trace("Problem reading lock file " + lockName + " for " + MSTP_OWNER + " defaulting to no ownership", x);
      return "none";
    }
  }

  /**
   * Maps an OS port name to a file in the temp directory named by the serial port index. For
   * example, index 2 with java.io.tmpdir set to /tmp gives /tmp/niagara-ser2.owner. Returns null
   * if the serial service or a matching port is not found, and if several ports match, the index
   * of the last one is used.
   */
  private final String getLockFileName(String osPortName)
  {
    BSerialPortPlatformService ss = getSerialService();
    int portIndex = -1;
    if (ss == null)
    {
      log.trace("Coult not obtain serial platform service reference, can not mimic locking behavior in mstp");
      return null;
    }
    String[] portNames = serialPortPlatformService.getPortNames();
    for(int i = 0; i < portNames.length; ++i)
    {
      BSerialPort p = (BSerialPort)serialPortPlatformService.get(portNames[i]);
      if (p.getOsPortName().equalsIgnoreCase(osPortName))
        portIndex = p.getPortIndex();
    }
    if (portIndex == -1)
    {
      log.trace("Coult not obtain serial port index from serial platform service reference, can not mimic locking behavior in mstp");
      return null;
    }
    return System.getProperty("java.io.tmpdir", "/tmp") + File.separatorChar + "niagara-ser" +
        portIndex + ".owner";
  }

  public void sendFrame(int handle, byte destAddress, byte[] data, boolean expectingReply)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    // Frames longer than 501 data bytes are rejected before they reach native code.
    if (data.length > MaxData)
      throw new IllegalArgumentException("Invalid frame length " + data.length);

    sendFrame0(handle, destAddress, data, expectingReply);
  }

  public void setBaudRate(int handle, int baudRate)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    log.trace("setting baud rate to " + baudRate);
    setBaudRate0(handle, baudRate);
  }

  public void setMaxMaster(int handle, int maxMaster)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    log.trace("setting max master to " + maxMaster);
    setMaxMaster0(handle, maxMaster);
  }

  public void setMaxInfoFrames(int handle, int maxInfoFrames)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    log.trace("setting max info frames to " + maxInfoFrames);
    setMaxInfoFrames0(handle, maxInfoFrames);
  }

  public void setAddress(int handle, int address)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    log.trace("setting this station address to " + address);
    setAddress0(handle, address);
  }

  public int getAddress(int handle)
  {
    if (!loadLibraries())
      throw new RuntimeException("Cannot load mstp natives");

    int address = getAddress0(handle);
    log.trace("getAddress0 returned " + address);
    return address;
  }

  /**
   * Largest data length that sendFrame accepts with this native library.
   */
  private static final int MaxData = 501;

//////////////////////////////////////////////////////////////////////////
// native methods
//////////////////////////////////////////////////////////////////////////

  private final native boolean init0();
  private final native void cleanup0();
  private final native int openDriver0(String port_name, int baudRate, int address,
    int maxMaster, int maxInfoFrames);
  private final native void closeDriver0(int handle);
  /**
   * Fills in the MstpFrame passed by the caller; only the trunk listener thread calls it.
   */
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
     * The loop runs until done is set. The same MstpFrame is refilled on every pass, and the
     * listener is called on this thread before the next read.
     */
    public void run()
    {
      MstpFrame mstpFrame = new MstpFrame();
      log.trace("mstp trunk listener starting");
      while (!done)
      {
        try
        {
          rcvFrame0(handle, mstpFrame);
          // The hex string is built for every frame, even when tracing is off, because the
          // argument is built before log.trace is called.
          log.trace("Frame received:\n" + TextUtil.bytesToHexString(mstpFrame.getData()));
          if (linkListener != null)
            linkListener.receiveFrame(mstpFrame.getSrcAddr(), mstpFrame.getData(),
              mstpFrame.getDataExpectingReply());
        }
        catch(Exception e)
        {
          // Exceptions raised after stopDriver sets done are silent. Any other exception is
          // printed, and the loop reads again at once.
          if (!done)
            e.printStackTrace();
        }
      }
      log.trace("mstp trunk listener done");
    }

    /**
     * Set by stopDriver from another thread to end the receive loop.
     */
    boolean done;
    int handle;
    Thread myThread;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  private static final String MSTP_OWNER = "mstp";
  /**
   * Prefix written before the owner name in lock files, giving the text station:mstp.
   */
  private static String STATION_PREFIX = "station:";
  private static com.tridium.platSerial.BSerialPortPlatformService serialPortPlatformService = null;
  /**
   * Looks up the serial platform service on first use and caches it in a static field. A lookup
   * failure is swallowed and null is returned, and the next call tries again.
   */
  private static com.tridium.platSerial.BSerialPortPlatformService getSerialService()
  {
    if (serialPortPlatformService == null)
      try
      {
        serialPortPlatformService = (com.tridium.platSerial.BSerialPortPlatformService)Sys.getService(com.tridium.platSerial.BSerialPortPlatformService.TYPE);
      }
      catch (Exception x) {}
    return serialPortPlatformService;
  }

  private IntHashMap trunkListeners; // maps handle to MstpTrunkListener instance
  int numTrunks = 6;
  /**
   * Maps each open handle to the OS port name given to startDriver, which stopDriver uses to
   * unlock the port.
   */
  private IntHashMap handleToName;

  /**
   * Called from the constructor, so each instance gets its own maps.
   */
  private final void initFields()
  {
    trunkListeners = new IntHashMap();
    numTrunks = 6;
    handleToName = new IntHashMap();
  }

  public BBacnetMstpPlatformServiceNpsdk() { initFields(); }
}
