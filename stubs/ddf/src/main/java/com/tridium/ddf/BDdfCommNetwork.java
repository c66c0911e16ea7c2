// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import com.tridium.ddf.comm.BIDdfCommunicating;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfCommNetwork is a network with a communicator of its own (its "communicator" slot), which
 * its devices talk through.
 */
public abstract class BDdfCommNetwork
  extends BDdfNetwork
  implements BIDdfCommunicating
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommNetwork.class);
}
