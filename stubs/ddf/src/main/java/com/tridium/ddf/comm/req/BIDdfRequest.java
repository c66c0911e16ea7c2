// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A request to a device: its bytes are sent; a frame received while it is outstanding whose tag is
 * its tag (a null tag takes the first frame) is handed to processReceive, and the response made
 * from it to processResponse.
 */
public interface BIDdfRequest
  extends BInterface
{
  byte[] toByteArray();

  BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException;

  void processResponse(BIDdfResponse response);

  void processErrorResponse(DdfResponseException e);

  void processLateResponse(BIDdfResponse response);

  void processTimeout();

  BDdfIdParams getDeviceId();

  void setDeviceId(BDdfIdParams id);

  /** What a frame must be tagged with to answer this request (null: any frame). */
  Object getTag();

  Type TYPE = Sys.loadType(BIDdfRequest.class);
}
