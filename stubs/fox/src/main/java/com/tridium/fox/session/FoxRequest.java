// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxRequest is a command sent to a channel with its message.
 */
public class FoxRequest
{
  public FoxRequest(String command, FoxMessage message)
  {
    this.command = command.intern();
    this.message = message;
  }

  public final String command;
  public final FoxMessage message;
}
