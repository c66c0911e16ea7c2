package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write Config message of a 16 point module: the configuration nibbles of its
 * universal inputs, padded to seven bytes.
 */
public class NrIo16WriteConfigMessage extends NrioMessage
  implements NrioMessageConst
{
  public Message toResponse(ReceivedMessage msg)
  {
    NrioMessage msgResp = new NrioMessage();
    // The answer is a plain NrioMessage with the frame's fields.
    msgResp.readResponse((NrioReceivedMessage)msg);
    return msgResp;
  }

  public NrIo16WriteConfigMessage(int logicalAddress, byte[] uiConfig)
  {
    this.address = logicalAddress;
    this.type = 6;
    this.status = 0;
    this.data = new byte[7];
    // A config longer than 7 bytes is cut; a shorter one leaves the rest 0.
    System.arraycopy(uiConfig, 0, data, 0, Math.min(uiConfig.length, data.length));
  }
}
