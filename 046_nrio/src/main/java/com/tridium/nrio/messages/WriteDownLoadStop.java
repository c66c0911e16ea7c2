/*
 * Sends the download stop request, type code 11, to a module and decodes the reply as a plain
 * NrioMessage. Its payload is 132 zeros, built on each getByteArray call, far longer than the
 * seven zeros WriteDownLoadStart sends.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write Download Stop message.
 */
public class WriteDownLoadStop extends NrioMessage
  implements NrioMessageConst
{
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    for( int i=0; i<132; i++)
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
  
  public WriteDownLoadStop()
  {
  }
  
  public WriteDownLoadStop(int logicalAddress)
  {
    this.address = logicalAddress;
    this.type = 11;
    this.status = 0;
  }
}
