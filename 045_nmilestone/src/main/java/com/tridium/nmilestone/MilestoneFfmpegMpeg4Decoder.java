/*
 * Reads Milestone-framed video from a stream into VidFrame objects for an FFmpeg decoder.
 * readFrameData resets the shared frame buffer, points the frame at it and calls readData.
 * readData first has readVideoHeader scan for a binary header that gives the block size and frame
 * time, then copies the rest of the block into the buffer. Text headers met during the scan are
 * skipped line by line with readResponseLine. The buffers and header fields are instance state
 * reused on every frame.
 */
package com.tridium.nmilestone;

import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.log.Log;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.timezone.BTimeZone;

import org.gardenor.ffmpeg.enums.BCodecIdEnum;
import org.gardenor.ffmpeg.videoDriver.FfmpegVideoDecoder;

public class MilestoneFfmpegMpeg4Decoder
  extends FfmpegVideoDecoder
{
  public MilestoneFfmpegMpeg4Decoder(BCodecIdEnum codecIdEnum)
  {
    super(codecIdEnum);
  }

  public int getCameraNbrForMostRecentFrame()
  {
    return cameraNbrForMostRecentFrame;
  }

  public static final Log dataLog = Log.getLog("milestone.mp4Decoder");
  public static final BFacets SHOW_SECONDS = BFacets.make("showSeconds", BBoolean.TRUE);

  private InputStream helpGetInputStream()
  {
    // videoStream comes from the superclass, so every read in this class advances the same stream
    // position.
    return videoStream.getInputStream();
  }



  int dataHeaderDataType;
  int dataHeaderChannel;
  int dataHeaderDataBlockSize;
  int cameraNbrForMostRecentFrame;

  /**
   * Scratch array of 40960 bytes passed to readBytesFromInputStream.
   */
  byte readBuffer[] = new byte[1024 * 40];
  ByteBuffer videoFrameBuffer = new ByteBuffer();
  ByteBuffer dataHeaderBuffer = new ByteBuffer();
  ByteBuffer helperBuffer = new ByteBuffer();
  BufferedInputStream bufferedInput;

  void readDataHeader()
    throws IOException
  {
    dataHeaderBuffer.reset();
  }
  
  /**
   * Reads one CRLF-terminated line; a CR not followed by LF is kept in the line. The loop ends on
   * CRLF, end of stream (-1) or an exception; the last two return what was read.
   */
  protected String readResponseLine()
  {
    String line = "";
    try 
    {
      int in1 = 0;
      while (true) 
      {
        in1 = helpGetInputStream().read();
        if (in1 == -1)
        {
          break;
        }
        if (in1 == '\r') 
        {
          int in2 = helpGetInputStream().read();
          if (in2 == '\n')
          {
            break;
          }
          line += (char)in1;
          line += (char)in2;
        } 
        else
        {
          line += (char)in1;
        }
      }
    }
    catch (Exception ex) {} 
    return line;
  }

 
  
  void readVideoHeader(VidFrame frame)
    throws IOException
  {
    // Scan for a 0x00 0x10 marker; a CR instead starts a text header that is skipped up to its blank line
    do
    {
      int in = helpGetInputStream().read();
      int in2;
      switch (in) 
      {
        case -1:
          throw new IOException("End of stream");
        case 0:
          in2 = helpGetInputStream().read();
          if (in2 == 16)
          {
            // Reads four bytes as a big-endian size. For example, the bytes 00 00 01 20 give
            // 0x120, which is 288.
            dataHeaderDataBlockSize = (helpGetInputStream().read() << 24 | helpGetInputStream().read() << 16 | helpGetInputStream().read() << 8 | helpGetInputStream().read());
            int in5 = helpGetInputStream().read();
            int in6 = helpGetInputStream().read();
            // The next two bytes form a 16-bit selector. For 0x0a or 4, the header is read through
            // and the method returns. Any other value sets the block size to 0x20, and scanning
            // continues.
            int chxc1 = in5 << 8 | in6;
            switch (chxc1)
            {
              case 0x0a:
              case 04:
                // Skips four bytes, then reads eight more into the scratch array before the
                // timestamp.
                helpGetInputStream().read();
                helpGetInputStream().read();
                helpGetInputStream().read();
                helpGetInputStream().read();
                byte header[] = new byte[64];
                helpGetInputStream().read(header, 0, 8);
                // 8-byte big-endian timestamp
                long datetimeLong = 0;
                for (int i = 0 ; i < 8; i++)
                {
                  datetimeLong |= (long)helpGetInputStream().read() << (8 * (7 - i));
                  
                }
                // The 64-bit value is passed to BAbsTime.make with the UTC time zone.
                frame.timeIndex = BAbsTime.make(datetimeLong, BTimeZone.UTC);
                // Consumes four more bytes, so the next read by readData starts past the header.
                helpGetInputStream().read(header, 0, 4);
                return;
              default:
                dataHeaderDataBlockSize = 0x20;
            }
          }
          break;
        case 13:
          // Reads the byte after the CR, then skips lines until an empty one, which ends the text
          // header block.
          in2 = helpGetInputStream().read();
          String respLine = readResponseLine();
          while (!respLine.equals("")) 
          {
            respLine = readResponseLine();
          }
          break;
        default:
          break;
      }
    }
    while (true);
  }
  

  void readData(VidFrame frame)
    throws IOException
  {
    readVideoHeader(frame);
    // For a size of 0x120 (288), 288 − 32 = 256 payload bytes are read. Any size below 0x20 is
    // rejected, including the negative values produced when the top size byte is 0x80 or more.
    int dataBlockRemaining = dataHeaderDataBlockSize - 0x20;
    if (dataHeaderDataBlockSize < 0x20 || dataBlockRemaining < 0)
    {
      throw new IOException("Invalid data block size: " + dataHeaderDataBlockSize);
    }
    readBytesFromInputStream(dataLog, helpGetInputStream(), readBuffer, dataBlockRemaining, videoFrameBuffer);
  }
  public void readFrameData(VidFrame frame)
    throws Exception
  {
    // The same buffer object becomes every frame's rawData, so the next call overwrites the
    // previous frame's data.
    videoFrameBuffer.reset();
    frame.rawData = videoFrameBuffer;
    readData(frame);
  }
}
