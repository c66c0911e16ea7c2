package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Jace 512 models. Determining which models will see this code depends on
 * the value of the panel model string that can be retrieved by
 * calling Nre.getHostModel().
 *
 */
public class BSerialPortPlatformServiceQnx512
  extends BSerialPortPlatformServiceQnx
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx512.class);

  /**
   * Valid only when the host model string is exactly "J512".
   */
  public boolean isValidPlatform()
  {
    // This class extends the base QNX service directly, so it carries no portConfig property.
    return Nre.getHostModel().equals("J512");
  }
}
