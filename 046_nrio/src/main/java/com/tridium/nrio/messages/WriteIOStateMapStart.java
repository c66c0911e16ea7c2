/*
 * Sends the I/O state map start request, type code 20, to the module at a logical address and
 * decodes the reply as a plain NrioMessage. Its payload is seven zeros, rebuilt on every
 * getByteArray call rather than set in the constructor.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write IO State Map Start message.
 */
public class WriteIOStateMapStart extends NrioMessage
  implements NrioMessageConst
{
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    for( int i=0; i<7; i++)
    {
      out.write(0);
    }
    data = out.toByteArray();
    return super.getByteArray();
  }

  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    NrioMessage msgResp = new NrioMessage();
    msgResp.readResponse(nrioMsg);
    return msgResp;
  }
  
  public WriteIOStateMapStart()
  {
  }
  
  public WriteIOStateMapStart(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 20;
    this.status = 0;
  }
}
