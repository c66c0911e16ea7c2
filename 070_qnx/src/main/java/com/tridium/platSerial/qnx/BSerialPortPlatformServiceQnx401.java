package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial port platform service for J401 host models.
 */
public class BSerialPortPlatformServiceQnx401
  extends BSerialPortPlatformServiceQnxType1
{
  /*-
  class BSerialPortPlatformServiceQnx401
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Service for J401 hosts. It inherits the Type1 port configuration handling.
   */
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx401.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Zero-arg constructor.
   */
  public BSerialPortPlatformServiceQnx401()
  {
  }

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////
  
  /**
   * Check if the host model is J401.
   */
  public boolean isValidPlatform()
  {
    // This is an exact, case-sensitive match on the host model reported by Nre.
    return (Nre.getHostModel().equals("J401"));
  }
}
