// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * ChunkedInputStream reads a body in the "chunked" transfer coding
 * of HTTP/1.1 and gives its data bytes; after the last chunk the
 * trailer fields are kept as the entity headers.  Closing it leaves
 * the stream beneath open.
 */
public class ChunkedInputStream
  extends InputStream
{
  public ChunkedInputStream(InputStream in)
  {
    this.in = in;
  }

  public int read()
    throws IOException
  {
    if (!ensureChunk()) return -1;
    int b = in.read();
    if (b == -1) throw new IOException("Unexpected end of stream within chunk");
    if (--remaining == 0) endChunk();
    return b;
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (len == 0) return 0;
    if (!ensureChunk()) return -1;
    int n = in.read(b, off, Math.min(len, remaining));
    if (n == -1) throw new IOException("Unexpected end of stream within chunk");
    remaining -= n;
    if (remaining == 0) endChunk();
    return n;
  }

  public int available()
    throws IOException
  {
    if (finished) return 0;
    return Math.min(remaining, in.available());
  }

  public void close()
  {
  }

  /**
   * The trailer fields after the last chunk, or null until the
   * last chunk has been read.
   */
  public HttpHeader getEntityHeaders()
  {
    return entityHeaders;
  }

  private boolean ensureChunk()
    throws IOException
  {
    if (finished) return false;
    if (remaining > 0) return true;
    String line = HttpHeader.readLine(in);
    if (line == null) throw new IOException("Unexpected end of stream before chunk size");
    int semi = line.indexOf(';');
    if (semi >= 0) line = line.substring(0, semi);
    try
    {
      remaining = Integer.parseInt(line.trim(), 16);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid chunk size: " + line);
    }
    if (remaining < 0) throw new IOException("Invalid chunk size: " + line);
    if (remaining == 0)
    {
      finished = true;
      entityHeaders = new HttpHeader();
      entityHeaders.read(in);
      return false;
    }
    return true;
  }

  private void endChunk()
    throws IOException
  {
    int cr = in.read();
    int lf = in.read();
    if (cr != '\r' || lf != '\n') throw new IOException("Expecting CRLF after chunk data");
  }

  private InputStream in;
  private int remaining;
  private boolean finished;
  private HttpHeader entityHeaders;
}
