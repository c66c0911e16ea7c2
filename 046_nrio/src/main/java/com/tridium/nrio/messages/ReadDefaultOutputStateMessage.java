/*
 * Requests the default output state from a module, sending type code 22 with a seven-byte payload
 * whose first byte is 0x01. The reply is decoded as a plain NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Read Default Output State Message.
 */
public class ReadDefaultOutputStateMessage extends NrioMessage
  implements NrioMessageConst
{
  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    NrioMessage msgResp = new NrioMessage();
    msgResp.readResponse(nrioMsg);
    return msgResp;
  }
  
  /**
   * The pad array is static and is handed to data by reference, so every instance shares the same
   * bytes and a change through one alters them all.
   */
  static byte[] pad = new byte[7];
  static {
    pad[0] = 0x01;
  }

  public ReadDefaultOutputStateMessage()
  {
  }
  
  public ReadDefaultOutputStateMessage(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 22;
    this.status = 0;
    this.data = pad;
  }
}
