/*
 * Declares a request contract for video streaming that carries playback parameters, a video source
 * and a video destination, each with a getter and setter. It adds methods to make an IVideoStream
 * and to close the video stream.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfVideoStreamRequest extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfVideoStreamRequest.class);

  public BPlaybackParams getPlaybackParams();

  public void setPlaybackParams(BPlaybackParams v);

  public void setVideoDestination(IVideoDestination v);

  public IVideoDestination getVideoDestination();

  public void setVideoSource(BIVideoSource v);

  public BIVideoSource getVideoSource();

	/*-----------------------------------------------------------------------*
	 * Instance API
	 *-----------------------------------------------------------------------*/

  public IVideoStream makeVideoStream();

  /**
   * Pairs with makeVideoStream above: that method returns an IVideoStream, and this one closes the
   * video stream, taking no arguments and returning nothing.
   */
  public void closeVideoStream();
}
