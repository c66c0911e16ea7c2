/*
 * Writes a digital output value to a module using type code 9, the same code WriteIoMessage uses.
 * The payload is the value via writeInt plus five zeros, rebuilt on each getByteArray call. The
 * reply is decoded as a plain NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write Dig-Out message.
 */
public class WriteDOMessage extends NrioMessage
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
  
  public WriteDOMessage()
  {
  }
  
  public WriteDOMessage(int logicalAddress, int ioValue)
  {
    this.address = logicalAddress;
    this.type = 9;
    this.status = 0;
    this.value = ioValue;
  }
}
