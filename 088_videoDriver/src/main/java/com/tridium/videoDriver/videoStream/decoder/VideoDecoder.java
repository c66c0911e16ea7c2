package com.tridium.videoDriver.videoStream.decoder;

import com.tridium.util.EscUtil;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.baja.driver.BDevice;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.util.CoalesceQueue;

/**
 * Base decoder that runs the decode loop on its own thread, with a second ReadFrame thread that
 * reads frames into a coalescing queue. Subclasses supply readFrameData and decodeFrame.
 */
public abstract class VideoDecoder
  implements IVideoDecoder, Runnable
{
  
  /**
   * Shared counter for myId across all decoders. It is not synchronized, so decoders constructed
   * concurrently may get the same id.
   */
  static int decodeId = 0;
  protected static int nextThreadId = 0;
  public static final BImage DISCONNECTED_IMAGE = BImage.make( "module://videoDriver/images/VideoStreamDisconnected.png" );
  public static final String MULTIPART_START_PATTERN = "multipart";
  public static final String CONTENT_TYPE_KEY = EscUtil.slot.escape( "content-type" );
  public static final String SINGLE_IMAGE_PATTERN = "image";
  
  protected static final Log log = Log.getLog("videoDriver.videoDecoder");
  protected static final Log keepAliveLog = Log.getLog("videoDriver.videoDecoder.keepAlive");
  
  int myId;
  
  protected BIVideoSource videoSource;
  protected Array waitForStopMonitors;
  protected IVideoStream videoStream;
  protected IVideoSession videoSession;
  protected InputStream videoIn;
  protected BRelTime stopDecodingTimeout;
  protected BAbsTime timeIndex;
  protected String httpContentType;
  protected String httpPushBoundary;
  protected BIVideoPlayer videoPlayer;
  protected long subscriptionTicks;
  protected boolean requestToStop;
  boolean singleImage;
  protected Thread decodeThread;
  protected IVideoMultistreamDecoder multistreamDecoder;

  
///////////////////////////////////////////////////////////////////////////
// Implement IVideoDecoder
///////////////////////////////////////////////////////////////////////////


  
  public IVideoMultistreamDecoder getMultistreamDecoder()
  {
    return multistreamDecoder;
  }

  public void setMultistreamDecoder(IVideoMultistreamDecoder multistreamDecoder)
  {
    this.multistreamDecoder = multistreamDecoder;
  }
  
  /**
   * Initialize the decoder.
   * 
   * @param videoSource - the video source we're streaming
   * @param videoPlayer - the video player, if any
   * @param stopDecodingTimeout - timeout we'll wait for a running decoder to stop.
   * @param videoSession - the video session
   */
  public void init(BIVideoSource videoSource, BIVideoPlayer videoPlayer, BRelTime stopDecodingTimeout, IVideoSession videoSession)
  {
    // Resets per-stream state so a reused decoder does not keep the content type, boundary or
    // input stream from an earlier stream.
    if (log.isTraceOn()) trace("init:" + getClass().getName());
    this.videoSource = videoSource;
    this.videoPlayer = videoPlayer;
    this.stopDecodingTimeout = stopDecodingTimeout;
    httpContentType = null;
    httpPushBoundary = null;
    timeIndex = BAbsTime.NULL;
    videoIn = null;
    videoStream = null;
    this.videoSession = videoSession;
  }
  
  /**
   * Has the decode thread been stopped?
   */
  public boolean isFinished()
  { 
    boolean result = false;
    if (decodeThread != null && !decodeThread.isAlive()) result = true;
    return result;
  }
  
  /**
   * Stop decoding as soon as possible. The supplied monitor, if any,
   * is notified when the decoder has actually stopped decoding.
   * 
   * @param waitForDecodeStopMonitor - monitor to notify when we're done.
   */
  public void stopDecoding(WaitForStopDecoding waitForDecodeStopMonitor)
  {
    if (log.isTraceOn()) 
      trace("### Somebody called 'stopDecoding'. Thread name=" + Thread.currentThread().getName());
    
    // Monitors added after notifyStopMonitors has already run are only notified if the thread is
    // not alive, via the check below.
    if (waitForDecodeStopMonitor != null) waitForStopMonitors.add(waitForDecodeStopMonitor);
    
    // Drop the reference to the video player.
    this.videoPlayer = null;
    
    // Alert the decoder that we don't want any more frames!
    requestToStop = true;
    
    // If the decoder thread is not alive so we can notify any interested parties right now
    if (decodeThread == null || !decodeThread.isAlive())
      notifyStopMonitors();
  }
  
  /**
   *  Send keep alive message to video source
   */
  public void keepAlive()
  {
    
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Receive video stream
  //////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Make an input stream for use in the decoding run loop. By default,
   * simply returns {code videoStream.getInputStream()}.
   * @param videoStream The video stream
   * @return InputStream
   */
  protected InputStream makeInputStreamForDecoder(IVideoStream videoStream)
  {
    return videoStream.getInputStream();
  }
  
  /**
   * Receive a new VideoStream object and save it.
   * 
   * If there is no run thread, start one.
   * 
   * @param videoStream - the video stream
   */
  public void receiveVideoStream(IVideoStream videoStream)
  {
    if (log.isTraceOn()) trace("receiveVideoStream");

    this.videoStream = videoStream;
    subscriptionTicks = Clock.ticks();
    // This is done before the null check, so the player is linked to this decoder even when no
    // stream arrives.
    if (videoPlayer != null) videoPlayer.setVideoDecoder(this);
    
    // if null, we are done
    if (videoStream == null)
    {
      if (log.isTraceOn()) log.trace("Cannot receive video stream, videoStream is null");
      return;
    }
    
    videoIn = makeInputStreamForDecoder(videoStream);

    // now, spawn the decoder thread
    if (videoPlayer != null && (decodeThread == null || !decodeThread.isAlive()))
    {
      // start the decode thread so we can show images in the video player display
      decodeThread = new Thread(this, "videoDriver.decode." + (++nextThreadId));
      decodeThread.start();
    }
  }
  
  /**
   * Default implementation.  Simply stop decoding.
   */
  public void videoStreamTimeout()
  {
    stopDecoding(null);
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Set/Get methods
  //////////////////////////////////////////////////////////////////////////////////////////

  
  public IVideoSession getVideoSession()
  {
    return videoSession;
  }
  
  /**
   * 
   * @return the video source. 
   */
  public BIVideoSource getVideoSource()
  {
    return videoSource;
  }
  
  /**
   * Extracts the http content type from the video stream. 
   * @return http content type, or null if not found
   */
  public String getHttpContentType()
  {
    if (httpContentType == null && videoStream != null)
    {
      // The header key is stored slot-escaped, so the value is unescaped before use.
      httpContentType = videoStream.getPlaybackParams().getHttpRspHeader().gets(CONTENT_TYPE_KEY, null);
      if (httpContentType != null) httpContentType = EscUtil.slot.unescape(httpContentType);
    }
    return httpContentType;
  }
  
  /**
   * Is the playback paused, i.e. is only a single image wanted?
   * @return true if the playback type is pause
   */
  public boolean isSingleImage()
  {
    boolean singleImage = false;
    // Throws NullPointerException if no stream has been received yet.
    if (videoStream.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.pause)
      singleImage = true;
    return singleImage;
  }  
  
  /**
   * Extracts the boundary from the http content type. 
   * @return boundary from http content type
   */
  public String getHttpPushBoundary()
  {
    // The result is cached after the first successful lookup. A header with no boundary leaves it
    // null, so it is looked up again on every call.
    if (httpPushBoundary == null)
    {
      String hct = getHttpContentType();
      if (hct != null)
      {
        // For a header ending in "boundary=abc", substring(idx+9) gives "abc". With the default
        // prefix and suffix the result is "\n--abc\n".
        int idx = hct.indexOf("boundary=");
        if (idx >= 0)
          httpPushBoundary = getImpliedBoundaryPrefix() + hct.substring(idx+9) + getImpliedBoundarySuffix();
      }
    }
    return httpPushBoundary;
  }
  
  /**
   * Helper to see if the mime content is multipart. 
   */
  public boolean isMultiPartMime()
  {
    String ct = getHttpContentType();
    return ct != null && ct.startsWith(MULTIPART_START_PATTERN);
  }
  
  /**
   * Based on the httpContentType video stream header, the implied boundary
   * prefix is different. Derived classes should override to specify
   * the implied prefix.
   * @return decoder specific prefix for boundary
   */
  protected String getImpliedBoundaryPrefix()
  {
    return "\n--";
  }
  
  /**
   * Based on the httpContentType video stream header, the implied packet boundary
   * suffix varies. Derived classes should override to specify
   * the implied suffix.
   * @return suffix for boundary
   */
  protected String getImpliedBoundarySuffix()
  {
    return "\n";
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Misc methods
  //////////////////////////////////////////////////////////////////////////////////////////  

  /**
   * Asynch read frame thread with frame q'ing.
   */
  private class ReadFrame
    implements Runnable
  {
    boolean done;
    CoalesceQueue q;
    
    public void run()
    {
      // Loops until closed or stopped. In single-image mode it stops after one frame. A read error
      // queues one error frame and then ends the loop.
      while (!done && !requestToStop)
      {
        final boolean gl = log.isTraceOn();
        VidFrame frame;
        try
        { 
          frameStarting();
          if (gl) trace(">>>> Calling updateImageFromStream()");
          frame = updateImageFromStream();
          if (gl) 
            if (frame != null) trace(">>>> updateImageFromStream success.");
            else 
              trace(">>>> updateImageFromStream returned null.");
          frameFinished();
        }
        catch (Throwable t)
        {
          // no point in continuing
          if (done || requestToStop)
            return;

          // log it
          if (gl) trace(">>>> updateImageFromStream threw :" + t, t);
          
          // init a frame with the error
          frame = initVidFrame();
          // The error is carried through the queue so that getFrame rethrows it on the decode
          // thread.
          frame.imageThrowable = t;
          
          // exit
          done = true;   
        }
        if (frame != null)
          q.enqueue(frame);
         
        if (singleImage)
          done = true; 
      }
      // Discards frames that were never consumed once a stop is requested.
      if (requestToStop)
        q.clear();
      if (log.isTraceOn()) trace(">>>> Exit ReadFrame");
    }
    
    VidFrame getFrame(int interframeMillis) 
      throws Throwable
    {
      // Waits at most interframeMillis. A null result means no frame arrived in time and is
      // reported as an IOException.
      VidFrame frame = (VidFrame) q.dequeue(interframeMillis);
      if (frame == null)
        throw new IOException("Timeout waiting for video frame from " + 
          videoSource.getSlotPathOrd());
      if (frame.imageThrowable != null)
        throw frame.imageThrowable;
      
      if (log.isTraceOn()) trace(">>>> return image ");
      return frame;
    }

    void close()
    {
      if (log.isTraceOn()) trace(">>>> close ");
      done = true;
      // Calls notify() without holding this object's monitor, which throws
      // IllegalMonitorStateException. The caller in run() swallows it, and done is already set by
      // then.
      notify();
    }
    
    void init()
    {
      done = false;
      q = new CoalesceQueue();
    }

    private ReadFrame()
    {
      init();
    }
  }
  
  /**
   * Read and decode the next video frame from the stream.
   * @return the decoded frame, or null if a stop was requested while reading.
   * @throws IOException - if a socket timeout (SocketTimeoutException) we'll need to handle it!
   */
  protected VidFrame updateImageFromStream()
    throws IOException, InterruptedIOException
  {
    VidFrame frame = initVidFrame();
    try
    {
      // read the video frame data
      readFrameData(frame);

      // decode the video frame
      decodeFrame(frame);
    }
    catch (Exception e)
    { 
      // if stop requested, expect issues and don't flag it
      if (requestToStop) return null;  
      if (e instanceof EOFException) throw (EOFException) e;
      throw new BajaRuntimeException("Unable to parse video frame", e);
    }

    return frame;
  }
  
  protected VidFrame initVidFrame() 
  {
    VidFrame frame = new VidFrame();
    return frame;
  }
  
  public abstract void readFrameData(VidFrame frame)
    throws Exception;
  
  public abstract void decodeFrame(VidFrame frame)
    throws Exception;
  
  /**
   * Process the new image from the video stream.  Default
   * behavior is to update the frame in the video player.
   */
  protected void processImageFromStream(VidFrame frame)
  {
    if (frame != null && frame.image != null && videoPlayer != null)
    {
      videoPlayer.updateVideoFrame(frame);    
    }
  }
  
  /**
   * Hook called before frame is processed. Derived decoders can hook in here.
   */
  protected void frameStarting() throws IOException
  {
  }

  /**
   * Hook called after frame is processed. Derived decoders can hook in here.
   */
  protected void frameFinished() throws IOException
  {
  }
  
  /**
   * Called when the run loop ends without an error. Default
   * only traces; can be overridden.
   */
  protected void gracefulEndOfVideoStream()
  {
    trace("gracefulEndOfVideoStream");
  }
    
  /**
   * Called once at the beginning of the run() method,
   * before streaming. Can be overriden to initialize/reset
   * datastructures
   */
  protected void initVideoStream()
  {
  }
  
  /**
   * Close input stream.
   */
  protected void closeStream()
  {
    if (log.isTraceOn()) trace(">> Calling closeStream()");
    if (videoStream != null)
    {
      try
      {
        videoStream.closeVideoStream();
      }
      catch (IOException ioe)
      {
        if (log.isTraceOn()) trace(">> Caught IOException while calling closeStream(): " + ioe);
      }
      videoStream = null;
    }
    // The "stream closed" message is skipped for a single paused image, so the still frame stays
    // visible.
    if (videoPlayer != null && !singleImage)
    {
      videoPlayer.setMessage( BVideoPlayback.LEX.getText("StreamClosed") );
    }
  }
  
  public boolean isStillBeingViewed()
  {
    boolean result = (videoPlayer != null && videoPlayer.isRunning());
    if (keepAliveLog.isTraceOn())
      keepAliveLog.trace("isStillBeingViewed = " + result);
    return result;
  } 
  
  public IVideoStream getVideoStream()
  {
    return videoStream;
  }

  /**
   * Returns this decoder.
   */
  public IVideoDecoder getVideoDecoder()
  {
    return this;
  }

  public BRelTime getStopDecodingTimeout()
  {
    return stopDecodingTimeout;
  }
  
  public BIVideoPlayer getVideoPlayer()
  {
    return videoPlayer;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Run loop methods
  //////////////////////////////////////////////////////////////////////////////////////////

  public void run()
  { 
    boolean gl = log.isTraceOn();
    if (gl) trace(">> Entering run. Thread = " + Thread.currentThread().getName());
    // Takes a local copy so the player stays usable after stopDecoding sets the field to null.
    BIVideoPlayer videoPlayer = getVideoPlayer();
    
    // clear message
    if (videoPlayer != null)
      videoPlayer.setMessage( BVideoPlayback.LEX.getText("") );
    
    boolean firstConnection = true;
    BPlaybackParams pb = null;
    
    if (gl) trace(">> Calling initVideoStream()");
    initVideoStream();
    // This must be computed before ReadFrame starts, because the reader uses singleImage to stop
    // after one frame.
    singleImage = isSingleImage();
    
    if (gl) trace(">> Start ReadFrame");
    ReadFrame rf = new ReadFrame();
    Thread rft = new Thread(rf, Thread.currentThread().getName() + "-ReadFrame");
    rft.setPriority(Thread.MAX_PRIORITY);
    rft.start();
    
    try
    {
      // This limit applies to every frame after the first. readFirstFrame uses its own one-second
      // retries instead.
      long imgIntv = videoSource.getInterframeTimeout().getMillis();
      
      while (!requestToStop && isStillBeingViewed())
      {
        VidFrame frame;
        
        gl = log.isTraceOn();
        
        if (firstConnection)
        {
          if (gl) trace(">> Waiting for first image from the stream");
          // The first frame gets a longer wait because establishing a stream is slower. It may
          // return null, and processImageFromStream ignores null.
          frame = readFirstFrame(rf);
          firstConnection = false; 
        }
        else
        {
          if (gl) trace(">> Waiting for video frame.");
          frame = rf.getFrame((int) imgIntv); 
        }
        if (gl) trace(">> Calling processImageFromStream()");
        processImageFromStream(frame);
        
        // Cancel this thread and stop decoding once a disabled condition is received
        if (videoSource instanceof BDevice)
          if (((BDevice)videoSource).isDisabled())
          {
            if (gl) trace(">> VideoSource is disabled - requestToStop");
            requestToStop = true;   
          }
          
        // A paused stream shows one frame and then ends the loop.
        if (singleImage) 
          requestToStop = true;
      } 
      if (gl) trace(">> Calling gracefulEndOfStream");
      gracefulEndOfVideoStream();
    }
    catch (Throwable t)
    {
      // Errors after a stop request, or once nobody is viewing, are treated as normal shutdown.
      // The finally block still runs.
      if (requestToStop || !isStillBeingViewed()) return; // expect exceptions during shutdown
      if (pb == null) pb = videoPlayer.getPlaybackParams();
      // At the end of recorded forward playback the decoder switches to live. The modified copy pb
      // is what gets passed to changePlayback below.
      if (t instanceof EOFException && pb.getPlaybackType().isPlayForward())
      {
        if (gl) trace(">> EOFException occurred while ffwd, sfwd, or play. Switching to live playback...");
        pb = (BPlaybackParams)pb.newCopy();
        pb.setPlaybackType(BPlaybackTypeEnum.live);
      }
      else
      {
        // Easier for debug
        String streamErrMsg = BVideoPlayback.LEX.getText("VideoDecoder.ProblemWithStream", 
            new Object[] { t.getMessage(), ((BComplex)videoSource).getDisplayName(null) });
        if (gl) trace(streamErrMsg);
      }
      if (gl) trace(">> Calling videoSession.changePlayback( pb )");
      // Restarts playback through the session with pb, which is live after EOF and the player's
      // current parameters for other errors.
      videoSession.changePlayback(pb);
    }
    finally
    {
      // don't care if this throws an exception. We're trying to end the run loop. Nothing we can do anyway.
      if (gl) trace(">> Shutdown readFrame");
      // Each shutdown step is guarded separately so that a failure in one still lets the stream
      // close and the monitors get notified.
      try { rf.close(); } catch (Throwable e) {} // just want to ensure everything gets called on shutdown
      try { closeStream(); } catch (Throwable e) {}
      notifyStopMonitors();
    }
  }
  
  private final VidFrame readFirstFrame(ReadFrame rf)
    throws Throwable
  {
    VidFrame firstFrame = null;
    int retryCounter = 0;
    // up to 10 one-second attempts, showing progress dots meanwhile
    while (firstFrame == null && retryCounter < 10)
    {
      String msg = VideoPlaybackSession.ESTABLISH_STREAM_MESSAGE +
        VideoPlaybackSession.DOTS[retryCounter++ % 5];
      getVideoPlayer().setMessage(msg);
      try { firstFrame = rf.getFrame(1000); }
      catch(Throwable ex) {}
    }
    getVideoPlayer().setMessage("");
    return firstFrame;
  }
  
  private final void notifyStopMonitors()
  {
    final boolean gl = log.isTraceOn();
    if (gl) trace(">> notifyStopMonitors");
    // With no waiters there is nothing to notify.
    if (waitForStopMonitors.size() <= 0) return;
    
    // Each monitor is locked before setStopped is called, so its waiting thread can be woken under
    // that monitor.
    Object[] waits = waitForStopMonitors.trim();
    for (int i = 0; i < waits.length; i++)
    {
      synchronized (waits[i])
      {
        ((WaitForStopDecoding)waits[i]).setStopped();
      }
    }
  }
  
  protected void trace(String msg)  { log.trace("[" + myId + "] " + msg); }
  protected void trace(String msg, Throwable t) { log.trace("[" + myId + "] " + msg, t); }
  
  //////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////// CONSTRUCTORS AND INITIALIZATION CODE //////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public VideoDecoder()
  {
    initialize();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Helapers
  //////////////////////////////////////////////////////////////////////////////////////////
  
  static Class waitForStopDecodingClass;

  static Class classForName(String className, boolean imposeComponentClassSemantics)
  {
    Class result;
    try
    {
      result = Class.forName(className);
      // With false, this returns the element type of an array class. For example
      // "[L...WaitForStopDecoding;" gives WaitForStopDecoding.
      if (!imposeComponentClassSemantics) result = result.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is rethrown as an Error, so initialization fails loudly.
      throw new NoClassDefFoundError(msg);
    }
    return result;
  }
  
  private final void initialize()
  {  
    myId = decodeId++;
    
    // The class lookup is cached in a static field. A race between threads only repeats the same
    // lookup.
    Class c = waitForStopDecodingClass;
    if (c == null)
    {
      c = classForName("[Lcom.tridium.videoDriver.videoStream.WaitForStopDecoding;",
        false);
      waitForStopDecodingClass = c;
    }
    
    // A typed Array lets trim() in notifyStopMonitors return an array of that element type.
    waitForStopMonitors = new Array(c);
    videoIn = null;
    timeIndex = BAbsTime.NULL;
    httpContentType = null;
    httpPushBoundary = null;
    subscriptionTicks = 0;
  }
  
}
