// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LinkMessage holds the bytes of one message as it comes off a link: receive reads up to the end
 * of one message into it, and the message factory reads them from getInputStream (which can be
 * reset to read them again).
 */
public class LinkMessage
{
  /** The timeout is the link's (the comm's links block until a message or the end comes). */
  public LinkMessage(int timeout)
  {
  }

  /** The address (a BAddress) of the link the message came in on. */
  public Object address;

  /**
   * Reads one message from the stream into this link message: true when a whole message is
   * held, false when the stream ended first. By default a message is what comes until the end of
   * the stream.
   */
  public boolean receive(InputStream in)
    throws Exception
  {
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    setLength(getLength());
    return getLength() > 0;
  }

  /** The stream receive writes the message's bytes to. */
  public OutputStream getOutputStream() { return buf; }

  public int getLength() { return buf.size(); }

  /** Keeps the first length bytes as the message, readable from getInputStream. */
  public void setLength(int length)
  {
    byte[] all = buf.toByteArray();
    in = new ByteArrayInputStream(all, 0, Math.min(length, all.length));
  }

  /** The bytes of the message; reset() goes back to their start. */
  public InputStream getInputStream()
  {
    if (in == null) setLength(getLength());
    return in;
  }

  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  private ByteArrayInputStream in;
}
