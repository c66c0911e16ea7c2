/*
 * Declares a factory for opening client sockets to a remote host, named or given as an
 * InetAddress, with overloads that add a timeout or a local address and port to bind.
 */
package javax.baja.io.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * IClientSocketFactory.
 *
 */
public interface IClientSocketFactory
{
  /**
   * The host-name overloads also declare UnknownHostException, while the InetAddress overloads
   * below declare only IOException.
   */
  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException;

  public Socket createSocket(String host, int port, int timeout)
    throws IOException, UnknownHostException;

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException;

  public Socket createSocket(InetAddress address, int port)
    throws IOException;

  public Socket createSocket(InetAddress address, int port, int timeout)
    throws IOException;

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException;
}
