// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfRequest is the base of requests: it keeps the id of the device it is for and whether a
 * response was processed; the outcomes do nothing more unless a subclass says so.
 */
public abstract class BDdfRequest
  extends BComponent
  implements BIDdfRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfRequest.class);

  public void processResponse(BIDdfResponse response) { successfulResponse = true; }

  public void processErrorResponse(DdfResponseException e) {}

  public void processLateResponse(BIDdfResponse response) {}

  public void processTimeout() {}

  public BDdfIdParams getDeviceId() { return deviceId; }

  public void setDeviceId(BDdfIdParams id) { deviceId = id; }

  public Object getTag() { return null; }

  /** True once a response was processed. */
  public boolean getSuccessfulResponse() { return successfulResponse; }

  private BDdfIdParams deviceId;
  private boolean successfulResponse;
}
