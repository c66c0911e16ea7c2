// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A ping: its pingables are told pingOk when it is answered, pingFail when it is not. */
public interface BIDdfPingRequest
  extends BIDdfRequest
{
  IDdfPingable[] getPingableSource();

  void setPingableSource(IDdfPingable[] source);

  Type TYPE = Sys.loadType(BIDdfPingRequest.class);
}
