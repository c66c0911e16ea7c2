package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial port platform service for J402 host models.
 */
public class BSerialPortPlatformServiceQnx402
  extends BSerialPortPlatformServiceQnxType2
{
  /*-
  class BSerialPortPlatformServiceQnx402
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
   * Service for J402 hosts. It inherits the Type2 port configuration handling.
   */
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx402.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Zero-arg constructor.
   */
  public BSerialPortPlatformServiceQnx402()
  {
  }

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////

  /**
   * Check if the host model is J402.
   */
  public boolean isValidPlatform()
  {
    // This is an exact, case-sensitive match on the host model reported by Nre.
    return (Nre.getHostModel().equals("J402"));
  }
}
