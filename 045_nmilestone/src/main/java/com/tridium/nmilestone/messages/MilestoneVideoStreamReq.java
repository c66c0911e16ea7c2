/*
 * Builds the XML method calls sent to a Milestone server for live or recorded video of one camera,
 * and wraps the video socket as an IVideoStream. A caller sets the playback params, video source
 * and socket, writes the request with toOutputStream or toByteArray, then calls makeVideoStream.
 * Live mode consumes the reply header once and hands out the raw socket stream, while playback
 * modes wrap the socket in MilestonePlaybackInputStream. That stream parses each frame's header
 * and passes the header bytes, then the content bytes, to the reader. After every frame it sends a
 * new goto request whose time depends on the playback type and speed ordinal.
 */
package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.util.MilestoneReqUtil;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/**
 * Request for opening a video/jpeg stream from a Milestone server.
 *
 */
public class MilestoneVideoStreamReq
  extends MilestoneReq
{

  /**
   * Millisecond steps added to or subtracted from the last requested time in slowFwd and slowRew,
   * indexed by the playback speed ordinal; ordinal 0 steps 90 ms and ordinal 9 steps 5 ms. An
   * ordinal of 10 or more throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] SLOW_FWD_RWD_FACTOR_ARRAY =
    new int[] {  90,  80 ,  70 ,  60 ,  50 ,  40 ,  30 ,  20 , 10 , 5};

  /**
   * Millisecond jumps from the current frame time in fastFwd and fastRew, indexed by the playback
   * speed ordinal; ordinal 0 jumps 200 ms and ordinal 9 jumps 240000 ms, which is four minutes.
   */
  public static final int[] FFWD_RWD_FACTOR_ARRAY =
    new int[] { 200, 400, 600, 800, 1000, 3000, 6000, 60000, 120000, 240000};
  
  public MilestoneVideoStreamReq()
  {
  }

  ///////////////////////////////////////////////////////////////////////////
  // Messages API
  ///////////////////////////////////////////////////////////////////////////

  public Object getTag()
  {
    return "VideoStream";
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  public int getRequestId()
  {
    // -1 marks an id not yet assigned; the first call takes the next id from the camera counter
    // and later calls reuse it. Goto requests do not use this value; they draw a fresh id each
    // time.
    if (requestId == -1)
    {
      requestId = BMilestoneCamera.getNextVideoRequestId();
    }
    return requestId;
  }

  public void setRequestId(int id)
  {
    requestId = id;
  }

  public String getMilestoneCameraId()
  {
    return getMilestoneCamera().getCameraId();
  }

  public void consumeXmlReply(InputStream in)
    throws IOException
  {
    // Keeps a sliding window over the last four bytes read. The loop ends as soon as the window
    // holds two consecutive newlines at any position, or a full CRLFCRLF, leaving the socket
    // positioned at the first byte after the reply header.
    int data0 = in.read();
    int data1 = in.read();
    int data2 = in.read();
    int data3 = in.read();
    // Headers end with either \n\n or \r\n\r\n sequence.
    while (!((data0 == '\n') && (data1 == '\n')) &&
           !((data1 == '\n') && (data2 == '\n')) &&
           !((data2 == '\n') && (data3 == '\n')) &&
           !((data0 == '\r') && (data1 == '\n') &&
             (data2 == '\r') && (data3 == '\n'))
          )
    {
      data0 = data1;
      data1 = data2;
      data2 = data3;
      data3 = in.read();
      // An end of stream before a terminator is seen ends the wait with an EOFException instead of
      // looping on -1 forever.
      if (data3 == -1)
      {
        throw new EOFException("End of video input stream while reading reply header.");
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // OutputStream Messages
  ///////////////////////////////////////////////////////////////////////////

  public void setVideoSocket(Socket videoSocket) {
    this.videoSocket = videoSocket;
  }
  
  public IVideoStream makeVideoStream() {
    // Without a socket there is nothing to wrap, so null is returned and no reply is consumed.
    if (videoSocket == null) {
      return null;
    }
    if (getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.live)
    {
      try {
        // The live stream constructor blocks until the server's reply header has been read from
        // the socket; an IOException there surfaces as an unchecked BajaRuntimeException.
        return new MilestoneLiveVideoStream();
      }
      catch (IOException e) {
        throw new BajaRuntimeException(e);
      }
    }
    else {
      try {
        // Every non-live type, pause included, gets the parsing input stream, which the returned
        // playback stream exposes. If this constructor throws, playbackInputStream is left as it
        // was, null on first use.
        playbackInputStream = new MilestonePlaybackInputStream(this);
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      return new MilestonePlaybackStream();
    }
  }

  protected String getMilestoneCompressionRate()
  {
    // Maps the compression setting to the compressionrate value: none and high both give 100, low
    // gives 66 and medium gives 33. Any other value throws IllegalStateException, so
    // playbackParams must be set before the call.
    BVideoCompressionEnum compressionEnum = playbackParams.getCompression();
    if (compressionEnum == BVideoCompressionEnum.none)
    {
      return "100";  // max value
    }
    else if (compressionEnum == BVideoCompressionEnum.low)
    {
      return "66";
    }
    else if (compressionEnum == BVideoCompressionEnum.medium)
    {
      return "33";
    }
    else if (compressionEnum == BVideoCompressionEnum.high)
    {
      return "100";
    }
    else
    {
      throw new IllegalStateException("Unrecognized videoCompressionEnum: " + compressionEnum);
    }
  }

  protected String getMilestoneFrameRate()
  {
    // high maps to full, and any value other than medium or low also falls back to full.
    BVideoFrameRateEnum frameRateEnum = getPlaybackParams().getFrameRate();
    if (frameRateEnum == BVideoFrameRateEnum.high)
    {
      return "full";
    }
    else if (frameRateEnum == BVideoFrameRateEnum.medium)
    {
      return "medium";
    }
    else if (frameRateEnum == BVideoFrameRateEnum.low)
    {
      return "low";
    }
    else
    {
      return "full";
    }
  }

  public byte[] toByteArray()
  {
    BPlaybackParams playbackParameters = getPlaybackParams();
    // Live mode here always includes the compressionrate element, whereas toOutputStream omits it
    // for high compression; playback modes send a goto to the stored time index instead.
    if (playbackParameters.getPlaybackType() == BPlaybackTypeEnum.live)
    {
      // Request live stream
      String liveReq = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
          .append("<methodcall>")
          .append("<requestid>").append(getRequestId()).append("</requestid>")
          .append("<methodname>live</methodname>")
          .append("<sendinitialimage>no</sendinitialimage>")
          .toString();
      liveReq = new StringBuffer(liveReq)
          .append("<compressionrate>").append(getMilestoneCompressionRate()).append("</compressionrate>")
          .toString();
      // Lastly append the framerate.
      liveReq = new StringBuffer(liveReq)
          .append("<attributes FrameRate=\"").append(getMilestoneFrameRate()).append("\"/>")
          .append("</methodcall>\r\n\r\n")
          .toString();
      return liveReq.getBytes();
    }
    else
    {
      return getGotoReqXml(playbackParameters.getTimeIndex().getMillis());
    }
  }

  public boolean toOutputStream(OutputStream out)
  {
    PrintWriter pw = new PrintWriter(out);
    BPlaybackParams playbackParameters = getPlaybackParams();
    if (playbackParameters.getPlaybackType() == BPlaybackTypeEnum.live)
    {
      // Request live stream
      String liveReq = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
          .append("<methodcall>")
          .append("<requestid>").append(getRequestId()).append("</requestid>")
          .append("<methodname>live</methodname>")
          .append("<sendinitialimage>no</sendinitialimage>")
          .toString();
      // With high compression the compressionrate element is left out entirely.
      if (playbackParameters.getCompression() != BVideoCompressionEnum.high)
      {
        liveReq = new StringBuffer(liveReq)
            .append("<compressionrate>").append(getMilestoneCompressionRate()).append("</compressionrate>")
            .toString();
      }
      // Lastly append the framerate.
      liveReq = new StringBuffer(liveReq)
          .append("<attributes FrameRate=\"").append(getMilestoneFrameRate()).append("\"/>")
          .append("</methodcall>\r\n\r\n")
          .toString();
      
      pw.write(liveReq);
    }
    else
    {
      long timeIndex = playbackParameters.getTimeIndex().getMillis();
      pw.write(new String(getGotoReqXml(timeIndex)));
    }
    pw.flush();
    // The request is fully written and flushed before this returns, and the result is always
    // false.
    return false;
  }

  public String getGotoReqXmlString(long millis) {
    // Each goto draws a fresh request id rather than reusing getRequestId, so repeated frame
    // requests from the playback stream carry distinct ids.
    String header = new String(new StringBuffer(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<methodcall><requestid>")
        .append(BMilestoneCamera.getNextVideoRequestId())
        .append("</requestid><methodname>goto</methodname>")
        .toString());
    String gotoReq;
    // Rates other than 100, that is low 66 and medium 33, are sent as is; none and high, which
    // both map to 100, are sent as 90 instead.
    if (getMilestoneCompressionRate() != "100")
    {
      gotoReq = new StringBuffer(header)
          .append("<compressionrate>").append(getMilestoneCompressionRate()).append("</compressionrate>")
          .toString();
    }
    else
    {
      gotoReq = new StringBuffer(header)
          .append("<compressionrate>").append("90").append("</compressionrate>")  // Little farther than 66
          .toString();
    }
    // The time element carries the absolute target time in milliseconds, and the double CRLF ends
    // the message.
    gotoReq = new StringBuffer(gotoReq)
        .append("<time>").append(millis).append("</time>")
        .append("</methodcall>\r\n\r\n")
        .toString();
    return gotoReq;
  }

  public byte[] getGotoReqXml(long millis) {
    return getGotoReqXmlString(millis).getBytes();
  }

  /**
   * Throws ClassCastException if the video source is not a BMilestoneCamera.
   */
  public BMilestoneCamera getMilestoneCamera() { return (BMilestoneCamera) getVideoSource(); }
  

  public String getLiveConnectXml(String host, String port, boolean https)
  {
    // An empty database id leads to a ping of the camera before the id is read again. A failing
    // ping is only printed, and the connect XML is then built with whatever id the camera holds.
    if (getMilestoneCamera().getMilestoneDatabaseId().length() == 0) {
      try {
        getMilestoneCamera().doPing();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return MilestoneReqUtil.getCameraConnectXml(host, port,
                                                getMilestoneCamera().getMilestoneDatabaseId(),
                                                https);
  }

  ////////////////////////////////////////////////////////////////
  // Member Variables
  ////////////////////////////////////////////////////////////////

  private int requestId = -1;

  ///////////////////////////////////////////////////////////////////////////
  // Inner Class MilestoneLiveVideoStream
  ///////////////////////////////////////////////////////////////////////////

  public class MilestoneLiveVideoStream
    implements IVideoStream
  {
    public MilestoneLiveVideoStream()
      throws IOException
    {
      // Consuming the reply header here means the input stream handed out later starts at the
      // first byte after that header.
      consumeXmlReply(videoSocket.getInputStream());
    }
  
    public void closeVideoStream()
      throws IOException
    {
      // Closing the shared socket also ends the stream returned by getInputStream.
      videoSocket.close();
    }
  
    public InputStream getInputStream()
    {
      try
      {
        return videoSocket.getInputStream();
      }
      catch (IOException e)
      {
        throw new BajaRuntimeException(e);
      }
    }
  
    public BPlaybackParams getPlaybackParams()
    {
      return MilestoneVideoStreamReq.this.getPlaybackParams();
    }
  }  // MilestoneLiveVideoStream

  ///////////////////////////////////////////////////////////////////////////
  // Inner Class MilestonePlaybackStream
  ///////////////////////////////////////////////////////////////////////////

  public class MilestonePlaybackStream
    implements IVideoStream
  {
    public void closeVideoStream()
      throws IOException
    {
      videoSocket.close();
    }
  
    public InputStream getInputStream()
    {
      // Returns the stream built in makeVideoStream, which is null if its construction failed on
      // first use.
      return playbackInputStream;
    }
  
    public BPlaybackParams getPlaybackParams()
    {
      return MilestoneVideoStreamReq.this.getPlaybackParams();
    }
  }  // MilestonePlaybackStream

  ///////////////////////////////////////////////////////////////////////////
  // Inner Class MilestonePlaybackInputStream
  ///////////////////////////////////////////////////////////////////////////

  public static class MilestonePlaybackInputStream
    extends InputStream
  {
    /**
     * Captures the parent's socket input at construction, so the parent's videoSocket must already
     * be set.
     */
    public MilestonePlaybackInputStream(MilestoneVideoStreamReq videoStreamReqParent)
      throws IOException
    {
      super();
      videoStreamReq = videoStreamReqParent;
      videoSocketInput = videoStreamReq.videoSocket.getInputStream();
      headerBuf = new ByteBuffer();
    }
  
    public int read(byte[] data)
      throws IOException
    {
      return read(data, 0, data.length);
    }
  
    public int read(byte[] data, int position, int length)
      throws IOException
    {
      // Once a pause request has been seen, every read reports end of stream.
      if (paused)
      {
        return -1;
      }
      // Header bytes buffered by readVideoFrameHeader are drained first, then the frame's content
      // comes straight from the socket, then the next header is read. A single call never spans
      // header and content, so it may return fewer bytes than asked.
      if (headerBuf.available() > 0)
      {
        return headerBuf.read(data, position, length);
      }
      else if (remainingContentBytes > 0)
      {
        int numBytes = videoSocketInput.read(data, position, length);
        if (numBytes > 0)
        {
          remainingContentBytes -= numBytes;
          // The goto for the next frame goes out as soon as this frame's content is fully counted,
          // before its header is read.
          if (remainingContentBytes <= 0)
          {
            requestNextFrame();
          }
        }
        else
        {  // numBytes == -1 or 0: request the frame again
          // A read of 0 or -1 sends the goto again, and that 0 or -1 is still returned to the
          // caller.
          requestNextFrame();
        }
        return numBytes;
      }
      else
      {
        // Parsing refills headerBuf with the raw header bytes, so the caller receives the header
        // text ahead of the content.
        readVideoFrameHeader();
        return headerBuf.read(data, position, length);
      }
    }
  
    public int read()
      throws IOException
    {
      if (paused)
      {
        return -1;
      }
      if (headerBuf.available() > 0)
      {
        return headerBuf.read();
      }
      else if (remainingContentBytes > 0)
      {
        if (remainingContentBytes == contentLength) {
        }
        // The counter drops before the socket read, so an end of stream still counts as one
        // content byte; the next goto is sent only if the final byte actually arrived.
        remainingContentBytes--;
        int c = videoSocketInput.read();
        if ((c != -1) && (remainingContentBytes == 0))
        {
          requestNextFrame();
        }
        return c;
      }
      else
      {
        readVideoFrameHeader();
        return headerBuf.read();
      }
    }
    
    /**
     * Chooses the next goto time from the last header's times and the playback type, sends it, and
     * for non-play types sleeps out the rest of a 100 ms budget. Example in fastFwd at speed
     * ordinal 2 with Current 10000 and Next 10040: 10000 + 600 = 10600, which is not below 10040,
     * so 10600 is requested.
     */
    public void requestNextFrame()
      throws IOException
    {
      // This is the total number of milliseconds to complete an image request process, including due-time
      // calculation and simulation, and network latencies for request and response.
      long millis = 100L;
      long nextMillis;

      // Before any request has been made, the slow modes step from the current frame time.
      if (lastRequestedMillis == -1)
      {
        lastRequestedMillis = frameMillis;
      }

      long startTicks = Clock.ticks();
      if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.play)
      {
        // Play asks for a point 100 ms past the current frame, or the server's Next time if that
        // is later; for example, Current 5000 and Next 5200 gives 5200.
        nextMillis = frameMillis + 100;
        // To allow us to optimize frame set requests in some situations, without at least allowing the
        // next frame (at minumim), the system can miss seeking some frames.
        // For a little better efficiency, we try and ask for the next frame even when it may have been
        // requested via the system.
        if (nextMillis < nextFrameMillis)
        {
          nextMillis = nextFrameMillis;
        }
        // Records when the play request left, so readVideoFrameHeader can subtract the round trip
        // from its pacing sleep.
        ticksBeforeRequestingFrameInPlaybackMode = Clock.ticks();
        // Play mode is paced in readVideoFrameHeader instead
        millis = 0L;
      }
      else if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.fastFwd)
      {
        nextMillis = frameMillis + FFWD_RWD_FACTOR_ARRAY[videoStreamReq.getPlaybackParams().getPlaybackSpeed().getOrdinal()];

        // To allow us to optimize frame set requests in some situations, without at least allowing the
        // next frame (at minumim), the system can miss seeking some frames.
        if (nextMillis < nextFrameMillis)
        {
          nextMillis = nextFrameMillis;
        }
      }
      else if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.slowFwd)
      {
        // Slow modes step from the last requested time rather than from the frame returned, so the
        // target keeps advancing even if the server returns the same frame; for example, at
        // ordinal 0, 5000 becomes 5090.
        nextMillis = lastRequestedMillis + SLOW_FWD_RWD_FACTOR_ARRAY[videoStreamReq.getPlaybackParams().getPlaybackSpeed().getOrdinal()];
        // To allow us to optimize frame set requests in some situations, without at least allowing the
        // next frame (at minumim), the system can miss seeking some frames.
        if (nextMillis < nextFrameMillis)
        {
          // The clamp only takes effect when the requested time is more than 2 s before the next
          // frame.
          if ((nextFrameMillis - nextMillis) > 2000)
          {
            nextMillis = nextFrameMillis;
          }
        }
      }
      else if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.fastRew)
      {
        // Rewind mirrors fast forward: it jumps back from the current frame and uses the server's
        // Prev time if that is earlier than the jump.
        nextMillis = frameMillis - FFWD_RWD_FACTOR_ARRAY[videoStreamReq.getPlaybackParams().getPlaybackSpeed().getOrdinal()];

        // To allow us to optimize frame set requests in some situations, without at least allowing the
        // next frame (at minumim), the system can miss seeking some frames.
        if (nextMillis > prevFrameMillis)
        {
          nextMillis = prevFrameMillis;
        }
      }
      else if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.slowRew)
      {
        nextMillis = lastRequestedMillis - SLOW_FWD_RWD_FACTOR_ARRAY[videoStreamReq.getPlaybackParams().getPlaybackSpeed().getOrdinal()];
        // To allow us to optimize frame set requests in some situations, without at least allowing the
        // next frame (at minumim), the system can miss seeking some frames.
        if (nextMillis > prevFrameMillis)
        {
          // As in slowFwd, the Prev clamp applies only when the step would leave more than 2 s
          // between the target and the previous frame.
          if ((nextMillis - prevFrameMillis) > 2000)
          {
            nextMillis = prevFrameMillis;
          }
        }
      }
      else if (videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.pause)
      {
        // Pause sends nothing; the flag makes every later read return -1.
        paused = true;
        return;
      }
      else
      {
        // Any remaining type, such as live, ends here with an IllegalStateException.
        throw new IllegalStateException("The program should not have flowed to this line of code.");
      }
      
      String gotoReq = videoStreamReq.getGotoReqXmlString(nextMillis);
      // The target is recorded before the write, so the next slow step builds on it even if the
      // write throws.
      lastRequestedMillis = nextMillis;
      videoStreamReq.videoSocket.getOutputStream().write(gotoReq.getBytes());
      videoStreamReq.videoSocket.getOutputStream().flush();
      // This slows things down in the video to better simulate the real time Milestone video stream
      long endTicks = Clock.ticks();
      // millis is 100 for fast and slow modes and 0 for play, so only non-play modes sleep, and
      // only for the part of the 100 ms not yet spent. For example, 30 ms spent gives a 70 ms
      // sleep, while anything leaving 10 ms or less skips the sleep.
      if (millis - (endTicks - startTicks) > 10)
      {
        try
        {
          Thread.sleep(millis - (endTicks - startTicks));
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException("Interrupted while sleeping to simulate the real time Milestone video stream.");
        }
      }
    }

    /**
     * Every byte read, including the CRLF, is also copied into headerBuf so the reader later sees
     * the header verbatim; the returned string excludes the terminator and is trimmed. A bare LF
     * without a preceding CR does not end the line.
     */
    protected String readHeaderLine()
      throws IOException
    {
      StringBuffer buf = new StringBuffer();
      int data = videoSocketInput.read();
      int previous = -1;
      // Read until a "\r\n" line terminator; the terminator is not part of the line
      while ((data != '\n') || (previous != '\r'))
      {
        if (data == -1)
        {
          throw new EOFException("End of video input stream while reading line of text.");
        }
        headerBuf.write(data);
        buf.append((char)data);
        previous = data;
        data = videoSocketInput.read();
      }
      headerBuf.write(data);
      String line = buf.toString();
      return line.trim();
    }

    /**
     * Parses one frame header up to an empty line, recording Content-length and the Current, Next
     * and Prev times, then paces play mode. The first header counts as already past its
     * ImageResponse line; later headers keep reading until a line starting with ImageResponse, so
     * blank lines before it do not end the header.
     */
    public void readVideoFrameHeader()
      throws IOException
    {
      // Resetting to -1 lets the final check detect a header that had no Content-length line.
      contentLength = -1;
      remainingContentBytes = -1;
      String line = readHeaderLine();
      boolean processed = false;
      if (firstHeader)
      {
        processed = true;
        firstHeader = false;
      }
      while (!processed || ((line != null) && (line.length() > 0)))
      {
        if (line.startsWith("Content-length:"))
        {
          // Parses the text after the 15-character prefix; a non-numeric value throws
          // NumberFormatException.
          contentLength = Integer.parseInt(line.substring(15).trim());
          remainingContentBytes = contentLength;
        }
        else if (!processed && line.startsWith("ImageResponse"))
        {
          processed = true;
        }
        else if (line.startsWith("Current:"))
        {
          frameMillis = Long.parseLong(line.substring(8).trim());
        }
        else if (line.startsWith("Next:"))
        {
          nextFrameMillis = Long.parseLong(line.substring(5).trim());
        }
        else if (line.startsWith("Prev:"))
        {
          prevFrameMillis = Long.parseLong(line.substring(5).trim());
        }

        line = readHeaderLine();
      }
      // After the first timed play request, sleeps for the gap from Prev to Current minus the
      // round trip, capped at 1000 ms, skipped at 10 ms or less, and scaled by 0.8. Example:
      // Current 10000, Prev 9900 and a 40 ms round trip give 60 ms, so the sleep is 48 ms.
      if ((videoStreamReq.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.play)
          && (ticksBeforeRequestingFrameInPlaybackMode >= 0))
      {
        try
        {
          long ticksPassedInRoundTrip = (Clock.ticks() - ticksBeforeRequestingFrameInPlaybackMode);
          long sleepMillis = frameMillis - prevFrameMillis - ticksPassedInRoundTrip;
          if (sleepMillis > 1000)
          {
            sleepMillis = 1000;
          }
          if (sleepMillis > 10)  // below 10, the function seems to return immediately, and/or the value is silly
          {
            final double fudgeFactor = 0.8;  // An insane way to compensate for not having a tight loop the first time
            Thread.sleep(Math.round(fudgeFactor * sleepMillis));
          }
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException("Interrupted while sleeping to simulated Milestone playback timing.");
        }
      }
      // A header without Content-length would leave remainingContentBytes at -1, so this throws
      // rather than letting the next read fall back into header parsing.
      if (contentLength == -1)
      {
        throw new IllegalStateException("Error reading milestone image header.");
      }
    }
  
    /**
     * Input side of the parent's socket, from which both headers and content are read.
     */
    protected InputStream videoSocketInput;
    /**
     * Holds the raw bytes of the current header until the reader has consumed them.
     */
    protected ByteBuffer headerBuf;
    protected int contentLength = -1;
    /**
     * Content bytes of the current frame still to hand out; -1 or 0 means the next read parses a
     * new header.
     */
    protected int remainingContentBytes = -1;
    /**
     * frameMillis is the Current time from the last header; lastRequestedMillis is the last goto
     * target, and stays -1 until the first request.
     */
    protected long frameMillis = -1, lastRequestedMillis = -1;
    /**
     * Sentinels that keep the Next clamp, and the Prev clamp below, from firing until a header has
     * supplied those times.
     */
    protected long nextFrameMillis = Long.MIN_VALUE;
    protected long prevFrameMillis = Long.MAX_VALUE;
    protected boolean paused = false;
    /**
     * Stays -1 until the first play request, which keeps play pacing off for the first frame.
     */
    protected long ticksBeforeRequestingFrameInPlaybackMode = -1;
    /**
     * True only for the first header, which is parsed without waiting for an ImageResponse line.
     */
    protected boolean firstHeader = true;
    private final MilestoneVideoStreamReq videoStreamReq;
    public long lastDelta = -1;

  }  // MilestonePlaybackInputStream
  
  public void setPlaybackParams(BPlaybackParams playbackParams) {
    this.playbackParams = playbackParams;
  }
  
  public BPlaybackParams getPlaybackParams() {
    return playbackParams;
  }
  
  public void setVideoDestination(IVideoDestination videoDestination) {
    this.videoDestination = videoDestination;
  }
  
  public IVideoDestination getVideoDestination() {
    return videoDestination; 
  }

  public BIVideoSource getVideoSource()
  {
    return videoSource;
  }

  public void setVideoSource(BIVideoSource videoSource)
  {
    this.videoSource = videoSource;
  }

  /**
   * Set by setVideoSocket and shared by the request, both stream classes and the playback input
   * stream; closing it from either stream ends the session.
   */
  protected Socket videoSocket;
  protected BPlaybackParams playbackParams;
  protected BIVideoSource videoSource;
  protected IVideoDestination videoDestination;
  /**
   * Created by makeVideoStream for non-live types and handed out by MilestonePlaybackStream.
   */
  protected MilestonePlaybackInputStream playbackInputStream;

}
