// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm.http;

import com.tridium.ndriver.datatypes.BHttpCommConfig;

/**
 * IHttpListener answers the HTTP requests that devices send to the comm's listener.
 */
public interface IHttpListener
{
  /** Answers a request sent to the listener of the comm of the configuration (a network's). */
  public NHttpResponse requestReceived(BHttpCommConfig config, NHttpRequest request)
    throws Exception;
}
