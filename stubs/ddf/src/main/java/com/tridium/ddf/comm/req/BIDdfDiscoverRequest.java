// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A request of a discovery step; its response (a BIDdfDiscoverResponse) lists what it found. */
public interface BIDdfDiscoverRequest
  extends BIDdfRequest
{
  BIDdfDiscoverParams getDiscoverParameters();

  void setDiscoverParameters(BIDdfDiscoverParams params);

  Type TYPE = Sys.loadType(BIDdfDiscoverRequest.class);
}
