/*
 * Serial port service that uses the Type3 port configuration and reports itself valid only on
 * hosts whose model string is J405.
 */
package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialPortPlatformServiceQnx405
  extends BSerialPortPlatformServiceQnxType3
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx405.class);

  public boolean isValidPlatform()
  {
    // This is an exact, case-sensitive match, so a model reported as j405 or J405-1 yields false.
    return Nre.getHostModel().equals("J405");
  }
}
