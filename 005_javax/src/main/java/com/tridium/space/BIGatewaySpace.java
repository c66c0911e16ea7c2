package com.tridium.space;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIGatewaySpace provides access to the gateway which
 * constructed this space.
 *
 */
public interface BIGatewaySpace
  extends BInterface
{

  /**
   * Get the associated gateway.
   */
  public BGateway getGateway();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// BInterface
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIGatewaySpace.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
