/*
 * Adapts the generic MJPEG decoder to Milestone streams by reading a text header before each JPEG.
 * readVideoFrameHeader reads lines until one starts with "Current:" and uses its number as the
 * frame time. After that, the superclass locates the start of the JPEG.
 */
package com.tridium.nmilestone;

import com.tridium.videoDriver.videoStream.decoder.GenericMjpegDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import javax.baja.sys.BAbsTime;

public class MilestoneMjpegVideoDecoder
  extends GenericMjpegDecoder
{

  protected void readUntilStartOfJpeg_driverSpecific(VidFrame frame)
    throws IOException
  {
    // The header must be consumed first so that the superclass's search for the JPEG start begins
    // after it.
    readVideoFrameHeader(frame);
    super.readUntilStartOfJpeg_driverSpecific(frame);
  }

  public void readVideoFrameHeader(VidFrame frame)
    throws IOException
  {
    if (lineNumberReader == null)
    {
      // Created on first use and reused; it reads one byte at a time so no JPEG data is
      // consumed ahead of the header.
      lineNumberReader = new LineNumberReader(new Reader()
      {
        public int read(char[] cbuf, int off, int len) throws IOException
        {
          if (len == 0) return 0;
          int b = videoIn.read();
          if (b < 0) return -1;
          cbuf[off] = (char)b;
          return 1;
        }
        public void close() {}
      }, 1);
    }
    
    long ts = -1;
    String line = lineNumberReader.readLine();
    for ( ; ts == -1; line = lineNumberReader.readLine())
    {
      if (line.startsWith("Current:"))
      {
        // The text after the 8-character prefix is trimmed and parsed. For example, "Current:
        // 1500" gives 1500, and a non-numeric value throws NumberFormatException.
        ts = Long.parseLong(line.substring(8).trim());
        break;
      }
    }

    if (ts != -1)
    {
      frame.timeIndex = BAbsTime.make(ts);
    }
    else
    {
      throw new IllegalStateException("Error reading milestone image header.");
    }
  }

  protected LineNumberReader lineNumberReader;

}
