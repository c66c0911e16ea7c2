// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxSession;

import javax.baja.naming.BHost;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxClientConnection is the end of a connection that connects: to the station of its parent
 * station component (its host and this port), or to the host a session gave it. The hello names
 * this program, the user and password (the password in the clear: this stand-in offers no
 * foxs) or the http credentials of a web login, and for a station of a station network this
 * station's name and what that station adds; the server answers with its station's name,
 * version and session number, or refuses.
 * <p>
 * Interests hold the connection: engaging one connects if needed; a connection of a session
 * closes when its last interest goes, one of a station network stays open until the station
 * drops it (manualDisconnect) or the peer closes.
 */
public class BFoxClientConnection
  extends BFoxConnection
{
  public static final Property port = newProperty(0, 1911, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /** Fox over TLS; this stand-in does not offer it, and refuses to connect with it set. */
  public static final Property useFoxs = newProperty(0, false, null);
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v == null ? "" : v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v == null ? BPassword.DEFAULT : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);

  /**
   * Something that holds the connection open while it is engaged.
   */
  public interface Interest
  {
  }

  /**
   * An interest named by a string: two of the same string are the same interest.
   */
  public static class StringInterest
    implements Interest
  {
    public StringInterest(String s) { this.s = s; }
    public boolean equals(Object o) { return o instanceof StringInterest && ((StringInterest)o).s.equals(s); }
    public int hashCode() { return s.hashCode(); }
    public String toString() { return s; }
    private final String s;
  }

////////////////////////////////////////////////////////////////
// Remote host
////////////////////////////////////////////////////////////////

  /** The host (and port) of a connection that no station component holds. */
  public void setRemoteHost(BHost host, int port)
  {
    this.host = host;
    setPort(port);
  }

  /** The host connected to: the parent station's, else the one set. */
  public BHost getRemoteHost()
  {
    NiagaraStation station = getParentStation();
    return station != null ? station.getRemoteHost() : host;
  }

  /** The name of the station at the other end, as its hello reply gave it ("" before). */
  public String getRemoteStationName() { return stationName; }

  /** Whether to refuse a server of another brand; this stand-in has one brand and ignores it. */
  public void setCheckBrandCompatibility(boolean check) {}

  /** How long to wait before trying again after a failed connect. */
  public BRelTime getRetryPeriod() { return RETRY; }

  public BAbsTime getNextAttemptTime() { return nextAttempt; }

  public BAbsTime getLastFailureTime() { return lastFailureTime; }

  public String getLastFailureCause() { return lastFailureCause; }

////////////////////////////////////////////////////////////////
// Connect
////////////////////////////////////////////////////////////////

  /**
   * Connect now, and hold the connection until disconnect; an authentication refusal throws
   * FoxAuthenticationException, any other refusal an IOException.
   */
  public void connect()
    throws Exception
  {
    synchronized (this) { manual = true; }
    open();
  }

  /**
   * Connect if not connected; the station is told the outcome after the connection's lock is
   * released (its status change stops and starts workers that take that lock: told under it, a
   * ping and the engine deadlocked).
   */
  private void open()
    throws Exception
  {
    if (!isConnected())
    {
      if (getRemoteHost() == null) throw new IllegalStateException("No remote host");
      if (getUseFoxs()) throw new IOException("foxs is not offered");
    }
    NiagaraStation station = getParentStation();
    boolean opened;
    try { opened = connectNow(); }
    catch (Exception e)
    {
      if (station != null) station.pingFail(lastFailureCause);
      throw e;
    }
    if (opened && station != null)
    {
      station.pingOk();
      station.clientOpened();
    }
  }

  /** Connects, unless connected (false). */
  private synchronized boolean connectNow()
    throws Exception
  {
    if (isConnected()) return false;
    BHost h = getRemoteHost();
    Socket s = new Socket();
    try
    {
      s.connect(new InetSocketAddress(h.getHostname(), getPort()), CONNECT_TIMEOUT);
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      FoxMessage hello = new FoxMessage();
      hello.add("k", "hello");
      hello.add("app.name", Fox.appName);
      hello.add("app.version", Fox.appVersion);
      hello.add("hostName", Fox.hostName);
      hello.add("hostAddress", Fox.hostAddress);
      hello.add("user", getUsername());
      hello.add("password", getPassword().getValue());
      if (httpCredentials != null) hello.add("httpCredentials", httpCredentials.encodeCredentials());
      NiagaraStation station = getParentStation();
      if (station != null)
      {
        hello.add("station.name", Sys.getStation().getStationName());
        station.initHello(hello);
      }
      hello.write(out);
      out.flush();
      FoxMessage reply = FoxMessage.read(in);
      FoxSession fs = new FoxSession(this, h.getHostname());
      if (!reply.getBoolean("ok", false))
      {
        fs.close();
        s.close();
        if (reply.getBoolean("auth", false)) throw new FoxAuthenticationException(fs, reply);
        throw new IOException("Connection refused: " + reply.getString("error", "no reason"));
      }
      stationName = reply.getString("station", "");
      fs.setRemoteId(reply.getInt("id", 0));
      fs.setRemoteHello(reply);
      token = reply.getString("token", "");
      lastFailureCause = null;
      start(s, in, out, fs);
    }
    catch (Exception e)
    {
      try { s.close(); } catch (IOException ignore) {}
      lastFailureTime = BAbsTime.now();
      lastFailureCause = String.valueOf(e);
      nextAttempt = lastFailureTime.add(RETRY);
      throw e;
    }
    return true;
  }

  protected void closed(Throwable cause)
  {
    NiagaraStation station = getParentStation();
    if (station != null) station.clientClosed();
    if (owner != null) owner.closed();
  }

  /** Drop the connection and every hold on it. */
  public void disconnect()
  {
    synchronized (this)
    {
      manual = false;
      interests.clear();
    }
    super.disconnect();
  }

  /** Drop the connection as a person asks: the same as disconnect. */
  public void manualDisconnect() { disconnect(); }

////////////////////////////////////////////////////////////////
// Interests
////////////////////////////////////////////////////////////////

  public void engageNoRetry(Interest interest)
    throws Exception
  {
    synchronized (this) { if (!interests.contains(interest)) interests.add(interest); }
    try { open(); }
    catch (Exception e)
    {
      synchronized (this) { interests.remove(interest); }
      throw e;
    }
  }

  /** Engage, with the time a caller may wait for the connect (this stand-in waits for it). */
  public void engageNoRetry(Interest interest, long timeout)
    throws Exception
  {
    engageNoRetry(interest);
  }

  public void engageNoRetry(Interest interest, long timeout, boolean quiet)
    throws Exception
  {
    engageNoRetry(interest);
  }

  /**
   * Engage and keep the interest if the connect fails: a later engage or connect tries again.
   */
  public void engageRetry(Interest interest)
    throws Exception
  {
    synchronized (this) { if (!interests.contains(interest)) interests.add(interest); }
    try { open(); }
    catch (IOException e) { BFoxConnection.log.trace("engageRetry " + interest + ": " + e); }
  }

  public synchronized boolean isEngaged(Interest interest)
  {
    return interests.contains(interest) && isConnected();
  }

  /**
   * Release the interest; the last release closes the connection of a session (not one of a
   * station network, nor one connected on purpose).
   */
  public void disengage(Interest interest)
  {
    boolean close;
    synchronized (this)
    {
      interests.remove(interest);
      close = interests.isEmpty() && !manual && getParentStation() == null;
    }
    if (close) super.disconnect();
  }

  public synchronized Interest[] getInterests()
  {
    return (Interest[])interests.toArray(new Interest[interests.size()]);
  }

////////////////////////////////////////////////////////////////
// Circuits
////////////////////////////////////////////////////////////////

  /**
   * A circuit on a socket of its own to the server, which knows it by the session's number
   * and the token of its hello reply.
   */
  public FoxCircuit openCircuit(String channel, String command)
    throws Exception
  {
    FoxSession fs = session();
    if (fs == null) throw new javax.baja.net.NotConnectedException("Not connected");
    Socket s = new Socket();
    s.connect(new InetSocketAddress(getRemoteHost().getHostname(), getPort()), CONNECT_TIMEOUT);
    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    FoxMessage open = new FoxMessage();
    open.add("k", "circuit");
    open.add("id", fs.getRemoteId());
    open.add("token", token);
    open.add("ch", channel);
    open.add("cmd", command);
    open.write(out);
    out.flush();
    FoxMessage reply = FoxMessage.read(in);
    if (!reply.getBoolean("ok", false))
    {
      s.close();
      throw new IOException("Circuit refused: " + reply.getString("error", "no reason"));
    }
    FoxCircuit c = new FoxCircuit(command, in, out);
    c.setSession(fs);
    return c;
  }

  /**
   * Open the circuit the station asks for (its openCircuit) back to it and run this end's channel
   * on it, on a thread of its own; returns once the station took the circuit.
   */
  void openReverseCircuit(String channel, String command, String key)
    throws Exception
  {
    final BFoxChannel ch = getChannels().lookup(channel);
    if (ch == null) throw new IOException("No such channel: " + channel);
    final Socket s = new Socket();
    s.connect(new InetSocketAddress(getRemoteHost().getHostname(), getPort()), CONNECT_TIMEOUT);
    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    FoxMessage open = new FoxMessage();
    open.add("k", "rcircuit");
    open.add("key", key);
    open.add("cmd", command);
    open.write(out);
    out.flush();
    FoxMessage reply = FoxMessage.read(in);
    if (!reply.getBoolean("ok", false))
    {
      s.close();
      throw new IOException("Circuit refused: " + reply.getString("error", "no reason"));
    }
    final FoxCircuit c = new FoxCircuit(command, in, out);
    c.setSession(session());
    Thread t = new Thread("Fox:Circuit:" + channel + ":" + command)
    {
      public void run()
      {
        try { ch.circuitOpened(c); }
        catch (Throwable e) { log.error("Circuit " + ch.getChannelName() + ":" + c.command + " failed", e); }
        finally { try { s.close(); } catch (IOException e) {} }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  static final int CONNECT_TIMEOUT = 10000;
  static final BRelTime RETRY = BRelTime.makeSeconds(5);

  /** The session this connection serves, if any. */
  /** The session this connection is the connection of, or null (a station network's connection). */
  public BFoxSession getFoxSession() { return owner; }

  BFoxSession owner;
  /** The web login's credentials the session logs in with (BFoxSession.setCredentials), else null. */
  javax.baja.security.BHttpFoxCredentials httpCredentials;
  private BHost host;
  private String stationName = "";
  private String token = "";
  private boolean manual;
  private final ArrayList interests = new ArrayList();
  private BAbsTime nextAttempt = BAbsTime.NULL;
  private BAbsTime lastFailureTime = BAbsTime.NULL;
  private String lastFailureCause;
}
