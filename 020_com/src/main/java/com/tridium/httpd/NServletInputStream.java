/*
 * Presents a request body to a servlet as a stream in one of three modes: bounded by a byte count,
 * chunked transfer coding, or unbounded pass-through. read picks the mode, chunkRead decodes the
 * chunk framing, and the finished flag records that the end was reached so readFully can drain
 * whatever body is left.
 */
package com.tridium.httpd;

import com.tridium.net.HttpHeader;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * NServletInputStream
 *
 */
public class NServletInputStream
  extends ServletInputStream
{
  /**
   * Initialize member fields.
   */
  private final void initFields()
  {
    finished = false;
  }

  /**
   * Create an input stream form an input stream with a finite length.
   */
  public NServletInputStream(InputStream proxyIn, int maxBytes)
  {
    initFields();
    in = proxyIn;
    this.maxBytes = maxBytes;
    // A negative maxBytes means no limit; the stream then reads until the underlying stream ends.
    finiteLength = maxBytes >= 0;
    chunked = false;
  }

  /**
   * Create an input stream form an input stream, optionally chunked,
   * with no length limit.
   */
  public NServletInputStream(InputStream proxyIn, boolean chunked)
  {
    initFields();
    in = proxyIn;
    this.chunked     = chunked;
    this.finiteLength = false;
  }

  public int read()
    throws IOException
  {
    // Example: with maxBytes 3, the fourth call sees bytesRead == 3 and returns -1.
    if ((finiteLength) && (bytesRead == maxBytes))
    {
      finished = true;
      return -1;
    }

    int b;
    if (!chunked) b = in.read();
    else b = chunkRead();
    if (finiteLength) ++bytesRead;

    return b;
  }

  /**
   * Read from a chunk stream.
   */
  protected int chunkRead()
    throws IOException
  {
    if (lastChunk)
    {
      finished = true;
      return -1;
    }

    // At a chunk boundary, reads the hex size line up to CR LF; "1a" gives 26 bytes. The line must
    // be pure hex or parseInt throws.
    if (chunkRemaining == 0)
    {
      StringBuffer sb = new StringBuffer(8);
      int b = in.read();
      while ((b != -1) && (b != '\r'))
      {
        sb.append((char)b);
        b = in.read();
      }
      match(b, '\r');
      match(in.read(), '\n');

      int len = Integer.parseInt(sb.toString(), 16);
      if (len < 0)
        throw new IOException("Invalid chunk size " + len + '.');
      // A zero size marks the last chunk; the trailer headers after it are consumed before end of
      // stream is reported.
      if (len == 0)
      {
        readFooter();
        lastChunk = true;
        finished = true;
        return -1;
      }
      chunkRemaining = len;
    }

    int b = in.read();
    if (b == -1)
      throw new IOException("Unexpected end of stream within chunk.");
    // After the last data byte of a chunk, its closing CR LF is consumed so the next call starts
    // on a size line.
    if (--chunkRemaining == 0)
    {
      match(in.read(), '\r');
      match(in.read(), '\n');
    }

    return b;
  }

  protected void readFooter()
    throws IOException
  {
    entityHeaders = new HttpHeader();
    entityHeaders.read(in);
  }

  protected void match(int b, int c)
    throws IOException
  {
    if (b != c)
    {
      // b and c are reported as character codes.
      throw new IOException("Expecting " + c + " but got " + b + '.');
    }
  }

  public void readFully()
  {
    try
    {
      if (finished) return;
      do
      {
        // Reads and discards until the end of the body; errors are printed, not thrown.
        if (finished) return;
      } while (read() != -1);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private InputStream in;
  private boolean finiteLength;    // bounded by maxBytes
  private boolean chunked;         // chunked tranfer-encoding
  private int maxBytes;
  private int bytesRead;
  private int chunkRemaining;      // bytes left in the current chunk
  private boolean lastChunk;       // zero length chunk read
  private HttpHeader entityHeaders;
  private boolean finished;        // all read

}
