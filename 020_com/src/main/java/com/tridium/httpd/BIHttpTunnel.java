package com.tridium.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Handler that may take over a raw HTTP connection. Returning true hands ownership of the socket
 * and both streams to the tunnel.
 */
public interface BIHttpTunnel
  extends BInterface
{
  /**
   * Attempt to look after this HTTP transaction.  
   *
   * @return boolean true if I handled it, false if not.
   * If returning true, it is my responsibility to clean up the sockets.
   */
  public boolean tunnel(RequestLine theRequestLine, RequestInfo info, Socket socket,
                        InputStream in, OutputStream out)
    throws IOException;
    
  public static final Type TYPE = Sys.loadType(BIHttpTunnel.class);
}
