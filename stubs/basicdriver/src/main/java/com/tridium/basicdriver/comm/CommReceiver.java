// Stands in for a part this project does not ship (com.tridium.basicdriver.comm).
package com.tridium.basicdriver.comm;

import java.io.InputStream;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * CommReceiver parses the messages of one protocol off its Comm's input
 * stream: receive reads until a whole message is in.
 */
public abstract class CommReceiver
{
  /** Get ready for the answer to the message just sent. */
  public void initReceiveState(Message lastSend) {}

  /** Read the next whole message (blocking). */
  protected abstract ReceivedMessage receive()
    throws Exception;

  public InputStream getInputStream() { return comm.in; }

  public Comm getComm() { return comm; }

  Comm comm;
}
