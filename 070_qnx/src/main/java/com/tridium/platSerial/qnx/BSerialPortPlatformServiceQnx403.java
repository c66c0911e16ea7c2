package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial port platform service for J403 host models.
 */
public class BSerialPortPlatformServiceQnx403
  extends BSerialPortPlatformServiceQnxType1
{
  /*-
  class BSerialPortPlatformServiceQnx403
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
   * Service for J403 hosts. It shares the Type1 port configuration handling with J401.
   */
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx403.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * zero-arg constructor
   */
  public BSerialPortPlatformServiceQnx403()
  {
  }

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////

  /**
   * Check if the host model is J403.
   */
  public boolean isValidPlatform()
  {
    // This is an exact, case-sensitive match on the host model reported by Nre.
    return (Nre.getHostModel().equals("J403"));
  }
}
