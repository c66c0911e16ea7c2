package com.tridium.nrio.messages;

import java.io.OutputStream;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * NrioMessage is a message to or from an IO module: the module's logical
 * address, the message type, a status (0 when a module answers that all is
 * well) and the data. getByteArray frames it (see NrioMessageConst); a
 * module answers one message at a time, so every answer is the answer of
 * the message waiting.
 */
public class NrioMessage
  extends Message
  implements NrioMessageConst
{
  public NrioMessage()
  {
  }

  public NrioMessage(int address, int type, byte[] data)
  {
    this.address = address;
    this.type = type;
    this.data = data;
  }

  public int getAddress() { return address; }
  public int getMsgType() { return type; }
  public int getStatus() { return status; }
  public byte[] getData() { return data; }

  /** The frame of the message. */
  public byte[] getByteArray()
  {
    // Null data is sent as a frame with no data.
    byte[] d = data == null ? new byte[0] : data;
    byte[] b = new byte[HEADER_SIZE + d.length];
    b[0] = (byte)SOH;
    // The length counts the bytes after the SOH and length bytes: 4 plus the data. A frame with no
    // data has length 4. Data over 251 bytes would not fit in the byte.
    b[1] = (byte)(b.length - 2);
    b[2] = (byte)xid;
    b[3] = (byte)address;
    b[4] = (byte)type;
    b[5] = (byte)status;
    System.arraycopy(d, 0, b, HEADER_SIZE, d.length);
    return b;
  }

  public void write(OutputStream out)
    throws Exception
  {
    out.write(getByteArray());
  }

  public Message toResponse(ReceivedMessage msg)
  {
    NrioMessage response = new NrioMessage();
    response.readResponse((NrioReceivedMessage)msg);
    return response;
  }

  public Object getTag() { return TAG; }

  /** Take the fields from the received frame; the data as a stream. */
  public NrioInputStream readResponse(NrioReceivedMessage in)
  {
    decodeFromBytes(in.getBytes(), in.getLength());
    // The stream reads the data only, without the header.
    return new NrioInputStream(data);
  }

  /**
   * Take the fields from a frame of len bytes; bytes that are no frame give
   * no data and the status of no response.
   */
  public void decodeFromBytes(byte[] b, int len)
  {
    // A frame must be at least the header long, start with SOH, and give the length that was
    // received. A length byte of 4 fits only a 6 byte frame.
    if (len < HEADER_SIZE || b[0] != SOH || (b[1] & 0xff) != len - 2)
    {
      status = STATUS_NO_RESPONSE;
      data = new byte[0];
      return;
    }
    xid = b[2] & 0xff;
    address = b[3] & 0xff;
    type = b[4] & 0xff;
    status = b[5] & 0xff;
    data = new byte[len - HEADER_SIZE];
    System.arraycopy(b, HEADER_SIZE, data, 0, data.length);
  }

  /** The answer of a message that was not answered (of the message's own kind of answer). */
  public NrioMessage noResponse()
  {
    byte[] b = new byte[HEADER_SIZE];
    b[0] = (byte)SOH;
    b[1] = (byte)(HEADER_SIZE - 2);
    b[3] = (byte)address;
    b[4] = (byte)type;
    b[5] = (byte)STATUS_NO_RESPONSE;
    // Going through toResponse gives a subclass's own kind of answer. The xid stays 0.
    return (NrioMessage)toResponse(new NrioReceivedMessage(b, b.length, TAG));
  }

  public String toString()
  {
    return getClass().getName() + " address=" + address + " type=" + type + " status=" + status;
  }

  private static final Integer TAG = Integer.valueOf(-1);
  private static int nextXid;

  protected int address;
  protected int type;
  protected int status;
  protected byte[] data = new byte[0];
  /**
   * Each message takes the next id, counting up to 255 and then wrapping to 0.
   */
  protected int xid = ++nextXid & 0xff;
}
