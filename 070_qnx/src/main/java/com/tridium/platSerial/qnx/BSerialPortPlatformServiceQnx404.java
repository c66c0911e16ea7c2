package com.tridium.platSerial.qnx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial port platform service for J404 host models.
 */
public class BSerialPortPlatformServiceQnx404
  extends BSerialPortPlatformServiceQnxType2
{
  /*-
  class BSerialPortPlatformServiceQnx404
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
   * Service for J404 hosts. It shares the Type2 port configuration handling with J402.
   */
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx404.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Zero-arg constructor.
   */
  public BSerialPortPlatformServiceQnx404()
  {
  }

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////

  /**
   * Check if the host model is J404.
   */
  public boolean isValidPlatform()
  {
    // This is an exact, case-sensitive match on the host model reported by Nre.
    return (Nre.getHostModel().equals("J404"));
  }
}
