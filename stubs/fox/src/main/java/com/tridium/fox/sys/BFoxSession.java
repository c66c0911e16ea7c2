// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxSession is the naming session of a client connection with a remote station.
 */
public class BFoxSession
  extends BSession
{
  public BFoxSession(BFoxClientConnection connection)
  {
    super("fox");
    this.connection = connection;
  }

  public BFoxSession()
  {
    this(new BFoxClientConnection());
  }

  public BFoxClientConnection getConnection() { return connection; }

  public BHost getHost() { return connection.getRemoteHost(); }

  public BOrd getNavOrd()
  {
    BHost h = getHost();
    return h == null ? BOrd.make("fox:") : BOrd.make(h.getAbsoluteOrd(), "fox:");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  private final BFoxClientConnection connection;
}
