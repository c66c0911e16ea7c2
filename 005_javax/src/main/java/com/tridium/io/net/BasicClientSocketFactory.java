/*
 * Hands out one shared factory that opens java.net client sockets, built on the first getInstance
 * call and reused after that. Each createSocket overload targets a remote endpoint given as an
 * InetAddress or a host name. The timeout overloads create an unconnected socket and connect it
 * with a bounded wait. The local-address overloads also bind the local end before connecting.
 */
package com.tridium.io.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.baja.io.net.IClientSocketFactory;

/**
 * Basic implementation of IClientSocketFactory.
 *
 */
public class BasicClientSocketFactory
    implements IClientSocketFactory
{

  /**
   * Get the singleton instance.
   */
  public static IClientSocketFactory getInstance()
  {
    // The instance is created on the first call, and later calls return that same object.
    if (instance == null)
      instance = new BasicClientSocketFactory();
    return instance;
  }

  ////////////////////////////////////////////////////////////////
  // IClientSocketFactory
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  private BasicClientSocketFactory()
  {
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(InetAddress address, int port)
      throws IOException
  {
    // The Socket constructor connects before it returns, so the caller gets either a connected
    // socket or an IOException, with no timeout of its own.
    return new Socket(address, port);
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(InetAddress address, int port, int timeout)
      throws IOException
  {
    // The socket starts unconnected because only connect accepts a timeout, given in milliseconds,
    // where zero means wait without limit.
    Socket socket = new Socket();
    // If the connect fails or the timeout runs out, an IOException such as SocketTimeoutException
    // propagates and no socket is returned.
    socket.connect(new InetSocketAddress(address, port), timeout);
    return socket;
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(InetAddress address, int port,
                             InetAddress localAddr, int localPort)
      throws IOException
  {
    // The local end is bound to localAddr and localPort before connecting, and a localPort of zero
    // lets the system choose a free port.
    return new Socket(address, port, localAddr, localPort);
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException
  {
    return new Socket(host, port);
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(String host, int port, int timeout)
      throws IOException, UnknownHostException
  {
    Socket socket = new Socket();
    // InetSocketAddress resolves the host name here, and an unresolved name makes connect throw
    // UnknownHostException.
    socket.connect(new InetSocketAddress(host, port), timeout);
    return socket;
  }

  /**
   * Create a client socket.
   */
  public Socket createSocket(String host, int port,
                             InetAddress localAddr, int localPort)
      throws IOException, UnknownHostException
  {
    return new Socket(host, port, localAddr, localPort);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected static IClientSocketFactory instance = null;

}
