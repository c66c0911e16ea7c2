/*
 * Declares what a Niagara video source provides: preferred display settings, support for playback
 * control, timestamp and Fox stream preferences, and factories for its playback session and
 * decoder. A widget uses newPlaybackSession and makeVideoDecoder. The session then calls
 * streamToDestination to have the stream delivered back to it.
 */
package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Niagara object that implements BIVideoSource is a source of video data.
 */
public interface BIVideoSource
  extends BInterface
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  static final Type TYPE = Sys.loadType(BIVideoSource.class);

  public abstract boolean supportsPlaybackControl();
  public abstract boolean isTimestampPreferred();

  public abstract boolean isFoxVideoStreamPreferred();
  public abstract BFoxVideoStreamEnum getFoxVideoStreamSetting();

  public abstract BColor getPreferredBackgroundColor();
  public abstract BVideoAspectRatioEnum getPreferredAspectRatio();
  public abstract BVideoResolutionEnum getPreferredResolution();
  public abstract BVideoFrameRateEnum getPreferredFrameRate();
  public abstract BVideoCompressionEnum getPreferredCompression();

  /**
   * Creates a playback session for use with the
   * <tt>BIVideoSource</tt>.
   */
  public abstract VideoPlaybackSession newPlaybackSession(IVideoPlayback playbackWidget);

  /**
   * VideoPlaybackSession calls this on its own connect thread. It expects the source to call
   * receiveVideoStream or videoStreamTimeout on the destination, and treats a BajaRuntimeException
   * caused by InterruptedIOException as an interruption rather than an error.
   */
  public abstract void streamToDestination(BPlaybackParams params, IVideoDestination destination);

  /**
   * Creates an <tt>IVideoDecoder</tt> for use by the
   * <tt>BIVideoSource</tt>.
   */
  public abstract IVideoDecoder makeVideoDecoder(BPlaybackParams playbackParams);

  public abstract BOrd getSlotPathOrd();

  public abstract void initPlaybackParams(BPlaybackParams playbackParams, IVideoSession videoSession);

  public abstract BRelTime getInterframeTimeout();

}
