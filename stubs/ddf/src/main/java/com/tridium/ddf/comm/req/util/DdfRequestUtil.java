// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req.util).
package com.tridium.ddf.comm.req.util;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;

/**
 * Request helpers.
 */
public final class DdfRequestUtil
{
  /** Sends the request through the communicator and waits for its outcome: the response, or null. */
  public static BIDdfResponse communicateSync(BIDdfCommunicator communicator, BIDdfRequest request)
  {
    return communicator.communicateSync(request);
  }

  private DdfRequestUtil() {}
}
