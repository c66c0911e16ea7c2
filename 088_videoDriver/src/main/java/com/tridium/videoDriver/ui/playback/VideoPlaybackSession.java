/*
 * Sets up and tears down one video stream for a playback widget. establishVideoStream stores the
 * decoder and starts a connect thread that calls the source's streamToDestination. It then waits
 * on waitForStreamMonitor for up to 30 seconds, animating an "establishing" message, until
 * receiveVideoStream or videoStreamTimeout clears waitingForStream and calls notifyAll.
 * receiveVideoStream hands the first stream to the decoder. stopVideoSession sets a flag and
 * interrupts the connect threads. Both callbacks use the decoder stored by establishVideoStream,
 * so that call must come first.
 */
package com.tridium.videoDriver.ui.playback;

import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoPlayback;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.fox.FoxVideoStream;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/**
 * VideoPlaybackSession is used by video playback widgets and decoders
 * to establish and manage a video stream fed by a BIVideoSource.
 * <br>
 * Each video playback session has its own session ID, which is
 * prefixed to its trace output.
 */
public class VideoPlaybackSession implements IVideoSession,
                                             IVideoDestination
{

    /**
     * A shared counter for the class: each new session takes the current value and then increments
     * it, so sessions get IDs 0, 1, 2 in the order they are built.
     */
    static protected int nextVideoSessionId = 0;

    // Suffixes for the animated "establishing stream" message
    public static final String[] DOTS =
    {
        ".",
        "..",
        "...",
        "....",
        "....."
    };

    public static final String ESTABLISH_STREAM_TIMEOUT    = BVideoPlayback.LEX.getText("VideoPlaybackSession.EstablishStreamTimeout");
    /**
     * The lexicon text is padded with three spaces on each side; the wait loop appends one of the
     * DOTS entries to it.
     */
    public static final String ESTABLISH_STREAM_MESSAGE    = new StringBuffer().append("   ").append(BVideoPlayback.LEX.getText("VideoPlaybackSession.EstablishingStream")).append("   ").toString();

    public static final Log log = Log.getLog( "videoDriver.VideoPlaybackSession" );


    protected IVideoPlayback videoPlaybackWidget;
    protected int videoSessionId;
    /**
     * establishVideoStream holds this lock for its whole wait. The callbacks lock it to change the
     * waiting state and call notifyAll.
     */
    protected Object waitForStreamMonitor;
    /**
     * Set true by establishVideoStream. It is cleared by the first stream delivery, by a timeout,
     * or when the connect thread finishes, and any of these ends the wait loop.
     */
    protected boolean waitingForStream;
    /**
     * Set true by establishVideoStream. receiveVideoStream clears it once a Fox stream has
     * readable bytes or the session is stopped.
     */
    protected boolean waitingForDataInStream;
    protected IVideoStream videoStream;
    protected IVideoDecoder videoDecoder;
    /**
     * Holds every connect thread started by establishVideoStream, so that stopVideoSession can
     * interrupt them.
     */
    protected Array establishVideoStreamThreads;
    protected boolean stopVideoSession;

    public VideoPlaybackSession(IVideoPlayback videoWidget)
    {
      // The ID, monitor and thread list must exist before any callback can arrive.
      initFields();
      videoPlaybackWidget = videoWidget;
    }

  /**
   * Passes changed playback parameters on to the playback widget, if any.
   */
  public void changePlayback(BPlaybackParams playbackParams)
  {
    if (videoPlaybackWidget != null)
    {
      videoPlaybackWidget.changePlayback(playbackParams);
    }
  }

/**
 *  Returns the ID of this playback session.
 */
    public int getVideoSessionId()
    {
        return videoSessionId;
    }

  public void stopVideoSession()
  {
    // The flag is set before the interrupts, so a stream delivered after this point is closed by
    // receiveVideoStream.
    stopVideoSession = true;

    // Stop the establishVideoStream threads which may still be waiting on
    // a connection.
    Thread[] fixedSizeThreadArray = (Thread[])(establishVideoStreamThreads.trim());
    if (fixedSizeThreadArray != null)
    {
      for (int k=0; k < fixedSizeThreadArray.length; k++)
      {
        // The interrupted connect thread treats an InterruptedIOException cause as a normal stop
        // and only traces it.
        fixedSizeThreadArray[k].interrupt();
      }
    }    
  }

    public IVideoSession getVideoSession()
    {
      return this;
    }

    public void receiveVideoStream(IVideoStream videoStream)
    {
        if(log.isTraceOn())
          trace("receiveVideoStream - was waiting->" + waitingForStream);

        // Only Fox streams get the data-available check and the close-on-stop handling.
        if(videoStream instanceof FoxVideoStream)
        {
          synchronized(waitForStreamMonitor)
          {
            try
            {
              // The stream counts as having data only if available() reports at least one byte. A
              // stop request also clears the flag.
              if (stopVideoSession ||
                  (
                   (videoStream != null) && (videoStream.getInputStream() != null) && (videoStream.getInputStream().available() > 0)
                  )
                 )
              {
                waitingForDataInStream = false;
              }
            }
            catch (Exception e)
            {
              throw new BajaRuntimeException(e);
            }
            finally
            {
              // A stream that arrives after stopVideoSession is closed here, even though the code
              // below may still pass it to the decoder.
              if ((stopVideoSession) && (videoStream != null))
              {
                try
                {
                  videoStream.closeVideoStream();
                }
                catch (IOException e)
                {
                  e.printStackTrace();
                }
              }
            }
          }
        }
        
        // Clears the "establishing" or timeout text from the player.
        if (videoDecoder.getVideoPlayer() != null)
        {
          videoDecoder.getVideoPlayer().setMessage("");
        }
        // Only the first delivery during a wait is stored and passed to the decoder. Later
        // deliveries find the flag cleared and are ignored here.
        if (waitingForStream)
        {
            waitingForStream = false;
            this.videoStream = videoStream;
            videoDecoder.receiveVideoStream(videoStream);
            synchronized(waitForStreamMonitor)
            {
              waitForStreamMonitor.notifyAll();
            }
        }

    }

    /**
     * Called when the source gives up. It shows the timeout text and makes a waiting
     * establishVideoStream return null.
     */
    public void videoStreamTimeout()
    {
        if(log.isTraceOn())
          trace("videoStreamTimeout");

        if (videoDecoder.getVideoPlayer() != null)
        {
          videoDecoder.getVideoPlayer().setMessage(ESTABLISH_STREAM_TIMEOUT);
        }
        if(waitingForStream)
        {
            synchronized(waitForStreamMonitor)
            {
                videoStream = null;
                waitingForStream = false;
                waitForStreamMonitor.notifyAll();
            }
        }
    }

    public IVideoDecoder getVideoDecoder()
    {
      return videoDecoder;
    }


    /**
     * Returns the stream delivered through receiveVideoStream before the wait ends. It returns
     * null after a timeout, an interrupt, a stopped binding, a connect thread that ends without
     * delivering, or 30 seconds with no stream.
     */
    public IVideoStream establishVideoStream(final BIVideoSource source, final BPlaybackParams params, final IVideoDecoder videoDecoder, final BVideoStreamBinding ioBinding)
    {
        if(log.isTraceOn())
          trace("establishVideoStream");
        // wait(100) releases this lock, so the callbacks can enter while the lock is held here.
        synchronized(waitForStreamMonitor)
        {
            this.videoStream = null;
            this.videoDecoder = videoDecoder;
            waitingForStream = true;
            waitingForDataInStream = true;
            Thread t = new Thread(Thread.currentThread().getName() + "_ConnectStream")
            {
                public final void run()
                {
                    try
                    {
                        source.streamToDestination(params, VideoPlaybackSession.this);
                    }
                    catch(BajaRuntimeException bre)
                    {
                        if(bre.getCause() instanceof InterruptedIOException)
                        {
                            if(log.isTraceOn())
                                trace("Interrupted while asking the Niagara server to establish the video stream.");
                        } 
                        else
                            log.error("BajaRuntimeException connecting stream. Cause = " + bre.getCause() + " Video Decoder Finished = " + VideoPlaybackSession.this.videoDecoder.isFinished());
                    }
                    catch(Throwable t)
                    {
                        log.error("Exception connecting stream. Exception = " + t + "+ Video Decoder Finished = " + VideoPlaybackSession.this.videoDecoder.isFinished());
                    }
                    // This runs after streamToDestination returns or fails, so the wait loop ends
                    // within about 100 ms even if no stream was delivered.
                    waitingForStream = false;
                }

            };
            establishVideoStreamThreads.add(t);
            t.start();

            //need to wait for the stream to be created
            long startTime = Clock.ticks();

            String msg = ESTABLISH_STREAM_MESSAGE;
            String msgAnim = msg;
            int animationCounter = 0;

            try
            {
                if(log.isTraceOn())
                    trace("Waiting for stream");

                // Clock.ticks counts milliseconds, so the limit is 30 seconds.
                while(!ioBinding.isStopped() && waitingForStream && (Clock.ticks() - startTime) < 30000L)
                {
                  // show animated Establishing Stream message
                  msgAnim = new StringBuffer().append(ESTABLISH_STREAM_MESSAGE).append(DOTS[(animationCounter / 10) % 5]).toString();
                  if (videoDecoder.getVideoPlayer() != null)
                  {
                      videoDecoder.getVideoPlayer().setMessage(msgAnim);
                  }

                  if(log.isTraceOn())
                    trace("<wait_for_stream>");

                  // The index (animationCounter / 10) % 5 gives 0 for counts 0–9 ("."), 1 for
                  // 10–19 (".."), and back to 0 at 50. With 100 ms waits, each dot count shows for
                  // about a second.
                  animationCounter++;
                  // notifyAll from a callback wakes this wait early; otherwise it rechecks the
                  // loop condition every 100 ms.
                  waitForStreamMonitor.wait(100L);
                }
            }
            catch(InterruptedException ie)
            {
                // An interrupt ends the wait; the method still returns whatever videoStream holds.
                if(log.isTraceOn())
                    trace("establishVideoStream Interrupted While Waiting for waitForStreamMonitor");
            }
            finally
            {
               if(log.isTraceOn())
                  trace("Finished waiting for stream");
            }
            return videoStream;
        }

    }

    /**
     * Calls the stopDecoding(...) method on an IVideoDecoder. If that
     * decoder does not report itself stopped right away, waits up to a
     * second for it and then closes the video stream.
     */
    public void stopDecoding(IVideoDecoder videoDecoder, IVideoStream videoStream)
    {

        // The decoder gets this object to signal on. Holding its lock across stopDecoding means a
        // thread that locks it to signal must wait until wait() releases it.
        WaitForStopDecoding waitForStopDec = new WaitForStopDecoding();
        synchronized (waitForStopDec)
        {
            try
            {
                videoDecoder.stopDecoding(waitForStopDec);
                if (!waitForStopDec.isStopped())
                {
                    if(log.isTraceOn())
                      trace("<wait_for_stop>");
                    // The stream is closed after this wait whether or not the decoder stopped in
                    // time. If the decoder reports stopped at once, the stream is not closed here.
                    waitForStopDec.wait(1000L);

                    try
                    {
                      if (videoStream != null)
                      {
                        videoStream.closeVideoStream();
                      }
                    }
                    catch (IOException ioe)
                    {
                      if(log.isTraceOn())
                        trace("stopDecoding - IOException when called videoStream.closeVideoStream()");                    }
                }
            }
            catch (InterruptedException ie)
            {
                if(log.isTraceOn())
                  trace("stopDecoding Interrupted While Waiting for waitForStreamMonitor");
            }

        }
    }

    protected void trace(String message)
    {
        // For example, session 3 logs "[3] Waiting for stream".
        log.trace("[" + videoSessionId + "] " + message);
    }


  /**
   * With flag false it returns the component type of the loaded array class. A missing class is
   * rethrown as NoClassDefFoundError.
   */
  static Class classForName(String s, boolean flag)
  {
    try
    {
      Class class1 = Class.forName(s);
      if(!flag)
        class1 = class1.getComponentType();
      return class1;
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      String s1 = classnotfoundexception.getMessage();
      throw new NoClassDefFoundError(s1);
    }
  }
  /**
   * Caches the element class so that it is resolved only once per class loader.
   */
  static Class threadClass;
  private final void initFields()
  {
    videoSessionId = nextVideoSessionId++;
    waitForStreamMonitor = new Object();
    waitingForStream = false;
    waitingForDataInStream = false;
    Class class1 = threadClass;
    if(class1 == null)
    {
    // Loads the Thread[] array class; with flag false its component type, Thread, is kept.
    class1 = classForName("[Ljava.lang.Thread;", false);
    threadClass = class1;
    }
    establishVideoStreamThreads = new Array(class1);
    stopVideoSession = false;
  }
}
