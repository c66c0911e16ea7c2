/*
 * Buffers a servlet's response body and writes the response headers ahead of it at commit time. In
 * fixed-length mode the headers go out on the first buffer flush and writes beyond the content
 * length are refused; in chunked or gzip mode the headers are written to the raw stream at
 * construction, body bytes go through the wrapping stream, and there is no length limit (max -1).
 * writeBuffer is the single place where headers, buffered bytes and the flush reach the output.
 */
package com.tridium.httpd;

import com.tridium.net.ChunkedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * NServletOutputStream
 *
 */
public class NServletOutputStream
  extends ServletOutputStream
{
  /**
   * Initalize member fields
   */
  private final void initFields()
  {
    committed = false;
    count = 0;
    total = 0;
  }

  /**
   * Constructor for a finite content length stream.
   */
  public NServletOutputStream(HttpResponse res,
                              OutputStream proxyOut,
                              int length, int bufSize)
  {
    initFields();
    this.res = res;
    out = proxyOut;
    // Content length to enforce; total may never exceed it.
    max = length;
    buf = new byte[bufSize];
  }

  /**
   * Construct for a chunked stream.
   */
  public NServletOutputStream(HttpResponse res,
                              OutputStream proxyOut,
                              ChunkedOutputStream chunkOut)
  {
    initFields();
    this.res = res;
    out = chunkOut;
    max = -1;
    // Headers are written now to the raw proxyOut, so they are not chunk-encoded; marking the
    // stream committed keeps writeBuffer from writing them again to chunkOut.
    committed = true;
    buf = new byte[chunkOut.getChunkSize()];
    try
    {
      res.write(proxyOut);
    }
    catch(IOException ioe)
    {
      // A failure writing headers is only printed; the stream stays committed.
      ioe.printStackTrace();
    }

  }

  /**
   * Construct for a gzip encoded stream.
   */
  public NServletOutputStream(HttpResponse res,
                              OutputStream proxyOut,
                              GZIPOutputStream gzipOut,
                              int bufSize)
  {
    initFields();
    this.res = res;
    // As with the chunked form, headers go uncompressed to proxyOut and only the body passes
    // through gzipOut.
    out = gzipOut;
    max = -1;
    this.committed = true;
    buf = new byte[bufSize];
    try
    {
      res.write(proxyOut);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
  }

  /**
   * Return the current buffer size.
   */
  public int getBufferSize()
  {
    return buf.length;
  }

  /**
   * Set the buffser size.
   */
  public void setBufferSize(int size)
  {
    // The new array replaces the old one, so resizing is only allowed before commit.
    if (committed) throw new IllegalStateException("Response already committed.");
    buf = new byte[size];
  }

  /**
   * Return true if the response is committed.
   */
  public boolean isCommitted()
  {
    return committed;
  }

  /**
   * Reset the buffer.
   */
  public void resetBuffer()
  {
    if (committed) throw new IllegalStateException("Response already committed.");
    // Discards buffered bytes and restarts the content-length count.
    count = 0;
    total = 0;
  }

  /**
   * Return the number of bytes written out thus far.
   */
  public int getBytesWritten()
  {
    // Counts every byte accepted, including those still in the buffer.
    return total;
  }

  /**
   * Flush the stream. This will trigger a commit.
   */
  public void flush()
    throws IOException
  {
    writeBuffer();
  }

  /**
   * Write a character.
   */
  public void write(int b)
    throws IOException
  {
    // Example: with max 10, the eleventh byte finds total == 10 and is refused.
    if (max == total)
    {
      IOException ie = new IOException("Attempt to write past contentLength=" + max);
      ie.printStackTrace();
      throw ie;
    }
    total++;
    // A full buffer is written out before the byte is stored.
    if (count >= buf.length) writeBuffer();
    buf[count++] = (byte)b;
  }

  /**
   * Write an array of bytes.
   */
  public void write(byte[] b, int offset, int length)
    throws IOException
  {
    // Example: max 100, total 95, length 10 gives 105 and is refused, leaving total unchanged.
    if (max != -1 && (total+length) > max)
    {
      IOException ie = new IOException("Attempt to write past contentLength=" + max);
      ie.printStackTrace();
      throw ie;
    }
    total += length;

    // Blocks at least as large as the buffer bypass it, but buffered bytes are written first to
    // keep the order.
    if (length >= buf.length)
    {
      writeBuffer();
      out.write(b, offset, length);
    }
    else
    {
      // Example: buffer 8, count 6, length 4 does not fit the 2 free bytes, so the buffer is
      // written and the block copied at offset 0.
      if (length > (buf.length - count)) writeBuffer();
      System.arraycopy(b, offset, buf, count, length);
      count += length;
    }
  }

  /**
   * Write an array of bytes.
   */
  public void write(byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }

  /**
   * Write out the buffer.
   */
  private final void writeBuffer()
    throws IOException
  {
    if (!committed)
    {
      committed = true;
      // Headers go out exactly once, before the first body bytes.
      res.write(out);
    }
    if (count > 0)
    {
      out.write(buf, 0, count);
      count = 0;
    }
    // Flushes even when the buffer was empty, so flush always reaches the underlying stream.
    out.flush();
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private HttpResponse res;
  private OutputStream out;
  private byte[] buf;
  private int count;
  private int total;
  private int max;
  private boolean committed;

}
