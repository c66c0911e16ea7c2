package com.tridium.tunnel;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTunnel is an end point that the tunnel service connects its clients to, by the tunnel's
 * identifier (its name). While running it is registered with the tunnel service it sits in;
 * each connection it serves is a child of it.
 */
public abstract class BTunnel
  extends BComponent
  implements TunnelConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnel.class);

  /** The name a client asks for. */
  public String getIdentifier() { return getName(); }

  /** May more than one client use the tunnel at a time? */
  public boolean supportsConcurrentConnections() { return false; }

  /** The number of open connections. */
  public int getConnections() { return getChildren(BTunnelConnection.class).length; }

  /**
   * A name ending in "?" is made unique when the child is added, so several connections can sit
   * under one tunnel.
   */
  public void addConnection(BTunnelConnection conn) { add("connection?", conn); }

  /** Serves the connection until it ends (on the thread of the connection). */
  public abstract void service(BTunnelConnection conn)
    throws Exception;

  public void started()
    throws Exception
  {
    // Only a tunnel placed directly under a tunnel service registers; anywhere else it stays
    // unknown to clients.
    if (getParent() instanceof BTunnelService) ((BTunnelService)getParent()).register(this);
  }

  public void stopped()
    throws Exception
  {
    // Mirrors started, so a stopped tunnel is no longer offered to clients.
    if (getParent() instanceof BTunnelService) ((BTunnelService)getParent()).unregister(this);
  }
}
