/*
 * Requests build information from the module at a logical address, sending type code 5 with a
 * seven-byte zero payload. toResponse decodes the reply as a plain NrioMessage and leaves the
 * payload for the caller to interpret.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Read Build Info message.
 */
public class ReadBuildInfoMessage extends NrioMessage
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

  public ReadBuildInfoMessage()
  {
  }
  
  public ReadBuildInfoMessage(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 5;
    this.status = 0;
    this.data = pad;
  }
}
