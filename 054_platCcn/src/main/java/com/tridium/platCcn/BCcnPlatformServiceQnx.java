/*
 * Connects the CCN service to a native driver on QNX. On start it reuses a CCN daemon whose device
 * node already exists or, if licensed, launches one, then loads the native library. openDriverComm
 * opens the serial port through the framework's serial service, hands the OS port name to the
 * native driver and starts a thread that forwards unsolicited messages to the registered listener.
 * The other CCN requests need that open call first and otherwise throw a RuntimeException; the
 * synchronized natives handle one request at a time.
 */
package com.tridium.platCcn;

import com.tridium.platform.BPlatformService;

import com.tridium.platform.BOperatingSystemEnum;

import java.io.File;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnPlatformServiceQnx
  extends BCcnPlatformService
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  @Override
  public boolean isValidPlatform()
  {
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx);
  }

  /**
   * Loads the native library at most once per instance; a failure is logged, not thrown, and
   * leaves nativesLoaded false so a later call tries again.
   */
  protected synchronized boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;
    try
    {
      System.loadLibrary("platccn");
      this.nativesLoaded = true;
    }
    catch (Throwable t)
    {
      log.error("Unable load platccn native", t);
    }
    return this.nativesLoaded;
  }

  @Override
  public void serviceStarted()
    throws Exception
  {
    // An existing /dev/ccn1 node is taken to mean a CCN daemon is already running, so none is
    // launched and only the natives are loaded.
    boolean serRunning = new File("/dev/ccn1").exists();
    if (serRunning)
    {
      log.message("CCN daemon already running");
      loadLibraries();
    }
    else
    {
      try
      {
        // The daemon is launched only when the feature from getLicenseFeature is licensed; both
        // license exceptions are swallowed, leaving no daemon and no natives loaded while the
        // service still starts.
        Sys.getLicenseManager().checkFeature("tridium", getLicenseFeature());
        ccnd = Runtime.getRuntime().exec("/proc/boot/ccnd -i 1");
        loadLibraries();
      }
      catch (FeatureNotLicensedException fnle)
      {
        //ignore
      }
      catch (LicenseDatabaseException ex)
      {
      }
    }
    super.serviceStarted();
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // ccnd holds only a daemon this instance launched, so one found already running at start is
    // left alone.
    if (ccnd != null)
    {
      ccnd.destroy();
      ccnd = null;
    }
    super.serviceStopped();
  }

  private final synchronized native int openDriverCommJNI(CcnCommProps props);

  private final synchronized native CcnResponseBuffer changeTableNameJNI(CcnTableDef td);

  private final synchronized native CcnResponseBuffer readTableJNI(CcnTableDef td);

  private final synchronized native CcnResponseBuffer writeTableJNI(CcnTableDef td, byte[] outData);

  private final synchronized native CcnResponseBuffer readVariableJNI(CcnVariableDef vd);

  private final synchronized native CcnResponseBuffer writeVariableJNI(CcnVariableDef vd, int write);

  private final synchronized native CcnResponseBuffer autoVariableJNI(CcnVariableDef vd);

  private final synchronized native CcnResponseBuffer readObjectDataJNI(CcnObjectDef od);

  private final synchronized native CcnResponseBuffer sendByteArrayJNI(byte[] bytes);

  private final synchronized native void setLowLevelDebugJNI(boolean debug, int level);

  /**
   * Not synchronized, unlike the other natives, so the receive thread can block here without
   * holding the instance lock that the request methods need.
   */
  private final native CcnUnsolicitedMsg getNextUnsolicitedMessageJNI();

  private final synchronized native int changeExtendedParamsJNI(boolean alarmAck, boolean bcastAck, short responseTimeout, byte receiveAddress, byte receiveBus, int baudRate);

  private final synchronized native void closeDriverJNI();

  /**
   * Replaces the port name in the caller's props with the OS device name of the port opened here,
   * so the native driver opens that same device.
   */
  public void openDriverComm(CcnCommProps props)
  {
    // open the port using the framework, and then pass
    // the OS port name to the c driver
    BISerialService serialService = (BISerialService)Sys.getService(BISerialService.TYPE);
    ((BPlatformService)serialService).checkPropertiesLoaded();
    try
    {
      port = serialService.openPort(props.getCommPortName(), "ccn");
    }
    catch (PortNotFoundException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (PortDeniedException ex)
    {
      throw new RuntimeException(ex);
    }
    String osName = port.getOsPortName();
    props.setCommPortName(osName);
    int rc = 0;
    System.out.println("CCN osName " + osName);
    // Return code 0 means the driver opened; any other code closes the framework port again and
    // ends in the exception below carrying that code.
    if ((rc = openDriverCommJNI(props)) == 0)
    {
      commOpened = true;
      // Cleared before the receiver starts because a previous closeDriver leaves it true, which
      // would end the new loop at once.
      timeToDie = false;

      // start up a thread to deal with any unsolicited messages
      rcvDrvr = new CcnUnsolictedRcvDriver();
      rcvThread = new Thread(rcvDrvr, "ccnUnRcv");
      rcvThread.start();
    }
    else
    {
      port.close();
    }

    if (!commOpened)
      throw new RuntimeException("Error opening " + new String(props.getCommPortName()) + "; return code = " +rc);
  }

  /**
   * This and the request methods below call the native driver only after a successful
   * openDriverComm.
   */
  public CcnResponseBuffer changeTableName(CcnTableDef td)
  {
    if (commOpened)
      return changeTableNameJNI(td);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer readTable(CcnTableDef td)
  {
    if (commOpened)
      return readTableJNI(td);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer writeTable(CcnTableDef td, byte[] outData)
  {
    if (commOpened)
      return writeTableJNI(td, outData);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer readVariable(CcnVariableDef vd)
  {
    if (commOpened)
      return readVariableJNI(vd);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer writeVariable(CcnVariableDef vd, float writeValue)
  {
    // The float reaches the native driver as its raw IEEE 754 bits in an int, e.g. 1.0f becomes
    // 0x3F800000.
    if (commOpened)
      return writeVariableJNI(vd, Float.floatToIntBits(writeValue));
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer autoVariable(CcnVariableDef vd)
  {
    if (commOpened)
      return autoVariableJNI(vd);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public void closeDriver()
  {
    // Closes the framework port, then the native driver, then sets timeToDie so the receive loop
    // stops once its current wait returns.
    if (commOpened)
    {
      port.close();
      closeDriverJNI();
      timeToDie = true;
    }
    else
    {
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
    }
  }

  public CcnResponseBuffer readObjectData(CcnObjectDef od)
  {
    if (commOpened)
      return readObjectDataJNI(od);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  public CcnResponseBuffer sendByteArray(byte[] bytes)
  {
    if (commOpened)
      return sendByteArrayJNI(bytes);
    else
      throw new RuntimeException("Cannot proceed because this vxWorksCcnDriver has no open comm port.");
  }

  /**
   * Debug and extended-parameter calls go straight to the native driver with no open-port check.
   */
  public void setLowLevelDebug(boolean debug, int level)
  {
    setLowLevelDebugJNI(debug, level);
  }

  public int changeExtendedParams(boolean alarmAck, boolean bcastAck, short responseTimeout, byte receiveAddress, byte receiveBus, int baudRate)
  {
    return changeExtendedParamsJNI(alarmAck, bcastAck, responseTimeout, receiveAddress, receiveBus, baudRate);
  }

  private final void init()
  {
    nativesLoaded = false;
    commOpened = false;
    timeToDie = false;
  }

  public BCcnPlatformServiceQnx()
  {
    init();
  }

  public static final Type TYPE = Sys.loadType(BCcnPlatformServiceQnx.class);

  boolean nativesLoaded;
  private boolean commOpened;
  private boolean timeToDie;
  private BISerialPort port;
  private Thread rcvThread;
  private CcnUnsolictedRcvDriver rcvDrvr;
  private Process ccnd;
  
  /**
   * Loops until closeDriver sets timeToDie, passing each non-null message to
   * unsolicitedMessageReceived, which forwards it to the listener registered on the base class.
   */
  class CcnUnsolictedRcvDriver implements Runnable
  {
    public void run()
    {
      while (!timeToDie)
      {
        // this one may be blocking until a unsol msg arrives
        CcnUnsolicitedMsg msg = getNextUnsolicitedMessageJNI(); 
        // Checked again after the possibly blocking call so a message returned after close is
        // dropped instead of delivered.
        if (timeToDie)
          break;
        
        if (msg != null)
          unsolicitedMessageReceived(msg);
      }
    }
  }
}
