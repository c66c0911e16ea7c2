package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpHost is a remote host named by its IP host name or address; its ord is "ip:&lt;name&gt;".
 */
public final class BIpHost
  extends BHost
{
  /**
   * The name is both the nav name and the host name in the ord.
   */
  public BIpHost(String hostname)
  {
    super(hostname);
    this.hostname = hostname;
  }

  public BOrd getAbsoluteOrd() { return BOrd.make("ip:" + hostname); }

  public String getHostname() { return hostname; }

  /**
   * Open a TCP connection to the port of this host.
   */
  public java.net.Socket openSocket(int port)
    throws java.io.IOException
  {
    // Connects at once, blocking; an unknown name or refused port throws IOException.
    return new java.net.Socket(hostname, port);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);

  private final String hostname;
}
