/*
 * Connects the CCN service to a native driver on Windows, loading the native library when the port
 * is opened rather than at service start. openDriverComm passes the port properties unchanged to
 * the native driver and records success in commOpened. Each CCN request method then needs that
 * flag and otherwise throws a RuntimeException. Unlike the QNX service, it launches no daemon and
 * starts no unsolicited-message thread.
 */
package com.tridium.platCcn;

import com.tridium.platform.BOperatingSystemEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnPlatformServiceWin32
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
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows);
  }

  /**
   * Loads the ccn native library at most once; a failure is logged, not thrown, and leaves
   * nativesLoaded false so the next call tries again.
   */
  protected synchronized boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;
    try
    {
      System.loadLibrary("ccn");
      this.nativesLoaded = true;
    }
    catch (Throwable t)
    {
      log.error("Unable load ccn native", t);
    }
    return this.nativesLoaded;
  }

  public void openDriverComm(CcnCommProps props)
  {
    // make sure the natives are loaded before calling into the driver
    loadLibraries();
    int rc = 0;
    // If loadLibraries failed, this native call throws UnsatisfiedLinkError instead of returning a
    // code.
    rc = openDriverCommJNI(props);
    // Only return code 0 counts as open; any other code leaves commOpened false and appears in the
    // exception below, e.g. rc 3 ends the message with "return code = 3".
    commOpened = (rc == 0);
    if (!commOpened)
      throw new RuntimeException("Error opening " + new String(props.getCommPortName()) + "; return code = " +rc);
  }

  /**
   * This and the request methods below reach the native driver only after a successful
   * openDriverComm; otherwise they throw without calling it.
   */
  public CcnResponseBuffer changeTableName(CcnTableDef td)
  {
    if (commOpened)
      return changeTableNameJNI(td);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer readTable(CcnTableDef td)
  {
    if (commOpened)
      return readTableJNI(td);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer writeTable(CcnTableDef td, byte[] outData)
  {
    if (commOpened)
      return writeTableJNI(td, outData);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer readVariable(CcnVariableDef vd)
  {
    if (commOpened)
      return readVariableJNI(vd);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer writeVariable(CcnVariableDef vd, float writeValue)
  {
    // The value goes to the native driver as a float, whereas the QNX service passes its bit
    // pattern as an int.
    if (commOpened)
      return writeVariableJNI(vd, writeValue);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer autoVariable(CcnVariableDef vd)
  {
    if (commOpened)
      return autoVariableJNI(vd);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  /**
   * Closes only the native driver, since this service opens no framework serial port; it throws if
   * the port was never opened.
   */
  public void closeDriver()
  {
    if (commOpened)
      closeDriverJNI();
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer readObjectData(CcnObjectDef od)
  {
    if (commOpened)
      return readObjectDataJNI(od);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  public CcnResponseBuffer sendByteArray(byte[] bytes)
  {
    if (commOpened)
      return sendByteArrayJNI(bytes);
    else
      throw new RuntimeException("Cannot proceed because this BCcnPlatformServiceWin32 has no open comm port.");
  }

  /**
   * No open-port check here: debug and extended-parameter calls go directly to the native driver.
   */
  public void setLowLevelDebug(boolean debug, int level)
  {
    setLowLevelDebugJNI(debug, level);
  }

  public int changeExtendedParams(boolean alarmAck, boolean bcastAck, short responseTimeout, byte receiveAddress, byte receiveBus, int baudRate)
  {
    return changeExtendedParamsJNI(alarmAck, bcastAck, responseTimeout, receiveAddress, receiveBus, baudRate);
  }

  /**
   * The natives are synchronized on the instance, so only one driver call runs at a time.
   */
  private final synchronized native int openDriverCommJNI(CcnCommProps props);

  private final synchronized native CcnResponseBuffer changeTableNameJNI(CcnTableDef td);

  private final synchronized native CcnResponseBuffer readTableJNI(CcnTableDef td);

  private final synchronized native CcnResponseBuffer writeTableJNI(CcnTableDef td, byte[] outData);

  private final synchronized native CcnResponseBuffer readVariableJNI(CcnVariableDef vd);

  private final synchronized native CcnResponseBuffer writeVariableJNI(CcnVariableDef vd, float write);

  private final synchronized native CcnResponseBuffer autoVariableJNI(CcnVariableDef vd);

  private final synchronized native CcnResponseBuffer readObjectDataJNI(CcnObjectDef od);

  private final synchronized native CcnResponseBuffer sendByteArrayJNI(byte[] bytes);

  private final synchronized native void setLowLevelDebugJNI(boolean debug, int level);

  private final synchronized native int changeExtendedParamsJNI(boolean alarmAck, boolean bcastAck, short responseTimeout, byte receiveAddress, byte receiveBus, int baudRate);

  private final synchronized native void closeDriverJNI();

  /**
   * Called by the constructor so a new service starts with neither natives loaded nor a port open.
   */
  private final void init()
  {
    nativesLoaded = false;
    commOpened = false;
  }

  public BCcnPlatformServiceWin32()
  {
    init();
  }

  public static final Type TYPE = Sys.loadType(BCcnPlatformServiceWin32.class);

  boolean nativesLoaded;
  private boolean commOpened;

}
