// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ChunkedOutputStream writes the "chunked" transfer coding of
 * HTTP/1.1: bytes are gathered up to the chunk size and sent as
 * "size-in-hex CRLF data CRLF"; close() sends what is left and the
 * last chunk "0 CRLF CRLF".  The stream beneath stays open, since
 * the connection carries the next response.
 */
public class ChunkedOutputStream
  extends OutputStream
{
  public ChunkedOutputStream(OutputStream out, int chunkSize)
  {
    if (chunkSize <= 0) throw new IllegalArgumentException("chunkSize " + chunkSize);
    this.out = out;
    this.buf = new byte[chunkSize];
  }

  public int getChunkSize()
  {
    return buf.length;
  }

  public void write(int b)
    throws IOException
  {
    if (closed) throw new IOException("Stream closed");
    if (count == buf.length) writeChunk();
    buf[count++] = (byte)b;
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if (closed) throw new IOException("Stream closed");
    while (len > 0)
    {
      if (count == buf.length) writeChunk();
      int n = Math.min(len, buf.length - count);
      System.arraycopy(b, off, buf, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  public void flush()
    throws IOException
  {
    if (closed) return;
    writeChunk();
    out.flush();
  }

  public void close()
    throws IOException
  {
    if (closed) return;
    writeChunk();
    out.write(LAST);
    out.flush();
    closed = true;
  }

  private void writeChunk()
    throws IOException
  {
    if (count == 0) return;
    out.write((Integer.toHexString(count) + "\r\n").getBytes("ISO-8859-1"));
    out.write(buf, 0, count);
    out.write(CRLF);
    count = 0;
  }

  static final byte[] CRLF = { '\r', '\n' };
  static final byte[] LAST = { '0', '\r', '\n', '\r', '\n' };

  private OutputStream out;
  private byte[] buf;
  private int count;
  private boolean closed;
}
