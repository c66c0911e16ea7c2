/*
 * Implements the NRIO driver calls on QNX by passing each one to a JNI method in the platnrio
 * library, which open loads on first use. Starting the service launches /proc/boot/actrld unless
 * /dev/actrl1 already exists, and stopping it destroys only a process this service launched. Test
 * actions drive the calls by hand: openTest stores testHandle, and discoverTest records a module
 * UID and type. setLogicalAddressTest and pingTest build frames from that UID, so openTest and
 * discoverTest must run first.
 */
package com.tridium.platNrio;

import com.tridium.platform.BOperatingSystemEnum;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BNrioPlatformServiceQnx
  */
  public class BNrioPlatformServiceQnx extends BNrioPlatformService
{

  /*-
  class BNrioPlatformServiceQnx
  {
    properties
    {
    }

    @method void openTest()
    @method void configTest()
    @method void discoverTest()
    @method void setLogicalAddressTest(BInteger logicalAddress)
    @method void pingTest()
    @method void enablePollingTest(BInteger pollId)
    @method void disablePollingTest(BInteger pollId)
    @method void waitForStatusChangeTest()

  }
  -*/

  public void openTest()
  {
    // Each test method hands its action to invoke, which dispatches to the matching do method
    // below, such as doOpenTest, passing the BInteger argument through when there is one.
    invoke(openTest, null, null);
  }
  public void configTest()
  {
    invoke(configTest, null, null);
  }
  public void discoverTest()
  {
    invoke(discoverTest, null, null);
  }
  public void setLogicalAddressTest(BInteger logicalAddress)
  {
    invoke(setLogicalAddressTest, logicalAddress, null);
  }
  public void pingTest()
  {
    invoke(pingTest, null, null);
  }
  public void enablePollingTest(BInteger pollId)
  {
    invoke(enablePollingTest, pollId, null);
  }
  public void disablePollingTest(BInteger pollId)
  {
    invoke(disablePollingTest, pollId, null);
  }
  public void waitForStatusChangeTest()
  {
    invoke(waitForStatusChangeTest, null, null);
  }

  public Type getType()                     { return TYPE; }


  /** Only on QNX platforms */
  public boolean isValidPlatform()
  {
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx);
  }

  protected synchronized boolean loadLibraries()
  {
    // nativesLoaded is static, so once a load succeeds no instance loads the library again; a
    // failed load is only logged, returns false, and is tried again on the next call.
    if( nativesLoaded ) return true;

    try
    {
      System.loadLibrary("platnrio");
      nativesLoaded = true;
    }
    catch (Throwable e)
    {
      log.error("Unable load platNrio native", e);
    }

    return nativesLoaded;
  }

  public void serviceStarted() throws Exception
  {
    int nrio_node = 2;

    // See if daemon is already running
    File f = new File("/dev/actrl1");
    // An existing /dev/actrl1 is taken to mean the process is already up; actrld then stays null,
    // so serviceStopped leaves that process running.
    if ( f.exists() )
    {
      log.message("access/nrio daemon already running");
    }
    else
      actrld = Runtime.getRuntime().exec("/proc/boot/actrld -n " + nrio_node);

    super.serviceStarted();
  }

  public void serviceStopped() throws Exception
  {
    if ( actrld != null )
    {
      actrld.destroy();
      actrld = null;
    }
    super.serviceStopped();
  }

  public int open(int portConfig)
  {
    log.trace("open()");
    // open is the only driver method that loads the natives, so it must come before the others; a
    // load failure surfaces here as a RuntimeException.
    if( !loadLibraries() )
        throw new RuntimeException("Cannot load nrio natives");
    int result = open0(portConfig);
    log.trace("opened, fd = " + result);
    return result;
  }

  public void close(int driverHandle)
  {
    log.trace("close()");
    close0(driverHandle);
  }

  public void setPortParams(int driverHandle,
                                     String devicePath,
                                     int baudRate)
  {
    log.trace("setPortParams " + devicePath + " baudrate " + baudRate);
    setPortParams0(driverHandle, devicePath, baudRate);
  }

  public Vector discover(int driverHandle)
  {
    log.trace("discover entry");
    // discover0 fills this Vector, and doDiscoverTest reads each element as a byte[] reply; 16 is
    // only the starting capacity.
    Vector discoverDevices = new Vector(16);
    discover0(driverHandle, discoverDevices);
    log.trace("discover returned " + discoverDevices.size());
    return discoverDevices;
  }

  public void enablePolling(int driverHandle, int pollTime)
  {
    log.trace("enable polling " + pollTime);
    enablePolling0(driverHandle, pollTime);
  }

  public void disablePolling(int driverHandle, int pollTime)
  {
    log.trace("disable polling " + pollTime);
    disablePolling0(driverHandle, pollTime);
  }

  public void waitForStatusChange(int driverHandle, byte[] reply)
  {
    log.trace("waitForStatusChange entry");

    // The 128-byte minimum is enforced before any native call: a byte[64] reply throws
    // IllegalArgumentException without reaching the driver, while byte[128] or larger passes.
    if ( reply.length < 128 )
      throw new IllegalArgumentException("Reply buffer too small");

    // Wait for poll or device status change
    waitForStatusChange0(driverHandle, reply);

    log.trace("waitForStatusChange exit");
  }

  public void sendRequest(int driverHandle, byte[] request, byte[] reply)
  {
    log.trace("sendRequest entry");

    if ( reply.length < 128 )
      throw new IllegalArgumentException("Reply buffer too small");

    sendRequest0(driverHandle, request, reply);
    log.trace("sendRequest0 exit");
  }

//////////////////////////////////////////////////////////////////
// JNI Methods
//////////////////////////////////////////////////////////////////

  native int open0(int portConfig);

  /**
   * These methods are bound to the platnrio library, so calling one before loadLibraries has
   * succeeded fails with UnsatisfiedLinkError; only open0 is guarded, through open.
   */
  native void close0(int driverHandle);

  native void setPortParams0(int driverHandle,
                             String devicePath,
                             int baudRate);

  native void discover0(int driverHandle, Vector devices);

  native void enablePolling0(int driverHandle, int pollTime);

  native void disablePolling0(int driverHandle, int pollTime);

  native void waitForStatusChange0(int driverHandle, byte[] reply);

  native void sendRequest0(int driverHandle, byte[] request, byte[] reply);


  public void doOpenTest()
  {
    // The handle returned here replaces the initial -1 and is what all the other tests pass to the
    // driver.
    testHandle = open(1);
  }

  public void doConfigTest()
  {
    setPortParams(testHandle, "/dev/ser2", 115200);
  }

  public void doDiscoverTest()
  {
    Vector discoverDevices = discover(testHandle);
    Enumeration e = discoverDevices.elements();
    while ( e.hasMoreElements() )
    {
      byte[] data = (byte[]) e.nextElement();
      System.out.println("Discover response: ");
      ByteArrayUtil.hexDump(data, 0, data.length);
      // Each reply must hold at least 11 bytes: bytes 4 to 9 become moduleUID and byte 10 becomes
      // type. With several replies each overwrites the previous, so only the last device's UID and
      // type are kept.
      System.arraycopy(data, 4, moduleUID, 0, 6);
      type = data[10];
    }
  }

  public void doSetLogicalAddressTest(BInteger logicalAddress)
  {
    // The frame is 11 bytes: four header bytes, the six-byte UID at offsets 4 to 9, and the
    // address at offset 10. i goes 0 to 4, jumps to 10 after the copy, and ends at 11.
    byte[] request = new byte[11];
    byte[] reply = new byte[128];
    byte cmd = 2;

    int i = 0;
    request[i++] = (byte) 0xBC;    // byte_0    PREAMBLE
    request[i++] = (byte) 0x09;    // byte_1    Packet Size 
    request[i++] = cmd;     // byte_2    Command
    request[i++] = (byte) 0x00;    // byte_3    Reserved

    System.arraycopy(moduleUID, 0, request, i, 6);
    i += 6;
    // The cast keeps only the low 8 bits, so an address of 257 is sent as 1.
    request[i++] = (byte) logicalAddress.getInt();

    System.out.println("Set Logical Address request: ");
    ByteArrayUtil.hexDump(request, 0, request.length);

    sendRequest(testHandle, request, reply);

    System.out.println("Set Logical Address reply: ");
    ByteArrayUtil.hexDump(reply, 0, reply.length);

  }

  public void doPingTest()
  {
    byte[] request = new byte[11];
    byte[] reply = new byte[128];
    byte cmd = 3;

    int i = 0;
    request[i++] = (byte) 0xBC;    // byte_0    PREAMBLE
    request[i++] = (byte) 0x09;    // byte_1    Packet Size 
    request[i++] = cmd;     // byte_2    Command
    request[i++] = (byte) 0x00;    // byte_3    Reserved

    System.arraycopy(moduleUID, 0, request, i, 6);
    i += 6;
    // The layout matches the logical-address frame, but offset 10 carries the type read during
    // discovery.
    request[i++] = type;

    System.out.println("Ping request: ");
    ByteArrayUtil.hexDump(request, 0, request.length);

    sendRequest(testHandle, request, reply);

    System.out.println("Ping reply: ");
    ByteArrayUtil.hexDump(reply, 0, reply.length);

  }

  public void doEnablePollingTest(BInteger pollId)
  {
    enablePolling(testHandle, pollId.getInt());
  }

  public void doDisablePollingTest(BInteger pollId)
  {
    disablePolling(testHandle, pollId.getInt());
  }

  public void doWaitForStatusChangeTest()
  {
    // 128 bytes is exactly the minimum waitForStatusChange accepts, and the whole buffer is dumped
    // whether or not the reply filled it.
    byte[] reply = new byte[128];

    waitForStatusChange(testHandle, reply);
    System.out.println("Wait for status change reply: ");
    ByteArrayUtil.hexDump(reply, 0, reply.length);
  }

  /**
   * Loads a class by name. Unless asArrayType is set, the name is
   * taken as an array type and its component type is returned.
   */
  static Class classForName(String x, boolean asArrayType)
  {
    try
    {
      Class c = Class.forName(x);
      // Called here with "[Lcom.tridium.platNrio.BNrioPlatformServiceQnx;" and false, so the
      // component type returned is this class itself.
      return asArrayType ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)  { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private final void initFields()
  {
    // -1 shows openTest has not run yet; moduleUID is sized for the six UID bytes copied from a
    // discovery reply.
    testHandle = -1;
    moduleUID  = new byte[6];
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public BNrioPlatformServiceQnx()
  {
    initFields();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  public final static Action openTest = newAction(0, null);
  public final static Action configTest = newAction(0, null);
  public final static Action discoverTest = newAction(0, null);
  /**
   * Actions that take a BInteger default their argument to 1.
   */
  public final static Action setLogicalAddressTest = newAction(0, BInteger.make(1), null);
  public final static Action pingTest = newAction(0, null);
  public final static Action enablePollingTest = newAction(0, BInteger.make(1), null);
  public final static Action disablePollingTest = newAction(0, BInteger.make(1), null);
  public final static Action waitForStatusChangeTest = newAction(0, null);

  static Class typeClass;
  static
  {
    if (typeClass == null ) typeClass = classForName("[Lcom.tridium.platNrio.BNrioPlatformServiceQnx;", false);
  }
  /**
   * The static block comes first in the text, so it runs before this initializer and Sys.loadType
   * receives the loaded class.
   */
  public static final Type TYPE = Sys.loadType(typeClass);

  private static boolean nativesLoaded = false;

  /**
   * Holds the process started in serviceStarted, or null when none was started or it has been
   * destroyed.
   */
  private Process actrld;

  int testHandle;

  byte moduleUID[];
  /**
   * Set by doDiscoverTest from byte 10 of a discovery reply and sent at offset 10 of the ping
   * frame.
   */
  byte type;
} //  End of class BNrioPlatformServiceQnx
