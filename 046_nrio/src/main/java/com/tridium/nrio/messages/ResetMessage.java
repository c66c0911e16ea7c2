/*
 * Sends a reset request, type code 4, to the module at a logical address and decodes the reply as
 * a plain NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Reset Message.
 * 
 */

public class ResetMessage extends NrioMessage
  implements NrioMessageConst
{
  /**
   * The payload is always seven zeros. It is rebuilt on each call rather than set in the
   * constructor, so a default-constructed instance also encodes a payload.
   */
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    out.write(0);
    out.write(0);
    out.write(0);
    out.write(0);
    out.write(0);
    out.write(0);
    out.write(0);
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
  
  public ResetMessage()
  {
  }

  public ResetMessage(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 4;
    this.status = 0;
  }
  
}
