// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A request that does its own work with its response (no ping, read or write source). */
public interface BIDdfCustomRequest
  extends BIDdfRequest
{
  Type TYPE = Sys.loadType(BIDdfCustomRequest.class);
}
