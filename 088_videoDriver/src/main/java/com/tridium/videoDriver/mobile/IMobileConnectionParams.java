package com.tridium.videoDriver.mobile;

import javax.baja.security.BUsernameAndPassword;

/**
 * IMobileConnectionParams is the interface for connection parameters obtained from a mobile video source.
 *
 */
public interface IMobileConnectionParams
{

  /**
   * Retrieve the stream URL string, with unnecessary information like session credentials stripped.
   * @return the Base64-encoded, stripped-down stream URL that doesn't contain username/password info.
   */
  public String getBase64StreamUrl();

  /**
   * Return the credentials to use when attempting to open the stream
   * @return the credentials that should be used to connect to the target video source
   */
  public BUsernameAndPassword getConnectionCredentials();

  /**
   * This retrieves the preferred decoder type based on the stream parameters obtained from the mobile
   * video source.
   * @return the preferred decoder type, so the client knows which decoder to use.
   */
  public BMobileDecoderType getDecoderType();

}
