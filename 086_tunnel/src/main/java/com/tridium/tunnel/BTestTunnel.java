package com.tridium.tunnel;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTestTunnel sends each block of data that a client sends back to it, for trying a
 * connection through the tunnel service.
 */
public class BTestTunnel
  extends BTunnel
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestTunnel.class);

  /**
   * Echoing shares no state between connections, so several clients may use this tunnel at once.
   */
  public boolean supportsConcurrentConnections() { return true; }

  public void service(BTunnelConnection conn)
    throws Exception
  {
    try
    {
      // Disconnecting in finally also ends the connection when a read or a send throws.
      for (byte[] data; (data = conn.readData()) != null;) conn.sendData(data);
    }
    finally
    {
      conn.disconnect();
    }
  }
}
