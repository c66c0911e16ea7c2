package com.tridium.videoDriver.mobile.http;

import com.tridium.videoDriver.mobile.BIMobileVideoSource;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileHttpVideoSource are mobile video sources that use the HTTP protocol to retrieve their video
 * streams from the video source.  Users can be authenticated via HTTP Basic Authentication, or the stream
 * may be tunneled through the station.
 *
 */
public interface BIMobileHttpVideoSource extends BIMobileVideoSource
{
  /**
   * Retrieve the appropriate HTTP connection parameters from the video source.  This will have
   * the HTTP endpoint with HTTP Basic Authentication credentials if necessary.
   * @return the appropriate connection parameters for this video source.
   */
  public IMobileHttpConnectionParams getHttpConnectionParams();

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIMobileHttpVideoSource.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
}
