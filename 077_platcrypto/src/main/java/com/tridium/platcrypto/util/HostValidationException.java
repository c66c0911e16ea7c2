/*
 * An SSLException whose only content is the reason message.
 */
package com.tridium.platcrypto.util;

import javax.net.ssl.SSLException;

public class HostValidationException extends SSLException
{
  public HostValidationException(String reason)
  {
    super(reason);
  }
}
