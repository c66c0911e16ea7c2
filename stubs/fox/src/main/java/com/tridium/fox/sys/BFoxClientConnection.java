// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;

import javax.baja.naming.BHost;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxClientConnection connects to a remote host: it sends a hello with this program's name
 * and version, the user name and a SHA-256 digest of "user:password", and expects a reply
 * with ok=true (else the reply's error is thrown).
 */
public class BFoxClientConnection
  extends BFoxConnection
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);

  public void setRemoteHost(BHost host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public BHost getRemoteHost() { return host; }

  public void setUsername(String user) { this.user = user; }

  public void setPassword(BPassword password) { this.password = password; }

  public String getUsername() { return user == null ? "" : user; }

  public BPassword getPassword() { return password == null ? BPassword.DEFAULT : password; }

  /** Whether the connection runs over TLS: never, in this stand-in. */
  public boolean getUseFoxs() { return false; }

  public synchronized void connect()
    throws Exception
  {
    if (host == null) throw new IllegalStateException("No remote host");
    Socket s = new Socket();
    s.connect(new InetSocketAddress(host.getHostname(), port), 10000);
    attach(s);
    FoxMessage hello = new FoxMessage();
    hello.add("app", Fox.appName);
    hello.add("version", Fox.appVersion);
    hello.add("user", user);
    hello.add("auth", digest(user + ":" + (password == null ? "" : password.getValue())));
    FoxMessage reply = exchange(hello);
    if (!reply.getBoolean("ok", false))
    {
      disconnect();
      throw new IOException("Connection refused: " + reply.getString("error", "no reason"));
    }
    stationName = reply.getString("station", "");
    remoteVersion = reply.getString("version", "0");
    session = new FoxSession(this, host.getHostname());
    session.setRemoteHello(reply);
    lastConnectTime = javax.baja.sys.BAbsTime.now();
  }

  /** When the connection last connected, or BAbsTime.NULL if never. */
  public javax.baja.sys.BAbsTime getLastConnectTime() { return lastConnectTime; }

  private javax.baja.sys.BAbsTime lastConnectTime = javax.baja.sys.BAbsTime.NULL;

  /** The fox session of the connection while connected, else null. */
  public com.tridium.fox.session.FoxSession session() { return session; }

  /** The name of the station at the other end, as its hello reply gave it ("" before). */
  public String getRemoteStationName() { return stationName; }

  private String stationName = "";

  /** The version the other end gave in its hello reply ("0" before, or if it gave none). */
  public javax.baja.util.Version getRemoteVersion() { return new javax.baja.util.Version(remoteVersion); }

  private String remoteVersion = "0";

  public void disconnect()
  {
    super.disconnect();
    if (session != null) session.close();
    session = null;
  }

  static String digest(String s)
    throws Exception
  {
    byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
    StringBuffer b = new StringBuffer();
    for (int i=0; i<d.length; ++i) b.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
    return b.toString();
  }

  private BHost host;
  private int port;
  private String user = "";
  private BPassword password;
  private FoxSession session;
}
