// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.ndriver.datatypes.BAddress;

/**
 * NMessage is a message a comm sends or receives: it writes itself to the link's output stream
 * and reads itself from a received link message. A request that expects a response is matched
 * to a received response of the same tag that it accepts (validateResponse returns
 * RESPONSE_COMPLETE).
 */
public class NMessage
{
  /** validateResponse: the response is not for this request. */
  public static final int RESPONSE_NOT_MINE = 0;
  /** validateResponse: the response completes this request. */
  public static final int RESPONSE_COMPLETE = 2;

  public NMessage()
  {
  }

  public NMessage(BAddress address)
  {
    this.address = address;
  }

  /** The address the message goes to or came from. */
  public BAddress getAddress() { return address; }
  public void setAddress(BAddress address) { this.address = address; }

  /** The tag a response is matched to its request by. */
  public Object getTag() { return null; }

  /** True if the message answers a request. */
  public boolean isResponse() { return false; }

  /** How a received response relates to this request (RESPONSE_NOT_MINE, RESPONSE_COMPLETE). */
  public int validateResponse(NMessage response)
    throws Exception
  {
    return RESPONSE_COMPLETE;
  }

  /** Millis to wait for the response to this request. */
  public int getResponseTimeOut() { return 5000; }

  /** Times the request is sent again when no response comes. */
  public int getRetryCount() { return 0; }

  /** The bytes of the message, or null when it writes itself with toOutputStream. */
  public byte[] toByteArray() { return null; }

  /** Writes the message to the link: by default its toByteArray. */
  public boolean toOutputStream(OutputStream out)
    throws Exception
  {
    byte[] b = toByteArray();
    if (b != null) out.write(b);
    return false;
  }

  /** Reads the message from a received link message's stream. */
  public void fromInputStream(InputStream in)
    throws Exception
  {
  }

  private BAddress address;
}
