/*
 * Writes a configuration value to the module at a logical address using type code 6. getByteArray
 * sends the value through writeInt followed by five zeros and stores the result in data before the
 * superclass encoding. The reply is decoded as a plain NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write Config message.
 */
public class WriteConfigMessage extends NrioMessage
  implements NrioMessageConst
{
  protected int value;

  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    out.writeInt(value);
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
  
  public WriteConfigMessage()
  {
  }
  
  public WriteConfigMessage(int logicalAddress, int configValue)
  {
    this.address = logicalAddress;
    this.type = 6;
    this.status = 0;
    this.value = configValue;
  }
}
