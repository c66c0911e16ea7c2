/*
 * Carries an HTTP status code through the web request pipeline; with no message the standard
 * reason phrase for the code is used, and a cause supplies its message.
 */
package com.tridium.web;

import javax.baja.net.Http;
import javax.baja.sys.BajaException;

public class WebProcessException
  extends BajaException
{
  public WebProcessException(int code)
  {
    super(Http.getReasonPhrase(code));
    this.code = code;
  }

  public WebProcessException(int code, String msg)
  {
    super(msg);
    this.code = code;
  }

  public WebProcessException(int code, Throwable cause)
  {
    super(cause.getMessage(), cause);
    this.code = code;
  }

  public final int code;
}
