package com.tridium.platSerial.qnx;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial port platform service for the NPM2; never reported as a valid platform.
 *
 */
public class BSerialPortPlatformServiceQnxNpm2
  extends BSerialPortPlatformServiceQnx
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnxNpm2.class);

  /**
   * Always false, so this service is never treated as valid on any host, the NPM2 included.
   */
  public boolean isValidPlatform()
  {
    return false;
  }
}
