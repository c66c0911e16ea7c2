// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.security.SecureRandom;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxService is the station's fox server: while it runs (and fox is enabled) it accepts
 * connections on its port (on the address of the system property "fox.bind", loopback by
 * default) and logs their users in against the user service (see Acceptor). A connection made
 * by a station of a station network goes to the connection that makeServerConnection picks;
 * any other is a child of serverConnections while it is open.
 */
public class BFoxService
  extends BAbstractService
{
  public static final Property foxEnabled = newProperty(0, true, null);
  public boolean getFoxEnabled() { return getBoolean(foxEnabled); }
  public void setFoxEnabled(boolean v) { setBoolean(foxEnabled, v, null); }

  public static final Property port = newProperty(0, 1911, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /** Fox over TLS: not offered by this stand-in (nothing listens on foxsPort). */
  public static final Property foxsEnabled = newProperty(0, false, null);
  public boolean getFoxsEnabled() { return getBoolean(foxsEnabled); }
  public void setFoxsEnabled(boolean v) { setBoolean(foxsEnabled, v, null); }

  public static final Property foxsPort = newProperty(0, 4911, null);
  public int getFoxsPort() { return getInt(foxsPort); }
  public void setFoxsPort(int v) { setInt(foxsPort, v, null); }

  /** Tunnelling through this station; needs the foxTunneling licence feature (see Acceptor). */
  public static final Property tunnelingEnabled = newProperty(0, false, null);
  public boolean getTunnelingEnabled() { return getBoolean(tunnelingEnabled); }
  public void setTunnelingEnabled(boolean v) { setBoolean(tunnelingEnabled, v, null); }

  public static final Property onlyTunnelKnownStations = newProperty(0, false, null);
  public boolean getOnlyTunnelKnownStations() { return getBoolean(onlyTunnelKnownStations); }
  public void setOnlyTunnelKnownStations(boolean v) { setBoolean(onlyTunnelKnownStations, v, null); }

  public static final Property serverConnections = newProperty(Flags.TRANSIENT, new BServerConnections(), null);
  public BServerConnections getServerConnections() { return (BServerConnections)get(serverConnections); }
  public void setServerConnections(BServerConnections v) { set(serverConnections, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** The port fox listens on. */
  public int getFoxPort() { return getPort(); }

  /** The server that accepts the connections, or null while the service is stopped. */
  public Acceptor getFoxServer() { return acceptor; }

  public void serviceStarted()
    throws Exception
  {
    if (Fox.hostName.length() == 0) Fox.hostName = Sys.getLocalHost().getHostName();
    if (Fox.hostAddress.length() == 0) Fox.hostAddress = Sys.getLocalHost().getHostAddress();
    if (getFoxEnabled()) acceptor = Acceptor.start(this);
  }

  public void serviceStopped()
    throws Exception
  {
    Acceptor a = acceptor;
    acceptor = null;
    if (a != null) a.stop();
    BFoxServerConnection[] cs = (BFoxServerConnection[])getServerConnections().getChildren(BFoxServerConnection.class);
    for (int i=0; i<cs.length; ++i) cs[i].forceDisconnect();
  }

  /**
   * The server connection for a client whose user logged in: by default a new child of
   * serverConnections.
   */
  public BFoxServerConnection makeServerConnection(FoxSession fs, FoxMessage hello)
    throws Exception
  {
    BFoxServerConnection c = new BFoxServerConnection();
    getServerConnections().add(SlotPath.escape("session" + fs.getId()), c, Flags.TRANSIENT, null, Context.commit);
    return c;
  }

  /**
   * Wait until the running fox service listens, or the time is up (or the thread is interrupted).
   */
  public static void waitUntilPortOpen(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        BFoxService s = (BFoxService)Sys.getService(TYPE);
        if (s.acceptor != null && s.acceptor.isListening()) return;
      }
      catch (javax.baja.sys.ServiceNotFoundException e) {}
      try { Thread.sleep(100); }
      catch (InterruptedException e) { return; }
    }
  }

  /** A token for the circuits of a session. */
  static String newToken()
  {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (int i=0; i<b.length; ++i) s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
    return s.toString();
  }

  private static final SecureRandom random = new SecureRandom();
  private volatile Acceptor acceptor;
}
