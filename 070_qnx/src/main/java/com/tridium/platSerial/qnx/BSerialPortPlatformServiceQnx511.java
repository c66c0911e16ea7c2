package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Jace 511 models. Determining which models will see this code depends on
 * the value of the panel model string that can be retrieved by
 * calling Nre.getHostModel().
 */
public class BSerialPortPlatformServiceQnx511
  extends BSerialPortPlatformServiceQnxType4
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx511.class);

  /**
   * Exact match only, so a model string differing in case or suffix from "J511" makes this service
   * invalid on that host.
   */
  public boolean isValidPlatform()
  {
    // Port config handling is inherited from the Type4 base.
    return Nre.getHostModel().equals("J511");
  }
}
