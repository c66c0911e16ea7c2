/*
 * Requests scale and offset data from the module at a logical address, sending type code 18 with a
 * shared static seven-byte zero payload. toResponse decodes the reply as a plain NrioMessage and
 * leaves the payload for the caller to interpret.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Read Scale Offset message.
 */
public class ReadScaleOffsetMessage extends NrioMessage
  implements NrioMessageConst
{
  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    NrioMessage msgResp = new NrioMessage();
    msgResp.readResponse(nrioMsg);
    return msgResp;
  }
  
  static byte[] pad = new byte[7];

  public ReadScaleOffsetMessage()
  {
  }
  
  public ReadScaleOffsetMessage(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 18;
    this.status = 0;
    this.data = pad;
  }
}
