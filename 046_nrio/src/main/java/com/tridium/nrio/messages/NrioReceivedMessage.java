package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * NrioReceivedMessage is the bytes of one frame received from a module.
 */
public class NrioReceivedMessage
  extends ReceivedMessage
{
  public NrioReceivedMessage(byte[] bytes, int length, Object tag)
  {
    // length may be shorter than bytes; only the first length bytes make the frame.
    super(bytes, length, tag);
  }
}
