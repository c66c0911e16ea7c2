// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxResponse is the message that answers a request.
 */
public class FoxResponse
{
  public FoxResponse(FoxMessage message) { this.message = message; }

  public final FoxMessage message;
}
