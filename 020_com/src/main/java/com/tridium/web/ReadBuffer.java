/*
 * Wraps an InputStream and copies every byte read in raw mode into a growable buffer. After
 * reread() the same bytes are returned again from the start, then reading continues from the
 * underlying stream. clear() forgets the recorded bytes and returns to raw recording.
 */
package com.tridium.web;

import java.io.IOException;
import java.io.InputStream;

/**
 * ReadBuffer records the bytes read from a stream so
 * they can be read again.
 *
 */
public class ReadBuffer extends InputStream
{
  public void reread() 
  {
    mode = READ_MODE_REREAD;                        

    readIndex = 0;
  }

  public void clear() 
  {
    mode = READ_MODE_RAW;                        

    readIndex = writeIndex = 0;
  }

  public int available() throws IOException
  {
    if (mode == READ_MODE_RAW)
    {
      return in.available();
    }
    else
    {
      // During replay, the unread recorded bytes count on top of what the stream reports.
      return writeIndex - readIndex + in.available();
    }

  }
  
  /**
   * @see java.io.InputStream#close()
   */
  public void close() throws IOException
  {
    in.close();
  }

  /**
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException
  {
    if (mode == READ_MODE_RAW)
    {
      // End of stream (-1) is not recorded, so a replay ends with the last
      // recorded byte.
      int c = in.read();
      if (c == -1) return c;
      if (writeIndex == bufsize) grow();
      buffer[writeIndex++] = (byte)c;                               
      return c;
    }
    else
    {
      if (readIndex == writeIndex)
      {
        // When the replay is exhausted, reading switches back to raw. New bytes are appended after
        // the recorded ones, so a later reread replays them all.
        mode = READ_MODE_RAW;
        return read();
      }
      else
      {
        // Masked to 0..255 so a stored byte of -1 is not mistaken for end of stream.
        return buffer[readIndex++] & 0xff;
      }
    }
  }
  
  /**
   * @see java.io.InputStream#markSupported()
   */
  public boolean markSupported()
  {
    return false;
  }

  private final void grow()
  {
    // Doubles the capacity, e.g. 512 to 1024 on the 513th recorded byte; only the filled part is
    // copied.
    bufsize = bufsize * 2;
    byte[] b = new byte[bufsize];
    System.arraycopy(buffer, 0, b, 0, writeIndex);
    buffer = b;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  InputStream in;
  
  byte[] buffer;
  int bufsize;

  int readIndex;
  int writeIndex;

  int mode;
  
  static final private int READ_MODE_RAW = 0;
  static final private int READ_MODE_REREAD = 1;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  public ReadBuffer(InputStream in)
  {
    this(in, 512);
  }
  public ReadBuffer(InputStream in, int maxSize)
  {
    this.in = in;
    // Capacity is the initial size, not a limit. Anything under 100 becomes 100, and the buffer
    // grows as needed.
    this.bufsize = maxSize < 100 ? 100 : maxSize;
    buffer = new byte[bufsize];
    readIndex = writeIndex = 0;
  }

}
