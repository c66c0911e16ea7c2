package com.tridium.ddfSerial;

import com.tridium.ddf.BDdfDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract DDFSerialDevice object that serves as a base class for serial devices.
 */
public abstract class BDdfSerialDevice
  extends BDdfDevice
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    // Every Baja type returns its own static TYPE so the registry resolves this class and not
    // BDdfDevice.
    return TYPE;
  }

  /**
   * Loaded once at class initialization; subclasses of this abstract base declare their own TYPE
   * the same way.
   */
  public static final Type TYPE = Sys.loadType(BDdfSerialDevice.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}
