// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxAuthenticationException is the refusal of a fox login: the session
 * that asked and the message the station answered with (its realm and
 * schemes), for the login dialog to show.
 */
public class FoxAuthenticationException
  extends Exception
{
  public FoxAuthenticationException(FoxSession session, FoxMessage data)
  {
    super(data == null ? "Authentication failed" : data.getString("error", "Authentication failed"));
    this.session = session;
    this.data = data;
  }

  public final FoxSession session;
  public final FoxMessage data;
}
