package com.tridium.ddfSerial;

import com.tridium.ddf.BDdfCommNetwork;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial Network for DDF Networks.
 */
public abstract class BDdfSerialNetwork extends BDdfCommNetwork
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    // Returns the type registered for this abstract serial network, which the serial communicator
    // checks in isParentLegal.
    return TYPE;
  }

  /**
   * Loaded once per class; both the single- and multi-transaction networks extend this type.
   */
  public static final Type TYPE = Sys.loadType(BDdfSerialNetwork.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}
