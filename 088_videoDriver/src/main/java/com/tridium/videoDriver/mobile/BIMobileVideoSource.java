package com.tridium.videoDriver.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileVideoSource defines the interface for mobile video sources which choose which type of device or file
 * to use as the video input source on a particular mobile device.  Interface methods obtain the preferred
 * protocol used by the streaming technology, and include callback methods to help perform important functions
 *
 */
public interface BIMobileVideoSource extends BInterface
{
  /**
   * Determine the appropriate protocol to use, based on the backing video source's preferred streaming protocol
   * @return the preferred protocol to use for mobile clients
   */
  public BMobileProtocolType getPreferredProtocol();

  /**
   * Some devices can be configured to provide video by proxying the request through the station,
   * to provide more consistent connectivity on an insecure network.  If the preferred
   * protocol is set up to do so, this should return true.  Otherwise, the source will ignore this.
   *
   * @return true meaning the video stream should be tunneled through the station
   */
  public boolean tunnelStreamThroughStation();

  /**
   * Check if the device supports panning and tilting with the camera
   * @return true if the device supports panning and tilting
   */
  public boolean supportsPanTilt();

  /**
   * Check if the device supports zooming with the camera
   * @return true if the device supports zooming (includes digital zoom)
   */
  public boolean supportsZoom();

  /**
   * Base64-encoded string of the parent video server's url, including the station name
   * (e.g. "http://192.168.128.65:80/System"), with user and password for security stored
   * in the parent device, to be used for received pan/tilt/zoom commands
   */
  public String getBase64StationUrl();

  /**
   * Base64-encoded string of the BOrd of this video source, starting with the station
   * name in lowercase (e.g. <station>/driver/axisNetwork/myCamera)
   */
  public String getBase64CameraOrd();
  
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIMobileVideoSource.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
}
