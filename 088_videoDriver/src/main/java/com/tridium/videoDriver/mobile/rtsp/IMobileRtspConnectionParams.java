package com.tridium.videoDriver.mobile.rtsp;

import com.tridium.videoDriver.mobile.IMobileConnectionParams;

/**
 * Adds the two RTSP ports to the base stream URL, credentials and decoder type.
 */
public interface IMobileRtspConnectionParams extends IMobileConnectionParams
{

  /**
   * Retrieve the port for RTSP control data
   */
  public int getControlPort();

  /**
   * Retrieve the port for RTSP video data
   */
  public int getDataPort();

}
