/*
 * Creates listening TCP server sockets on a given port, optionally with a queue length for pending
 * connections and a local address to bind, each by calling the matching java.net.ServerSocket
 * constructor.
 */
package com.tridium.io.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.baja.io.net.IServerSocketFactory;

/**
 * Basic implementation of IServerSocketFactory.
 *
 */
public class BasicServerSocketFactory
    implements IServerSocketFactory
{

////////////////////////////////////////////////////////////////
// IServerSocketFactory
////////////////////////////////////////////////////////////////

  /**
   * Create a server socket.
   */
  public ServerSocket createServerSocket(int port)
      throws IOException
  {
    return new ServerSocket(port);
  }

  /**
   * Create a server socket.
   */
  public ServerSocket createServerSocket(int port, int backlog)
      throws IOException
  {
    // The backlog caps connections waiting to be accepted, and a value of zero or less falls back
    // to the Java default.
    return new ServerSocket(port, backlog);
  }

  /**
   * Create a server socket.
   */
  public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr)
      throws IOException
  {
    return new ServerSocket(port, backlog, bindAddr);
  }
}
