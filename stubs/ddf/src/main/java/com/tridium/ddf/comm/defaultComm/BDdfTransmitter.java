// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfTransmitter puts the bytes of a request on the transport of its communicator; a request
 * that is not answered in time is sent again up to getMaxRetryCount times.
 */
public abstract class BDdfTransmitter
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransmitter.class);

  /** Sends the request's bytes now. */
  public abstract void forceTransmit(BIDdfRequest request)
    throws Exception;

  public int getMaxRetryCount() { return 2; }

  public BIDdfCommunicator getDdfCommunicator() { return (BIDdfCommunicator)getParent(); }
}
