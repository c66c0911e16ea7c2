// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm).
package com.tridium.ddf.comm;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;

import javax.baja.log.Log;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A communicator sends requests to devices and hands each request the response that answers it
 * (processReceive, then processResponse), or tells it of a timeout once its retries are spent
 * (processTimeout) or of an error (processErrorResponse).
 */
public interface BIDdfCommunicator
  extends BInterface
{
  Log getLog();

  /** Queues the request; it is told the outcome on a thread of the communicator. */
  void communicate(BIDdfRequest request);

  /** Sends the request and waits for its outcome: the response, or null. */
  BIDdfResponse communicateSync(BIDdfRequest request);

  void startCommunicating();

  void stopCommunicating();

  Type TYPE = Sys.loadType(BIDdfCommunicator.class);
}
