// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The response of a discover request: what it found (null or none: nothing). */
public interface BIDdfDiscoverResponse
  extends BIDdfResponse
{
  BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx);

  Type TYPE = Sys.loadType(BIDdfDiscoverResponse.class);
}
