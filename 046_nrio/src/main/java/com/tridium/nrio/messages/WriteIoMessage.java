/*
 * Writes caller-supplied I/O bytes to a module using type code 9, the code it shares with
 * WriteDOMessage. The constructor places ioData straight into data, not copied, so getByteArray
 * only defers to the superclass and the bytes are sent as given.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write I/O message.
 */
public class WriteIoMessage extends NrioMessage
  implements NrioMessageConst
{
  protected byte[] ioData;

  public byte[] getByteArray()
  {
    return super.getByteArray();
  }

  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    NrioMessage msgResp = new NrioMessage();
    msgResp.readResponse(nrioMsg);
    return msgResp;
  }
  
  public WriteIoMessage()
  {
  }

  public WriteIoMessage(int logicalAddress, byte[] ioData)
  {
    this.address = logicalAddress;
    this.type = 9;
    this.status = 0;
    this.data = ioData;
  }
}
