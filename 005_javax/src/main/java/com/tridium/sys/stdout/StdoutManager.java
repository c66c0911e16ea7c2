/*
 * Replaces System.out with itself at construction. Each write is forwarded to the original stream,
 * and the bytes are also copied into an 8192-byte ring buffer so a spy page can show recent
 * output. pos marks the next slot to fill, and every buffer access locks the array. getBuffer
 * unrolls the ring oldest-first, and SpyPage drops zero bytes from unfilled slots and HTML-encodes
 * the rest.
 */
package com.tridium.sys.stdout;

import com.tridium.encode.HtmlEncoder;

import java.io.PrintStream;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * StdoutManager acts like a PrintStream and captures
 * the last N output bytes to be viewed from spy.
 *
 */
public class StdoutManager
  extends PrintStream
{

  public final void flush()
  {
    out.flush();
  }

  public final void write(int i)
  {
    out.write(i);

    synchronized(like)
    {
      like[pos] = (byte)(i & 0xff);
      pos = (pos+1) % like.length;
    }
  }

  public final void write(byte[] b)
  {
    write(b, 0, b.length);
  }

  public final void write(byte[] b, int offset, int len)
  {
    out.write(b, offset, len);

    synchronized(like)
    {
      int avail;
      // Only the last like.length bytes can survive. For example, len 10000 skips the first 1808
      // bytes and keeps 8192.
      if (len > like.length)
      {
        int skip = len - like.length;
        offset += skip;
        len = like.length;
      }

      avail = Math.min(len, like.length-pos);
      if (avail == len)
      {
        System.arraycopy(b, offset, like,  pos, len);
        pos = (pos + len) % like.length;
      }
      else
      {
        // Wrap case example: pos 8000 and len 500 give 192 bytes to the end of the array, then
        // avail becomes 308 bytes copied to the start, and pos becomes 308.
        avail = len - avail;
        System.arraycopy(b, offset, like,  pos, len-avail);
        System.arraycopy(b, offset+(len-avail), like, 0, avail);
        pos = avail;
      }
    }
  }

  // returns a temporary copy of the contents in the circular buffer
  public byte[] getBuffer()
  {
    byte[] temp;
    synchronized(like)
    {
      temp = new byte[like.length];
      // The oldest byte sits at pos, so copying from pos to the end first and then from 0 to pos
      // gives the output in write order.
      System.arraycopy(like, pos, temp, 0, like.length-pos);
      System.arraycopy(like, 0, temp, like.length-pos, pos);
    }
    return temp;
  }

  public void postInit()
  {
  }

  public class SpyPage
  extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      if (Sys.getStation() != null) out.w("<b>Station</b> ").w(Sys.getStation().getStationName()).w(" | ");
      out.w("<b>Time</b> ").w(Clock.time());
      out.w("<hr>\n");
      out.w("<pre>\n");

      byte[] b = getBuffer();
      StringBuffer sb = new StringBuffer();
      // Each byte becomes one char, and zero bytes are dropped.
      for(int i=0; i<b.length; ++i)
        if (b[i] != 0) sb.append((char)b[i]);
      
      String s = sb.toString();
      s = HtmlEncoder.encode(s);
      out.w(s);

      out.w("</pre>\n");
    }

    final StdoutManager stdoutManager = StdoutManager.this;
  }

  private final void init()
  {
    x = 10;
    like = new byte[8192];
    pos = 0;
  }

  public StdoutManager()
  {
    super(System.out);
    init();

    // The original stream is captured before setOut installs this object; forwarding through
    // System.out after that would call back into this object.
    out = System.out;

    System.setOut(this);
  }

  public int x;
  private byte[] like;
  private int pos;  // where the next byte is circularly appended in like

  public final PrintStream out;

}
