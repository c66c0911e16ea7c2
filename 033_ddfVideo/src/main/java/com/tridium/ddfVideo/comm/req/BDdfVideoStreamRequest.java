/*
 * Abstract base for requests that open a video stream from a source to a destination. The source,
 * destination and playback parameters are kept in plain fields. The static makeVideoStreamRequest
 * builds and configures an instance from a request type. Unless a subclass overrides them,
 * closeVideoStream does nothing and getSuccessfulResponse reports false.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfVideoStreamRequest
  extends BDdfRequest
  implements BIDdfVideoStreamRequest
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoStreamRequest.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  protected IVideoDestination videoDestination;

  /**
   * The factory sets this to a newCopy of the caller's parameters rather than to the caller's
   * object.
   */
  protected BPlaybackParams playbackParams;

  protected BIVideoSource videoSource;

  /**
   * Returns null when requestType is null or is not a BIDdfVideoStreamRequest type. Otherwise it
   * creates an instance with getInstance. The device id is copied in only when the source is a
   * BDdfDevice; any other source leaves the new instance's id untouched. playbackParams must be
   * non-null, because newCopy is called on it.
   */
  public static BIDdfVideoStreamRequest makeVideoStreamRequest(Type requestType, BIVideoSource requestDestination, BPlaybackParams playbackParams, IVideoDestination videoDestination)
  {
    if (requestType == null) return null;

    if (!requestType.is(BIDdfVideoStreamRequest.TYPE))
      return null;

    BIDdfVideoStreamRequest newRequest = (BIDdfVideoStreamRequest)requestType.getInstance();

    if (requestDestination instanceof BDdfDevice)
      newRequest.setDeviceId((BDdfIdParams)((BDdfDevice)requestDestination).getDeviceId().newCopy());
    newRequest.setVideoSource(requestDestination);
    newRequest.setVideoDestination(videoDestination);
    newRequest.setPlaybackParams((BPlaybackParams)playbackParams.newCopy());

    return newRequest;
  }

  // Does nothing by default
  @Override
  public void closeVideoStream() {}

  @Override
  public BPlaybackParams getPlaybackParams() { return playbackParams; }

  /**
   * Returns false for every request built on this base unless a subclass overrides it.
   */
  @Override
  public boolean getSuccessfulResponse() { return false; }

  @Override
  public void setPlaybackParams(BPlaybackParams playbackParams) { this.playbackParams = playbackParams; }

  @Override
  public void setVideoDestination(IVideoDestination videoDestination) { this.videoDestination = videoDestination; }

  @Override
  public IVideoDestination getVideoDestination() { return videoDestination; }

  @Override
  public BIVideoSource getVideoSource() {
    return videoSource;
  }

  public void setVideoSource(BIVideoSource videoSource) { this.videoSource = videoSource; }
}
