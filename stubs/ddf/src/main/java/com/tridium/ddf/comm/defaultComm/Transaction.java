// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.defaultComm).
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;

/**
 * One request on its way: how often it was sent, when its response is due, its outcome.
 */
final class Transaction
{
  Transaction(BIDdfRequest request)
  {
    this.request = request;
  }

  synchronized void done(BIDdfResponse response)
  {
    this.response = response;
    done = true;
    notifyAll();
  }

  synchronized BIDdfResponse await()
    throws InterruptedException
  {
    while (!done) wait();
    return response;
  }

  final BIDdfRequest request;
  int sent;
  long due;
  private BIDdfResponse response;
  private boolean done;
}
