// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import com.tridium.fox.session.FoxSession;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BFoxServerConnection is the station's end of a connection that a client opened and whose
 * user logged in: under the fox service's server connections, or under the station component
 * of the station network that connected. Its requests run as that user.
 */
public class BFoxServerConnection
  extends BFoxConnection
{
  public static final Property lastLoginTime = newProperty(Flags.TRANSIENT|Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastLoginTime() { return (BAbsTime)get(lastLoginTime); }
  public void setLastLoginTime(BAbsTime v) { set(lastLoginTime, v, null); }

  public static final Property lastLoginUsername = newProperty(Flags.TRANSIENT|Flags.READONLY, "", null);
  public String getLastLoginUsername() { return getString(lastLoginUsername); }
  public void setLastLoginUsername(String v) { setString(lastLoginUsername, v, null); }

  public static final Property lastLoginAddress = newProperty(Flags.TRANSIENT|Flags.READONLY, "", null);
  public String getLastLoginAddress() { return getString(lastLoginAddress); }
  public void setLastLoginAddress(String v) { setString(lastLoginAddress, v, null); }

  public static final Property lastLoginApp = newProperty(Flags.TRANSIENT|Flags.READONLY, "", null);
  public String getLastLoginApp() { return getString(lastLoginApp); }
  public void setLastLoginApp(String v) { setString(lastLoginApp, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);

  /** The context of the user logged in at the other end, or null before a login. */
  public Context getSessionContext() { return context; }

  /** The token a circuit of this session names (see BFoxClientConnection.openCircuit). */
  String getToken() { return token; }

  /**
   * Serve the socket of a client whose hello logged the user in.
   */
  void accept(Socket s, DataInputStream in, DataOutputStream out, FoxSession fs, BUser user, String app, String token)
  {
    if (isConnected()) disconnect(new Exception("Replaced by a new connection"));
    this.context = new BasicContext(user, (String)null);
    this.token = token;
    fs.setUser(user);
    setString(lastLoginUsername, user.getUsername(), Context.commit);
    setString(lastLoginAddress, s.getInetAddress().getHostAddress(), Context.commit);
    setString(lastLoginApp, app, Context.commit);
    set(lastLoginTime, BAbsTime.now(), Context.commit);
    start(s, in, out, fs);
    NiagaraStation station = getParentStation();
    if (station != null) station.serverOpened();
  }

  protected void closed(Throwable cause)
  {
    NiagaraStation station = getParentStation();
    if (station != null) station.serverClosed();
    else if (getParent() instanceof BServerConnections) ((BServerConnections)getParent()).remove(getPropertyInParent());
  }

  /** Close the connection now, from the station's side. */
  public void forceDisconnect() { disconnect(); }

  /**
   * Open a circuit for the command to the client's channel: the client is asked (sys channel
   * "circuit", with a one-time key) to open a socket back to this station, on which it runs its
   * channel's side of the command.
   */
  public com.tridium.fox.session.FoxCircuit openCircuit(String channel, String command)
    throws Exception
  {
    String key = BFoxService.newToken();
    Acceptor.Rendezvous r = Acceptor.expect(key);
    try
    {
      com.tridium.fox.session.FoxRequest req = new com.tridium.fox.session.FoxRequest("circuit");
      req.add("ch", channel);
      req.add("cmd", command);
      req.add("key", key);
      sendSync("sys", req);
      com.tridium.fox.session.FoxCircuit c = r.take(10000);
      c.setSession(session());
      return c;
    }
    finally
    {
      Acceptor.forget(key);
    }
  }

  private Context context;
  private String token;
}
