// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxRequest is a command sent to a channel with its message. A request made with just a
 * command carries its values itself (message is the request).
 */
public class FoxRequest
  extends FoxMessage
{
  public FoxRequest(String command, FoxMessage message)
  {
    this.command = command.intern();
    this.message = message;
  }

  public FoxRequest(String command)
  {
    this.command = command.intern();
    this.message = this;
  }

  /** A request of the command for the channel of that name, carrying its values itself. */
  public FoxRequest(String channel, String command)
  {
    this(command);
    this.channel = channel;
  }

  /** The channel the request is for, where it was made for one by name, else null. */
  public String getChannel() { return channel; }

  private String channel;

  /** A request of the command holding the values read from the wire. */
  public static FoxRequest make(String command, FoxMessage values)
  {
    FoxRequest r = new FoxRequest(command);
    r.copyFrom(values);
    return r;
  }

  public final String command;
  public final FoxMessage message;
}
