package com.tridium.nmilestone.messages;

import com.tridium.ndriver.comm.LinkMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Link message for Milestone replies. A reply ends either
 * with a NUL character (\x00) or with an empty line (CRLFCRLF).
 */
public class MilestoneTcpLinkMessage
  extends LinkMessage
{
  //////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////
  public MilestoneTcpLinkMessage(int timeout)
  {
    super(timeout);
  }

  /**
   * Reads one reply, up to a NUL or CRLFCRLF.
   * @overridden
   */
  public boolean receive(InputStream in)
    throws Exception
  {
    OutputStream out = getOutputStream();
    int ch;
    boolean endOfInput = false;
    
    while (!endOfInput)
    {
      try
      {
        ch = in.read();
      }
      catch (SocketTimeoutException ste)
      {
        // A timeout discards nothing already written to the buffer, but the call still reports
        // that no message was received.
        return false;  // didn't find a message yet
      }
      
      if (ch < 0)
      {
        return false;  // didn't find a message yet
      }
      
      out.write((char)ch);
      if ((char)ch == '\0')  // found NUL!
      {
        endOfInput = true; 
      }
      
      // This reads a byte ahead. A lone CR followed by another byte drops that byte, because it is
      // never written.
      if (ch == '\r' && in.read() == '\n')  // << CRLF >>
      {
        out.write('\n');
        int nextChar = in.read();
        // At end of stream nextChar is -1, and it is still written as a char.
        out.write((char)nextChar);
        if (nextChar == '\r')  // << CRLFCR >>
        {
          if (in.read() == '\n')  // << CRLFCRLF >>
          {
            out.write('\n');
            endOfInput = true;
          }
        }
        else
          if (nextChar == 0)  // << CRLF/NUL >>
          {
            endOfInput = true;
          }
      }
    }

    if (getLength() <= 0)
    {
      return false;  // didn't find a message yet
    }

    // Re-setting the current length is needed for readStream and writeStream.
    setLength(getLength());  // this is for readStream / writeStream
 
    return true;    // a message was received
  }

}
