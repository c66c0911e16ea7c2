package org.gardenor.ffmpeg.videoDriver;

import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;
import com.tridium.videoDriver.videoStream.decoder.IVideoImagePainter;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;
import com.tridium.videoDriver.videoStream.decoder.VideoDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.ui.BWidget;

import org.gardenor.ffmpeg.FfmpegLexicon;
import org.gardenor.ffmpeg.enums.BCodecIdEnum;
import org.gardenor.ffmpeg.enums.BFfmpegLogLevel;
import org.gardenor.ffmpeg.enums.BPixelFormatEnum;
import org.gardenor.ffmpeg.libavcodec.FfmpegAVCodec;
import org.gardenor.ffmpeg.libavcodec.FfmpegAVCodecContext;
import org.gardenor.ffmpeg.libavcodec.FfmpegAVFrame;
import org.gardenor.ffmpeg.libavcodec.FfmpegAvCodecUtil;
import org.gardenor.ffmpeg.swscale.FfmpegSwScaleUtil;
import org.gardenor.ffmpeg.swscale.FfmpegSwsContext;

/**
 * FfmpegVideoDecoder is a base class for decoders that use
 * the ffmpeg codecs to do the actual video decoding.
 */
public abstract class FfmpegVideoDecoder
         extends VideoDecoder
      implements IVideoImagePainter

{

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  /**
   * Number of milliseconds to show the "decoding compliments of FFmpeg" message
   * on the video player when it isn't fading.
   */
  public static final int SHOW_FFMPEG_LOGO_WITHOUT_FADE_DURATION = 2000;
  /**
   * Number of milliseconds to fade the "decoding compliments of FFmpeg"
   * text on out of the video player.
   */
  public static final int SHOW_FFMPEG_LOGO_WITH_FADE_DURATION = 2000;
  
  /**
   * The buffer passed to <code>FfmpegAvCodecUtil.avcodec_decode_video</code> is padded
   * with <code>FF_INPUT_BUFFER_PADDING_SIZE</code> extra bytes.
   * <code>FF_INPUT_BUFFER_PADDING_SIZE</code> is defined as 8.
   */
  public static final int FF_INPUT_BUFFER_PADDING_SIZE = 8 ;
  /**
   * All-zero bytes, appended after each encoded frame before it is decoded.
   */
  public static final byte[] FF_INPUT_BUFFER_PADDING = new byte[FF_INPUT_BUFFER_PADDING_SIZE];
  
   /**
   * logger 
   */
  public static final Log log = Log.getLog("ffmpeg.videoDecoder");
  public static final Log nativeLog = Log.getLog("ffmpeg.nativeDecoder");
  
  /**
   * image to display when the video stream cannot be accessed for some reason
   */
  public static final BImage FFMPEG_DISCONNECTED_IMAGE = 
   BImage.make("module://ffmpeg/images/VideoStreamDisconnected.png");
  
  public static final int FFMPEG_LOGO_BACKGROUND_RED = 50;
  public static final int FFMPEG_LOGO_FOREGROUND_RED = 255;
  public static final int FFMPEG_LOGO_BACKGROUND_GREEN = 50;
  public static final int FFMPEG_LOGO_FOREGROUND_GREEN = 255;
  public static final int FFMPEG_LOGO_BACKGROUND_BLUE = 50;
  public static final int FFMPEG_LOGO_FOREGROUND_BLUE = 255;
  public static final int FFMPEG_LOGO_INITIAL_BACKGROUND_ALPHA = 50;
  public static final int FFMPEG_LOGO_INITIAL_FOREGROUND_ALPHA = 50;
  /**
   * -1 means the logo has not been timed yet (set in initDefaults). Otherwise it holds the
   * Clock.ticks() value used as the start of the logo display and fade.
   */
  protected long ticksWhenFfmpegLogoFirstShown;
  
  protected FfmpegAVCodecContext avDecoderContext;
  protected FfmpegAVCodec        avDecoderCodec;
  /**
   * The most recent frame decoded from the video stream.
   */
  protected FfmpegAVFrame mostRecentRawDecodedFfmpegFrame;
  
  /**
   * Created lazily by finishInitializing once the first complete frame reveals the video size.
   * Until then it is null.
   */
  protected FfmpegSwsContext swsContext;
  protected int[] pixelBufferData;
  
  protected BCodecIdEnum decoderCodecToUse;
  protected BPixelFormatEnum destPixelFmt;
  /**
   * -1 until the size is read from the codec context after the first finished frame. The -1 is
   * what triggers finishInitializing in decodeFrame.
   */
  protected int videoWidth;
  protected int videoHeight;
  
  /**
   * Guards the native context, frame and sws context so that stopDecoding cannot free them while
   * decodeFrame is still using them.
   */
  private Object lock;

  //////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////
  
  protected void padBufferPerFfmpegDocumentationBeforeCallingAvCodecDecodeVideo(ByteBuffer buffer)
  {
    // Writes the padding after the data, so the buffer length grows by 8. decodeFrame records the
    // length before padding and passes only that count to the decoder.
    buffer.write(FF_INPUT_BUFFER_PADDING);
  }
  
  protected void autoDetermineVideoWidthAndHeight()
  {
    Size sz = FfmpegAvCodecUtil.avcodec_get_dimensions(
                avDecoderContext);
    
    videoWidth = (int)sz.width();
    videoHeight = (int)sz.height();
  }

  /**
   * Decodes one encoded frame into vf.image. The image is BImage.DEFAULT when native state is
   * missing, and null when the decoder needs more data before a picture is complete.
   */
  public void decodeFrame(VidFrame vf)
    throws Exception
  {
    boolean[] frameFinished = new boolean[1];
    ByteBuffer buf = vf.rawData;
    // Captured before padding so that the decoder is told the real data length. The padding bytes
    // only follow it in the array.
    int buflen = buf.getLength();
    padBufferPerFfmpegDocumentationBeforeCallingAvCodecDecodeVideo(buf);
    
    synchronized (lock) {
      // These handles are zero after a failed init, and after stopDecoding has freed them.
      if (avDecoderContext.isNull() ||
          mostRecentRawDecodedFfmpegFrame.isNull())
      {
        vf.image = BImage.DEFAULT;
        return;
      }
      
      // Convert video encoded frame to ffmpeg-raw format
      int retVal;
      retVal = 
        FfmpegAvCodecUtil.avcodec_decode_video(
          avDecoderContext,
          mostRecentRawDecodedFfmpegFrame,
          frameFinished,
          buf.getBytes(),
          buflen);
      if (log.isTraceOn())
        log.trace("retVal = " + retVal + " frameFinished = " + frameFinished[0]);
      
      // if we couldn't pull out an entire frame's worth of encoded data,
      // the frameFinished flag will be set to false. If this happens,
      // return from decodeFrame() so that this empty or defective
      // frame won't be displayed on the player, and wait until we've
      // accumulated enough video data to put together an entire frame 
      // before trying to decode.
      if (!frameFinished[0])
      {
        if (log.isTraceOn())
          log.trace("!frameFinished");
          
        vf.image = null;
        return;
      }
      
      // The first complete frame is the earliest point where the codec context knows the picture
      // size. Width, height, sws context and pixel buffer are all set up here, only once.
      if (videoWidth == -1 || videoHeight == -1)
        finishInitializing();
      
      // swsContext is null here only if finishInitializing was never reached; it would throw a
      // NullPointerException rather than fall back to DEFAULT.
      if (swsContext.isNull() ||
          mostRecentRawDecodedFfmpegFrame.isNull() ||
          pixelBufferData == null)
      {
        vf.image = BImage.DEFAULT;
        return;
      }
      
      // Convert ffmpeg-raw frame to the destination pixel format
      retVal = FfmpegSwScaleUtil.sws_Scale(swsContext, 
        mostRecentRawDecodedFfmpegFrame, 
        pixelBufferData, 
        videoWidth, 
        videoHeight, 
        destPixelFmt);
      if (retVal < 0)
      {
        throw new IllegalStateException("Unable to convert frame to " + 
          destPixelFmt + " retVal=" + retVal +").");
      }
    
      if (log.isTraceOn())
        log.trace("Got image pixels!!!");
        
    }
    

    // make a BImage based on the pixels
    BImage img = BImage.make(videoWidth,videoHeight);
    // Reads the shared pixel buffer outside the lock. A concurrent decodeFrame could overwrite it
    // while the image is being filled.
    img.setPixels(pixelBufferData);
  
    // attach the image to the frame
    vf.image = img;
  }
  
  /**
   * Native log level follows the nativeLog trace setting. Allocation, codec lookup and open each
   * throw IllegalStateException on failure, leaving the fields that were already set in place.
   */
  protected void initDecoder()
  {
    if (nativeLog.isTraceOn())
    {
      // enable debug logging in JNI native libs
      FfmpegAvCodecUtil.setLogLevel(BFfmpegLogLevel.debug);
    }
    else
    {
      // disable debug logging in JNI native libs
      FfmpegAvCodecUtil.setLogLevel(BFfmpegLogLevel.quiet);
    }
    
    // Setup decoder codec
    avDecoderContext = FfmpegAvCodecUtil.avcodec_alloc_context();
    if (avDecoderContext.isNull())
    {
      throw new IllegalStateException("Unable to allocate FFmpeg decoder codec context.");
    }
    avDecoderCodec = FfmpegAvCodecUtil.avcodec_find_decoder(decoderCodecToUse);
    if (avDecoderCodec.isNull())
    {
      throw new IllegalStateException("Unable to allocate FFmpeg decoder codec.");
    }
    
    int retCode = FfmpegAvCodecUtil.avcodec_open(avDecoderContext, avDecoderCodec);
    if (retCode < 0)
    {
      throw new IllegalStateException("Unable to open decoder codec " + decoderCodecToUse + ". " +
        "Return code " + retCode);
    }
  }
  
  protected void initSwsContext()
  {
    // The source format is fixed to YUV420P and the size is the same on both sides, so this
    // context only converts pixel format and never rescales.
    swsContext = FfmpegSwScaleUtil.sws_getContext(videoWidth,
                          videoHeight,
                          BPixelFormatEnum.ffmpeg_PIX_FMT_YUV420P,
                          videoWidth,
                          videoHeight,
                          destPixelFmt);
    if (swsContext == null || swsContext.isNull())
    {
      throw new IllegalStateException("Unable to initialize FFmpeg swsContext.");
    }
  }
  
  protected void initRawDecodedFfmpegFrame()
  {
    mostRecentRawDecodedFfmpegFrame = FfmpegAvCodecUtil.avcodec_alloc_frame();
    if (mostRecentRawDecodedFfmpegFrame.isNull())
    {
      throw new IllegalStateException("Unable to allocate FFmpeg raw decode frame.");
    }
  }
  
  /**
   * The order matters: the size must be known before the sws context and the pixel buffer are
   * built from it.
   */
  protected void finishInitializing()
  {
    autoDetermineVideoWidthAndHeight();
    initSwsContext();
    initPixelBuffer();
  }
  
  protected void initPixelBuffer()
  {
    // One int per pixel, for example 640 * 480 gives 307200 entries. The product can overflow int
    // for very large dimensions.
    pixelBufferData = new int[videoWidth * videoHeight];
  }
  
  /**
   * @see VideoDecoder#init(BIVideoSource, BIVideoPlayer, BRelTime, IVideoSession)
   */
  public void init(BIVideoSource videoSource, 
                   BIVideoPlayer videoPlayer, 
                   BRelTime streamDurationReporterPollingInterval,
                   IVideoSession videoSession)
  {
    super.init(videoSource, videoPlayer, streamDurationReporterPollingInterval, videoSession);
    // Init libavcodec
    FfmpegAvCodecUtil.av_register_all();
  
    // With no codec given, the decoder context and codec are never opened here. decodeFrame would
    // then fail on the null avDecoderContext unless a subclass sets it up.
    if (decoderCodecToUse != null)
      initDecoder();
    initRawDecodedFfmpegFrame();
  }
  
  public void stopDecoding(WaitForStopDecoding waiter)
  {
    super.stopDecoding(waiter);
    
    synchronized (lock)
    {
    
      // Clean up
      if (avDecoderContext != null && !avDecoderContext.isNull())
      {
        // The context is closed before it is freed.
        FfmpegAvCodecUtil.avcodec_close(avDecoderContext);
        FfmpegAvCodecUtil.av_free(avDecoderContext);
      }
  
      if (mostRecentRawDecodedFfmpegFrame != null && !mostRecentRawDecodedFfmpegFrame.isNull())
      {
        FfmpegAvCodecUtil.av_free(mostRecentRawDecodedFfmpegFrame);
      }
  
      // the sws context only exists once the first frame has been decoded
      if (swsContext != null && !swsContext.isNull())
      {
        FfmpegSwScaleUtil.sws_freeContext(swsContext);
      }
    
    }
  }
  
  /**
   * Reads the given number of bytes from the stream in chunks of at most
   * <code>readBuf.length</code> bytes and forwards each chunk to the data sink,
   * which may be a ByteBuffer, an OutputStream, a PrintWriter (hex dump) or null.
   * With <code>Integer.MAX_VALUE</code> it reads until the end of the stream.
   */
  public static void readBytesFromInputStream(Log log,
                                              InputStream is,
                                              byte[] readBuf,
                                              int numBytesToReadFromInputStream,
                                              Object dataSink)
    throws IOException
  {
    // Reads exactly numBytesToReadFromInputStream bytes, or until the end of the stream when
    // Integer.MAX_VALUE is given. Zero or a negative count reads nothing.
    if (log.isTraceOn())
      log.trace("Reading " + numBytesToReadFromInputStream + " data bytes");
    int totalBytesRead = 0;
    int numBytesLeftToRead = numBytesToReadFromInputStream;
    while (numBytesLeftToRead > 0)
    {
      int numBytesThisIteration = numBytesLeftToRead < readBuf.length ? numBytesLeftToRead : readBuf.length;
      
      int intNumBytesRead = is.read(readBuf,
                                 0,
                                 numBytesThisIteration);
      // Reaching the end of the stream always throws EOFException, even in the Integer.MAX_VALUE
      // read-to-end mode, so callers of that mode must expect it.
      if (intNumBytesRead == -1)
      {
        // end of stream
        throw new EOFException();
      }
      
      // A zero-byte read just loops again. It does not change the remaining count.
      if (intNumBytesRead == 0)
        continue;
        
      totalBytesRead = totalBytesRead + intNumBytesRead;
      // Integer.MAX_VALUE is treated as a sentinel for "read until EOF". The counter stays
      // positive so that the loop only ends through EOFException.
      if (numBytesToReadFromInputStream != Integer.MAX_VALUE)  // never decrement if we're just reading and dumping to nowhere
        numBytesLeftToRead = numBytesLeftToRead - intNumBytesRead;
      
      if (log.isTraceOn())
      {
        log.trace("<HexDump - Follows>");
        ByteArrayUtil.hexDump(readBuf,
                              0,
                              intNumBytesRead);
      }
      
      // Any other sink type, or null, simply discards the bytes.
      if (dataSink != null)
      {
        if (dataSink instanceof ByteBuffer)
        {
          ByteBuffer bb = (ByteBuffer)dataSink;
          bb.write(readBuf, 0, intNumBytesRead);
        }
        else if (dataSink instanceof OutputStream)
        {
          OutputStream os = (OutputStream)dataSink;
          os.write(readBuf, 0, intNumBytesRead);
          // Flushed after each chunk, so every chunk reaches the stream straight away.
          os.flush();
        }
        else if (dataSink instanceof PrintWriter)
        {
          PrintWriter pw = (PrintWriter)dataSink;
          ByteArrayUtil.hexDump(pw,
                                readBuf,
                                0,
                                intNumBytesRead);
        }
      }
    }

    if (log.isTraceOn())
    {
      log.trace("Finished reading " + totalBytesRead + " data bytes.");
    }
  }
  
    
  //////////////////////////////////////////////////////////////////////////
  // IVideoImagePainter
  //////////////////////////////////////////////////////////////////////////
  
  public void paintImage(Graphics g, BWidget playerWidget)
  {
    // Paints the FFmpeg credit message over the player. It shows at full alpha for 2000 ms, fades
    // over the next 2000 ms, and is no longer painted after 4000 ms in total.
    boolean desiredAlphasHaveChanged = false;
    
    int currBgAlpha = FFMPEG_LOGO_INITIAL_BACKGROUND_ALPHA;
    int currFgAlpha = FFMPEG_LOGO_INITIAL_FOREGROUND_ALPHA;
    
    // The widget property marks that this player has already shown the message. The first paint on
    // a widget always uses full alpha.
    if (playerWidget.getProperty("hasPaintedFfmpegLogoOnVideoPlayer") == null)
    {
      playerWidget.add("hasPaintedFfmpegLogoOnVideoPlayer", BBoolean.TRUE);
      desiredAlphasHaveChanged = true;
      currBgAlpha = FFMPEG_LOGO_INITIAL_BACKGROUND_ALPHA;
      currFgAlpha = FFMPEG_LOGO_INITIAL_FOREGROUND_ALPHA;
    }
    else
    {
      long now = Clock.ticks();
      // The first timed paint sets the start to 0 and paints nothing. Because 0 is not -1, the
      // next paint measures from tick 0 and is normally already past the 4000 ms window. Only the
      // -1 check further down would otherwise record the real start time.
      if (ticksWhenFfmpegLogoFirstShown == -1)
      {
        ticksWhenFfmpegLogoFirstShown = 0;
        desiredAlphasHaveChanged = false;
      }
      else if (now - ticksWhenFfmpegLogoFirstShown > SHOW_FFMPEG_LOGO_WITHOUT_FADE_DURATION + SHOW_FFMPEG_LOGO_WITH_FADE_DURATION)
      {
        desiredAlphasHaveChanged = false;
      }
      else if (now - ticksWhenFfmpegLogoFirstShown > SHOW_FFMPEG_LOGO_WITHOUT_FADE_DURATION)
      {
        desiredAlphasHaveChanged = true;
        // Fraction of the fade time still left. For example, 3000 ms after the start it is (4000 -
        // 3000) / 2000 = 0.5, which gives alpha 25 from 50.
        double fadePercentage = (ticksWhenFfmpegLogoFirstShown + SHOW_FFMPEG_LOGO_WITHOUT_FADE_DURATION + SHOW_FFMPEG_LOGO_WITH_FADE_DURATION - now) / (double)SHOW_FFMPEG_LOGO_WITH_FADE_DURATION;
        currBgAlpha = (int)(fadePercentage * FFMPEG_LOGO_INITIAL_BACKGROUND_ALPHA);
        currFgAlpha = (int)(fadePercentage * FFMPEG_LOGO_INITIAL_FOREGROUND_ALPHA);
      }
      else
      {
        desiredAlphasHaveChanged = true;
        currBgAlpha = FFMPEG_LOGO_INITIAL_BACKGROUND_ALPHA;
        currFgAlpha = FFMPEG_LOGO_INITIAL_FOREGROUND_ALPHA;
      }

    }

    
    double w = playerWidget.getWidth();
    double h = playerWidget.getHeight();

    if (desiredAlphasHaveChanged)
    {
      BBrush bgBrush = BBrush.makeSolid(BColor.make(FFMPEG_LOGO_BACKGROUND_RED, FFMPEG_LOGO_BACKGROUND_GREEN, FFMPEG_LOGO_BACKGROUND_BLUE, currBgAlpha));
      BBrush fgBrush = BBrush.makeSolid(BColor.make(FFMPEG_LOGO_FOREGROUND_RED, FFMPEG_LOGO_FOREGROUND_GREEN, FFMPEG_LOGO_FOREGROUND_BLUE, currFgAlpha));
      // Starts the display timer on the first paint that actually draws the message.
      if (ticksWhenFfmpegLogoFirstShown == -1)
        ticksWhenFfmpegLogoFirstShown = Clock.ticks();

      // paint the "decoding compliments of ffmpeg" message
      String packedMessage = FfmpegLexicon.LEX.get("decodingComplimentsOfFfmpeg", null); //$NON-NLS-1$
      // The message is painted only when the lexicon has a non-empty entry for the key.
      if (packedMessage != null && packedMessage.length() > 0)
      {
        try
        {
          // The graphics state is saved and restored around paintMessage, so its changes do not
          // carry over to later painting of the player.
          g.push();
          BVideoPlayer.paintMessage(g,
                                    packedMessage,
                                    Integer.MIN_VALUE,
                                    80,
                                    w,
                                    h,
                                    bgBrush,
                                    fgBrush);
        }
        finally
        {
          g.pop();
        }
      }
                       
    }
    
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
  
  private final void initDefaults()
  {
    // -1 acts as the "not yet known" sentinel for the logo timer and for the video size.
    ticksWhenFfmpegLogoFirstShown = -1;
    decoderCodecToUse = null;
    // BGRA is the default target format that frames are converted into before they become BImage
    // pixels.
    destPixelFmt = BPixelFormatEnum.ffmpeg_PIX_FMT_BGRA;
    videoWidth = -1;
    videoHeight = -1;
    lock = new Object();
  }
  
  /**
   * Used when the decoder needs to autodetect the video stream
   * characteristics before it can be decoded and begin playing
   */
  protected FfmpegVideoDecoder()
  {
    initDefaults();
    decoderCodecToUse = null;
  }

  /**
   * Used when the client needs to specify the video stream
   * characteristics before it can be decoded and begin playing
   */
  protected FfmpegVideoDecoder(BCodecIdEnum decoderCodecId)
  {
    initDefaults();
    decoderCodecToUse = decoderCodecId;
  }


}
