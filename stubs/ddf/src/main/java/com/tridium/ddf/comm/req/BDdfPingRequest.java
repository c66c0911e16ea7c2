// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** BDdfPingRequest tells its pingables pingOk when answered, pingFail on a timeout or error. */
public abstract class BDdfPingRequest
  extends BDdfRequest
  implements BIDdfPingRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPingRequest.class);

  public IDdfPingable[] getPingableSource() { return pingables; }

  public void setPingableSource(IDdfPingable[] source) { pingables = source; }

  public void processResponse(BIDdfResponse response)
  {
    super.processResponse(response);
    for (int i = 0; i < pingables.length; ++i) pingables[i].pingOk();
  }

  public void processTimeout()
  {
    for (int i = 0; i < pingables.length; ++i) pingables[i].pingFail("Timeout");
  }

  public void processErrorResponse(DdfResponseException e)
  {
    for (int i = 0; i < pingables.length; ++i) pingables[i].pingFail(e.getMessage());
  }

  private IDdfPingable[] pingables = new IDdfPingable[0];
}
