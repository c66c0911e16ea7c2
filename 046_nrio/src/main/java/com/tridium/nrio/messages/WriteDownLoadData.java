/*
 * Sends one chunk of a memory image to a module with type code 12 and decodes the reply as a plain
 * NrioMessage. Moving the offset with setOffset lets one instance encode successive chunks of the
 * same memData.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Write Download Data message.
 */
public class WriteDownLoadData extends NrioMessage
  implements NrioMessageConst
{
  protected int memAddress;
  protected int offset;
  protected byte[] memData;

  public byte[] getByteArray()
  {
    // Each chunk carries at most 64 bytes and is padded so that data plus pad totals 128. For a
    // 100-byte image at offset 64, size becomes 36, padCount becomes 92 and the count field is
    // (36+1)/2 = 18. The address written is memAddress plus offset.
    int size = 64;
    int padCount = 128-size;

    if (memData.length-offset < size)
    {
      size = memData.length-offset;
      padCount = 128-size;
    }

    NrioOutputStream out = new NrioOutputStream();
    out.writeIntRev((size+1)/2);
    out.writeIntRev( memAddress+offset);
    for( int i=offset; i<offset+size; i++)
    {
      out.write(memData[i]);
    }
    for (int i=0; i<padCount; out.write( 0 ), i++);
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

  public void setOffset(int offset)
  {
    this.offset = offset;
  }
  
  public WriteDownLoadData()
  {
  }
  
  public WriteDownLoadData(int logicalAddress, byte[] memData,
                           int memAddress, int offset)
  {
    this.address = logicalAddress;
    this.type = 12;
    this.status = 0;
    this.memData = memData;
    this.memAddress = memAddress;
    this.offset = offset;
  }
}
