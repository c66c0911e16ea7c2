// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxResponse is the message that answers a request. A response made for a request carries
 * its values itself (message is the response).
 */
public class FoxResponse
  extends FoxMessage
{
  public FoxResponse(FoxMessage message) { this.message = message; }

  /** A response that carries its values itself, for no request in particular. */
  public FoxResponse() { this.message = this; }

  public FoxResponse(FoxRequest request)
  {
    this.request = request;
    this.message = this;
  }

  /** A response holding the values read from the wire. */
  public static FoxResponse make(FoxMessage values)
  {
    FoxResponse r = new FoxResponse((FoxRequest)null);
    r.copyFrom(values);
    return r;
  }

  public FoxRequest getRequest() { return request; }

  public final FoxMessage message;
  private FoxRequest request;
}
