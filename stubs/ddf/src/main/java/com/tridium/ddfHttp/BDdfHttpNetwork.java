// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp).
package com.tridium.ddfHttp;

import com.tridium.ddf.BDdfNetwork;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpNetwork is a network of devices reached over HTTP, each through its own communicator.
 */
public abstract class BDdfHttpNetwork
  extends BDdfNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpNetwork.class);
}
