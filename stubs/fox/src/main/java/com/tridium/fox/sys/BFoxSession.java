// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.util.ArrayList;
import java.util.HashMap;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.broker.BFoxStationSpace;

import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.security.AuthenticationException;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxSession is the naming session of a client connection with a remote station, a nav child
 * of its host ("ip:host|fox:port"): one per scheme, host, port (and tunnel) in this process.
 * Its spaces (station:, history:, ...) are proxies of the station's; they hear init when they
 * join the session and cleanup when its connection closes.
 */
public class BFoxSession
  extends BFoxProxySession
  implements AuthenticationRealm
{
  public BFoxSession(BFoxClientConnection connection)
  {
    super(connection.getUseFoxs() ? "foxs" : "fox");
    this.connection = connection;
    connection.owner = this;
  }

  public BFoxSession()
  {
    this(new BFoxClientConnection());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

////////////////////////////////////////////////////////////////
// Making
////////////////////////////////////////////////////////////////

  /** The session with host and port, made (unconnected) and put under the host the first time. */
  public static BFoxSession make(BHost host, int port, boolean useFoxs)
  {
    return make(null, host, port, useFoxs, null);
  }

  /** The session with the station at the host and port, logging in as the user with the password. */
  public static BFoxSession make(BHost host, int port, boolean useFoxs, String username, String password)
  {
    BFoxSession s = make(host, port, useFoxs);
    s.setCredentials(new BUsernameAndPassword(username, BPassword.make(password)));
    return s;
  }

  public static BFoxSession make(String stationName, BHost host, int port, boolean useFoxs)
  {
    return make(stationName, host, port, useFoxs, null);
  }

  /**
   * The session with the station at host and port (through the tunnel's hops, if any): the one
   * made before for them, else a new one, not yet connected (engage or connect connects it).
   */
  public static BFoxSession make(String stationName, BHost host, int port, boolean useFoxs, String[] tunnel)
  {
    String key = (useFoxs ? "foxs" : "fox") + ":" + host.getHostname() + ":" + port +
      (tunnel == null ? "" : "/" + String.join("/", tunnel));
    synchronized (sessions)
    {
      BFoxSession s = (BFoxSession)sessions.get(key);
      if (s != null) return s;
      BFoxClientConnection c = new BFoxClientConnection();
      c.setUseFoxs(useFoxs);
      c.setRemoteHost(host, port);
      s = new BFoxSession(c);
      s.tunnel = tunnel;
      s.name = (useFoxs ? "foxs" : "fox") + (port == (useFoxs ? 4911 : 1911) ? "" : "_" + port) +
        (tunnel == null ? "" : "_" + String.join("_", tunnel));
      sessions.put(key, s);
      if (host.getNavParent() == null) javax.baja.nav.BNavRoot.INSTANCE.addNavChild(host);
      host.addNavChild(s);
      return s;
    }
  }

  /**
   * The fox sessions made in this process.
   */
  public static BFoxSession[] list()
  {
    synchronized (sessions)
    {
      return (BFoxSession[])sessions.values().toArray(new BFoxSession[sessions.size()]);
    }
  }

  public String getNavName() { return name == null ? super.getNavName() : name; }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  public BFoxClientConnection getConnection() { return connection; }

  public int getPort() { return connection.getPort(); }

  public boolean getUseFoxs() { return connection.getUseFoxs(); }

  /** The hops of the tunnel, or null for a direct connection. */
  public String[] getTunnelAuthorities() { return tunnel == null ? null : tunnel.clone(); }

  /** True while the connection with the remote station is open. */
  public boolean isConnected() { return connection.isConnected(); }

  /**
   * Connect now and hold the connection until disconnect; a refused login throws an
   * AuthenticationException of this realm (its cause the FoxAuthenticationException).
   */
  public void connect()
    throws Exception
  {
    try { connection.connect(); }
    catch (FoxAuthenticationException e) { throw new AuthenticationException(this, e); }
  }

  /** Close the connection with the remote station. */
  public void disconnect() { connection.disconnect(); }

  /** The user and password, or the user and web login's session, the connection logs in with. */
  public void setCredentials(BICredentials cred)
  {
    if (cred instanceof BIUserCredentials) connection.setUsername(((BIUserCredentials)cred).getUsername());
    if (cred instanceof BUsernameAndPassword) connection.setPassword(((BUsernameAndPassword)cred).getPassword());
    connection.httpCredentials = cred instanceof BHttpFoxCredentials ? (BHttpFoxCredentials)cred : null;
  }

  /** The user and password the connection logs in with, as credentials. */
  public BICredentials getCredentials()
  {
    return new BUsernameAndPassword(connection.getUsername(), connection.getPassword());
  }

  /** The user the connection logs in as. */
  public String getUsername() { return connection.getUsername(); }

  /** The realm of the credentials: the session's ord. */
  public String getAuthenticationRealmName() { return getNavOrd().toString(); }

  public String getAuthenticationScheme() { return "basic"; }

  public BICredentials makeCredentials() { return new BUsernameAndPassword(); }

  /** Hold the session open under the key: connects once if not connected (no retry). */
  public void engageNoRetry(String key)
    throws Exception
  {
    connection.engageNoRetry(new BFoxClientConnection.StringInterest(key));
  }

  /** Hold the session open under the key, waiting up to the timeout for the connect. */
  public void engageNoRetry(String key, long timeout)
    throws Exception
  {
    connection.engageNoRetry(new BFoxClientConnection.StringInterest(key), timeout);
  }

  /** Hold the session open under the key; a failed connect is tried again by the next engage. */
  public void engageRetry(String key)
    throws Exception
  {
    connection.engageRetry(new BFoxClientConnection.StringInterest(key));
  }

  public boolean isEngaged(String key)
  {
    return connection.isEngaged(new BFoxClientConnection.StringInterest(key));
  }

  /** Release the hold of that key; the last release disconnects. */
  public void disengage(String key)
  {
    connection.disengage(new BFoxClientConnection.StringInterest(key));
  }

  /** The connection closed: the proxy spaces drop what they hold. */
  void closed()
  {
    BINavNode[] kids = getNavChildren();
    for (int i=0; i<kids.length; ++i)
      if (kids[i] instanceof BIFoxProxySpace) ((BIFoxProxySpace)kids[i]).cleanup(this);
  }

  /** A proxy space that joins the session hears init. */
  public void addNavChild(BINavNode child)
  {
    super.addNavChild(child);
    if (child instanceof BIFoxProxySpace) ((BIFoxProxySpace)child).init(this);
  }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  public BHost getHost() { return connection.getRemoteHost(); }

  /** The context of the session's user: the name it logs in with (facet "username"). */
  public Context getSessionContext()
  {
    return new javax.baja.sys.BasicContext(javax.baja.sys.BFacets.make("username", getUsername()));
  }

  /**
   * The proxy of the remote station's service of the type (ServiceNotFoundException if it has
   * none).
   */
  public BComponent getService(Type type)
  {
    return ((BFoxStationSpace)BOrd.make("station:").get(this)).getService(type);
  }

  /**
   * Id 404: the version of the module (a) at the remote station, Version.NULL if it has none
   * (connecting the session if needed; null if the station cannot be asked).
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id != 404) return super.fw(id, a, b, c, d);
    try
    {
      if (!isConnected()) connect();
      return connection.getChannels().getSysChannel().moduleVersion((String)a);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** The name of the remote station ("" before the first connect). */
  public String getStationName() { return connection.getRemoteStationName(); }

  public BOrd getOrdInHost()
  {
    String scheme = getUseFoxs() ? "foxs" : "fox";
    int def = getUseFoxs() ? 4911 : 1911;
    StringBuilder s = new StringBuilder(scheme).append(':');
    if (getPort() != def || tunnel != null) s.append(getPort());
    for (int i=0; tunnel != null && i<tunnel.length; ++i) s.append('/').append(tunnel[i]);
    return BOrd.make(s.toString());
  }

  public BOrd getNavOrd()
  {
    BHost h = getHost();
    return h == null ? getOrdInHost() : BOrd.make(h.getAbsoluteOrd(), getOrdInHost());
  }

  /** What a shell keeps with the session between its uses. */
  public Object uiCache;

  private final BFoxClientConnection connection;
  private String[] tunnel;
  private String name;
  private static final HashMap sessions = new HashMap();
}
