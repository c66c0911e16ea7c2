package com.tridium.httpd;

import java.net.Socket;

/**
 * RequestInfo represents a specific request.
 * <p>
 * The request information is essentially an informal interface which allows cleanly
 * passing all extra information needed for a http request without prolifirating
 * parameters.
 *
 */
public class RequestInfo
{
  /**
   * Set all the field.
   */
  public RequestInfo(Httpd          httpd,
                     NHttpSessionContext   sessionContext,
                     String         remoteAddress,
                     String         remoteHostName,
                     String         serverName,
                     String         scheme,
                     int            port,
                     Socket         socket)
  {
    // A fixed bundle of per-request values. All fields are public and final, so the references
    // cannot be reassigned after construction.
    this.httpd            = httpd;
    this.sessionContext   = sessionContext;
    this.remoteAddress    = remoteAddress;
    this.remoteHostName   = remoteHostName;
    this.serverName       = serverName;
    this.scheme           = scheme;
    this.port             = port;
    this.socket           = socket;
  }


//////////////////////////////////////////////////////////////////////////
//
//////////////////////////////////////////////////////////////////////////

  public final Httpd          httpd;
  public final NHttpSessionContext    sessionContext;
  public final String         remoteAddress;
  public final String         remoteHostName;
  public final String         serverName;
  public final String         scheme;
  public final int            port;
  public final Socket         socket;
}
