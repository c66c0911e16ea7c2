// Stands in for a part this project does not ship (com.tridium.basicdriver.message).
package com.tridium.basicdriver.message;

import java.io.OutputStream;

/**
 * Message is one message a basic driver sends: write puts it on the wire;
 * when a response is expected, the received message whose tag equals this
 * one's tag is its response (toResponse turns it into a message).
 */
public abstract class Message
{
  /** Write the bytes of the message. */
  public abstract void write(OutputStream out)
    throws Exception;

  /** The response made from the received message. */
  public Message toResponse(ReceivedMessage received)
  {
    return null;
  }

  /** Does the device answer this message. */
  public boolean isResponseExpected() { return true; }

  /** The tag a response carries (ReceivedMessage.getTag) to be matched to this message. */
  public Object getTag() { return null; }
}
