// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** BDdfResponse is the base of responses. */
public class BDdfResponse
  extends BComponent
  implements BIDdfResponse
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfResponse.class);
}
