package com.tridium.videoDriver.mobile.rtsp;

import com.tridium.videoDriver.mobile.BIMobileVideoSource;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileRtspVideoSource are mobile video sources that use the RTSP protocol to retrieve their video
 * streams from the video source.
 *
 */
public interface BIMobileRtspVideoSource extends BIMobileVideoSource
{
  /**
   * Get the rtsp parameters for this particular mobile camera.
   * @return the parameters needed to connect to this camera to obtain an RTSP stream.
   */
  public IMobileRtspConnectionParams getRtspConnectionParams();

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIMobileRtspVideoSource.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
}
