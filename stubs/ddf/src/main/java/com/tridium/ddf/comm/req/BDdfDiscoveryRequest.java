// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** BDdfDiscoveryRequest is the base of discover requests: it keeps its discovery step. */
public abstract class BDdfDiscoveryRequest
  extends BDdfRequest
  implements BIDdfDiscoverRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoveryRequest.class);

  public BIDdfDiscoverParams getDiscoverParameters() { return discoverParameters; }

  public void setDiscoverParameters(BIDdfDiscoverParams params) { discoverParameters = params; }

  private BIDdfDiscoverParams discoverParameters;
}
