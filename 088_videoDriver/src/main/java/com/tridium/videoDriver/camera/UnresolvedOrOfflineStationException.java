package com.tridium.videoDriver.camera;

import javax.baja.naming.UnresolvedException;

/**
 * UnresolvedOrOfflineStationException
 * 
 *
 */
public class UnresolvedOrOfflineStationException extends UnresolvedException
{

  /**
   * This is a fixed serial version for Java serialization; changing it breaks reading previously
   * serialized instances.
   */
  private static final long serialVersionUID = -6732218L;

  /**
   * Default Constructor
   */
  public UnresolvedOrOfflineStationException()
  {
    super();
  }

  /**
   * Optional Message Constructor
   * 
   * @param message Optional summary message.
   */
  public UnresolvedOrOfflineStationException(String message)
  {
    super(message);
  }

  /**
   * Cause Constructor
   * 
   * @param message Optional summary message.
   * @param cause causing exception.
   */
  public UnresolvedOrOfflineStationException(String message, Throwable cause)
  {
    // The cause is passed on to UnresolvedException unchanged.
    super(message, cause);
  }

}
