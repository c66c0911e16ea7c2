/*
 * Acts in the component tree as a video source whose settings, decoder and playback sessions all
 * come from the nearest ancestor that is itself a video source. Streaming is done here instead, by
 * building a FoxVideoStream. Loading the class registers one BFoxVideoChannel in the Fox channel
 * registry prototype if none is there yet, and a class-wide counter hands out stream ids. The
 * static getFoxWorkbenchRemoteSessionId supplies the proxy id that BFoxVideoChannel sends with its
 * requests.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoPlayback;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.gx.BColor;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxVideoSource is the basis for Fox-based video streams.
 * Settings are delegated to the nearest ancestor video source.
 *
 * @see BIVideoSource
 */
public class BFoxVideoSource
        extends BVector
        implements BIVideoSource {
  /**
   * {@inheritDoc}
   */
  public BIVideoSource getVideoSourceParent() {
    // Walks up the parents and returns the first video source ancestor, or null once the root is
    // passed; every delegating method below dereferences the result, so each one needs such an
    // ancestor.
    BComplex parent = getParent();
    while (parent != null) {
      if (parent instanceof BIVideoSource) {
        return (BIVideoSource) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public BVideoCompressionEnum getPreferredCompression() {
    return getVideoSourceParent().getPreferredCompression();
  }

  /**
   * {@inheritDoc}
   */
  public void initPlaybackParams(BPlaybackParams params,
                                 IVideoSession videoSession) {
    getVideoSourceParent().initPlaybackParams(params, videoSession);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isFoxVideoStreamPreferred() {
    return getVideoSourceParent().isFoxVideoStreamPreferred();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isTimestampPreferred() {
    return getVideoSourceParent().isTimestampPreferred();
  }

  /**
   * {@inheritDoc}
   */
  public BVideoFrameRateEnum getPreferredFrameRate() {
    return getVideoSourceParent().getPreferredFrameRate();
  }

  /**
   * {@inheritDoc}
   */
  public BVideoResolutionEnum getPreferredResolution() {
    return getVideoSourceParent().getPreferredResolution();
  }

  /**
   * {@inheritDoc}
   */
  public BColor getPreferredBackgroundColor() {
    return getVideoSourceParent().getPreferredBackgroundColor();
  }

  /**
   * {@inheritDoc}
   */
  public BVideoAspectRatioEnum getPreferredAspectRatio() {
    return getVideoSourceParent().getPreferredAspectRatio();
  }

  public IVideoDecoder makeVideoDecoder(BPlaybackParams params) {
    return getVideoSourceParent().makeVideoDecoder(params);
  }

  /**
   * {@inheritDoc}
   */
  public VideoPlaybackSession newPlaybackSession(IVideoPlayback videoPlayback) {
    return getVideoSourceParent().newPlaybackSession(videoPlayback);
  }

  /**
   * {@inheritDoc}
   */
  public void streamToDestination(BPlaybackParams playbackParams,
                                  IVideoDestination videoDestination) {
    try {
      if (log.isTraceOn()) {
        log.trace("Stream to Destination.\n" +
                "  Fox Video Source Ord = " + getSlotPathOrd() + "\n" +
                "  Playback Ord = " + playbackParams.getVideoSourceOrd() + "\n" +
                "  Video destination class = " + videoDestination.getClass().getName());
      }
      // Streaming is started by constructing a FoxVideoStream with this source, the parameters, a
      // fresh stream id and the destination; the instance is not kept here.
      new FoxVideoStream(this, playbackParams, getNextVideoStreamId(), videoDestination);
    }
    catch (Exception exception) {
      // an interruption wrapped in BajaRuntimeExceptions ends streaming quietly
      if (exception instanceof BajaRuntimeException) {
        // Follows the cause chain only through BajaRuntimeException links. An InterruptedException
        // reached that way returns quietly, while one behind any other wrapper type, like every
        // other failure, is rethrown inside a new BajaRuntimeException.
        Throwable e = exception;
        while (e != null && !(e instanceof InterruptedException)) {
          e = (e instanceof BajaRuntimeException) ? ((BajaRuntimeException) e).getCause() : null;
        }
        if (e instanceof InterruptedException) {
          return;
        }
      }
      throw new BajaRuntimeException(exception);
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean supportsPlaybackControl() {
    return getVideoSourceParent().supportsPlaybackControl();
  }

  /**
   * {@inheritDoc}
   */
  public BFoxVideoStreamEnum getFoxVideoStreamSetting() {
    return getVideoSourceParent().getFoxVideoStreamSetting();
  }

  public BRelTime getInterframeTimeout() {
    return getVideoSourceParent().getInterframeTimeout();
  }

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFoxVideoSource.class);
  //endregion Type

  protected int getNextVideoStreamId() {
    // The counter and its lock are static, so ids are unique across all sources in the class, not
    // per source; e.g. two sources streaming in turn get 0 and then 1.
    synchronized (videoStreamIdMonitor) {
      return nextVideoStreamId++;
    }
  }

  protected int getFoxWorkbenchRemoteSessionId() {
    return BFoxVideoSource.getFoxWorkbenchRemoteSessionId(this);
  }

  /**
   * @param c a component reached through a Fox session.
   * @return the remote id of that Fox session.
   */
  public static int getFoxWorkbenchRemoteSessionId(BObject c) {
    // Resolves the component's session from its ord. A null session throws SessionClosedException
    // and a non-Fox session fails the cast; BFoxVideoChannel.openVideoStream catches both and then
    // sends no proxy id.
    BFoxSession session = (BFoxSession) BOrd.toSession(c);

    if (session == null) {
      throw new SessionClosedException();
    }

    return session.getConnection().session().getRemoteId();
  }

  /**
   * Unchecked, so callers need not declare it; thrown when the component has no session.
   */
  public static class SessionClosedException
          extends RuntimeException {
    private static final long serialVersionUID = 2521201872989385299L;
  }

  /**
   * Lock guarding nextVideoStreamId.
   */
  protected static Object videoStreamIdMonitor = new Object();
  protected static int nextVideoStreamId = 0;
  protected static Log log = Log.getLog("fox.videoSource");

  // Register the video channel with the Fox channel registry once, when the class loads.
  static {
    BFoxChannelRegistry prototype = BFoxChannelRegistry.getPrototype();
    // Checking first means a later load does not replace a channel that is already registered
    // under this name.
    if (prototype.get(BFoxVideoChannel.CHANNEL_NAME) == null) {
      if (BFoxVideoSource.log.isTraceOn()) {
        BFoxVideoSource.log.trace("Registering fox channel: " +
                BFoxVideoChannel.CHANNEL_NAME);
      }
      prototype.add(BFoxVideoChannel.CHANNEL_NAME, new BFoxVideoChannel());
    }
    else {
      if (BFoxVideoSource.log.isTraceOn()) {
        BFoxVideoSource.log.trace("Not registering fox channel: " +
                BFoxVideoChannel.CHANNEL_NAME);
      }
    }
  }
}
