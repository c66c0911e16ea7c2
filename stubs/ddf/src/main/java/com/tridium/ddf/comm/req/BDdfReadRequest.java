// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.rsp.BIDdfReadResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfReadRequest gives each readable the value its read response parses for it (a readable it
 * parses nothing for is left as it is), or the timeout or error.
 */
public abstract class BDdfReadRequest
  extends BDdfRequest
  implements BIDdfReadRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReadRequest.class);

  public BDdfIdParams getReadParameters() { return readParameters; }

  public void setReadParameters(BDdfIdParams params) { readParameters = params; }

  public IDdfReadable[] getReadableSource() { return readables; }

  public void setReadableSource(IDdfReadable[] source) { readables = source; }

  public void processResponse(BIDdfResponse response)
  {
    super.processResponse(response);
    if (!(response instanceof BIDdfReadResponse)) return;
    for (int i = 0; i < readables.length; ++i)
    {
      try
      {
        BStatusValue v = ((BIDdfReadResponse)response).parseReadValue(readables[i]);
        if (v != null) readables[i].readOk(v);
      }
      catch (RuntimeException e)
      {
        readables[i].readFail(String.valueOf(e.getMessage()));
      }
    }
  }

  public void processTimeout()
  {
    for (int i = 0; i < readables.length; ++i) readables[i].readFail("Timeout");
  }

  public void processErrorResponse(DdfResponseException e)
  {
    for (int i = 0; i < readables.length; ++i) readables[i].readFail(e.getMessage());
  }

  private BDdfIdParams readParameters;
  private IDdfReadable[] readables = new IDdfReadable[0];
}
