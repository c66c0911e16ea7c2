// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.BComponent;
import javax.baja.sys.ServiceNotFoundException;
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
    synchronized(all) { all.add(new java.lang.ref.WeakReference(this)); }
  }

  /**
   * The fox sessions made in this process and not yet collected.
   */
  public static BFoxSession[] list()
  {
    java.util.ArrayList acc = new java.util.ArrayList();
    synchronized(all)
    {
      for (java.util.Iterator it = all.iterator(); it.hasNext(); )
      {
        Object s = ((java.lang.ref.WeakReference)it.next()).get();
        if (s == null) it.remove(); else acc.add(s);
      }
    }
    return (BFoxSession[])acc.toArray(new BFoxSession[acc.size()]);
  }

  /** True while the connection with the remote station is open. */
  public boolean isConnected() { return connection.isConnected(); }

  /** Close the connection with the remote station. */
  public void disconnect() { connection.disconnect(); }

  public BFoxSession()
  {
    this(new BFoxClientConnection());
  }

  public BFoxClientConnection getConnection() { return connection; }

  /**
   * A session with the station of that name at host and port (fox over TLS is not offered
   * by this stand-in: useFoxs must be false). Not yet connected: engage connects it.
   */
  public static BFoxSession make(String stationName, javax.baja.naming.BIpHost host, int port, boolean useFoxs)
  {
    if (useFoxs) throw new UnsupportedOperationException("foxs is not offered");
    BFoxClientConnection c = new BFoxClientConnection();
    c.setRemoteHost(host, port);
    return new BFoxSession(c);
  }

  /** The user and password the connection logs in with. */
  public void setCredentials(javax.baja.security.BUsernameAndPassword cred)
  {
    connection.setUsername(cred.getUsername());
    connection.setPassword(cred.getPassword());
  }

  /** The user and password the connection logs in with, as credentials. */
  public javax.baja.security.BICredentials getCredentials()
  {
    return new javax.baja.security.BUsernameAndPassword(connection.getUsername(), connection.getPassword());
  }

  /**
   * Holds the session open under the key given: connects once, if not connected, and
   * throws if that fails (no retry).
   */
  public synchronized void engageNoRetry(String key)
    throws Exception
  {
    if (!connection.isConnected()) connection.connect();
    engaged.add(key);
  }

  /** Releases the hold of that key; the last release disconnects. */
  public synchronized void disengage(String key)
  {
    engaged.remove(key);
    if (engaged.isEmpty() && connection.isConnected()) connection.disconnect();
  }

  private final java.util.ArrayList engaged = new java.util.ArrayList();

  public BHost getHost() { return connection.getRemoteHost(); }

  /**
   * A service of the remote station. The stand-in protocol carries no component space of the
   * station, so no remote service is found.
   */
  public BComponent getService(Type type)
  {
    throw new ServiceNotFoundException(type.toString());
  }

  /** The name of the remote station. */
  public String getStationName() { return connection.getRemoteStationName(); }

  public BOrd getNavOrd()
  {
    BHost h = getHost();
    return h == null ? BOrd.make("fox:") : BOrd.make(h.getAbsoluteOrd(), "fox:");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  private final BFoxClientConnection connection;
  private static final java.util.ArrayList all = new java.util.ArrayList();
}
