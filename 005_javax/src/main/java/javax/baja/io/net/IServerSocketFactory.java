/*
 * Declares a factory for server sockets listening on a port, optionally with a backlog length and
 * a local bind address.
 */
package javax.baja.io.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * IServerSocketFactory.
 *
 */
public interface IServerSocketFactory
{

  public ServerSocket createServerSocket(int port)
    throws IOException;

  public ServerSocket createServerSocket(int port, int backlog)
    throws IOException;

  public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
    throws IOException;
}
