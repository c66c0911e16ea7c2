// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The response a request made of the frame that answered it. */
public interface BIDdfResponse
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfResponse.class);
}
