// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.session.MulticastServer;

import javax.baja.security.BHttpFoxCredentials;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * Acceptor is the fox service's listening socket. The first message on an accepted socket is a
 * hello (log in and serve the connection) or a circuit (a stream for a command of a channel of
 * a session already open, named by its number and token).
 */
public final class Acceptor
  implements Runnable
{
  static Acceptor start(BFoxService service)
    throws IOException
  {
    InetAddress bind = InetAddress.getByName(System.getProperty("fox.bind", "127.0.0.1"));
    Acceptor a = new Acceptor(service, new ServerSocket(service.getPort(), 50, bind));
    try
    {
      BStation station = Sys.getStation();
      FoxMessage answer = new FoxMessage();
      answer.add("stationName", station == null ? "" : station.getStationName());
      answer.add("hostName", Fox.hostName);
      answer.add("hostAddress", Fox.hostAddress);
      answer.add("foxPort", service.getPort());
      answer.add("scheme", "fox");
      answer.add("version", Sys.getBajaModule().getVendorVersion().toString());
      a.multicast = new MulticastServer(answer);
    }
    catch (IOException e)
    {
      BFoxConnection.log.message("No rollcall answers: " + e);
    }
    Thread t = new Thread(a, "Fox:Acceptor:" + service.getPort());
    t.setDaemon(true);
    t.start();
    return a;
  }

  private Acceptor(BFoxService service, ServerSocket server)
  {
    this.service = service;
    this.server = server;
  }

  /** Whether fox tunnelling is licensed: only with the foxTunneling feature of a licence. */
  public static boolean foxTunnelingLicensed()
  {
    try
    {
      return Sys.getLicenseManager().checkFeature(Sys.getBajaModule().getVendor(), "foxTunneling") != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** The server that answers station rollcalls (discovery) of this station. */
  public MulticastServer getMulticastServer() { return multicast; }

  public boolean isListening() { return !server.isClosed(); }

  void stop()
  {
    try { server.close(); } catch (IOException e) {}
    if (multicast != null) multicast.close();
  }

  public void run()
  {
    while (!server.isClosed())
    {
      final Socket s;
      try { s = server.accept(); }
      catch (IOException e) { break; }
      Thread t = new Thread("Fox:Accepted:" + s.getRemoteSocketAddress())
      {
        public void run() { serve(s); }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  private void serve(Socket s)
  {
    try
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      FoxMessage first = FoxMessage.read(in);
      String kind = first.getString("k", "");
      if (kind.equals("hello")) hello(s, in, out, first);
      else if (kind.equals("circuit")) circuit(s, in, out, first);
      else if (kind.equals("rcircuit")) reverseCircuit(s, in, out, first);
      else s.close();
    }
    catch (Exception e)
    {
      BFoxConnection.log.trace("Accepted connection failed: " + e);
      try { s.close(); } catch (IOException ignore) {}
    }
  }

  /**
   * Log the user of the hello in against the user service and serve the connection, or refuse:
   * by its password, or, where the hello carries http credentials (a web login's session), as
   * the web service's handler of them finds it.
   */
  private void hello(Socket s, DataInputStream in, DataOutputStream out, FoxMessage hello)
    throws Exception
  {
    BUserService users = BUserService.getService();
    BUser user = users == null ? null : users.getUser(hello.getString("user", ""));
    byte[] http = hello.getBlob("httpCredentials");
    boolean ok = user != null && users.canLogin(user) &&
      (http == null ? user.getPassword().validate(hello.getString("password", "")) : user == httpUser(http));
    if (users != null) users.auditLoginAttempt(ok, user, null);
    if (!ok)
    {
      if (user != null) user.authenticateFailed(users);
      FoxMessage refuse = new FoxMessage();
      refuse.add("ok", false);
      refuse.add("auth", true);
      refuse.add("error", "Authentication failed");
      refuse.write(out);
      out.flush();
      s.close();
      return;
    }
    user.authenticateOk(users);
    FoxSession fs = new FoxSession(null, s.getInetAddress().getHostAddress());
    fs.setRemoteHello(hello);
    BFoxServerConnection conn = service.makeServerConnection(fs, hello);
    fs.setConn(conn);
    String token = BFoxService.newToken();
    BStation station = Sys.getStation();
    FoxMessage welcome = new FoxMessage();
    welcome.add("ok", true);
    welcome.add("station", station == null ? "" : station.getStationName());
    welcome.add("id", fs.getId());
    welcome.add("token", token);
    welcome.add("hostName", Fox.hostName);
    NiagaraStation ns = conn.getParentStation();
    if (ns != null) ns.initHello(welcome);
    else welcome.add("version", Sys.getBajaModule().getVendorVersion().toString());
    welcome.write(out);
    out.flush();
    conn.accept(s, in, out, fs, user, hello.getString("app.name", ""), token);
  }

  /**
   * The user that BUserService.httpHandler finds for the encoded BHttpFoxCredentials; null where
   * there is no handler (no web service runs) or it refuses.
   */
  private static BUser httpUser(byte[] credentials)
  {
    BUserService.HttpCredentialsHandler handler = BUserService.httpHandler;
    if (handler == null) return null;
    try { return handler.processCredentials((BHttpFoxCredentials)new BHttpFoxCredentials().decodeCredentials(credentials), null); }
    catch (Exception e) { return null; }
  }

  /**
   * Run the circuit on this thread with the channel of the session's connection.
   */
  private void circuit(Socket s, DataInputStream in, DataOutputStream out, FoxMessage open)
    throws Exception
  {
    FoxSession fs = Fox.getSession(open.getInt("id", 0));
    BFoxServerConnection conn = fs != null && fs.conn() instanceof BFoxServerConnection ? (BFoxServerConnection)fs.conn() : null;
    BFoxChannel channel = conn == null || !open.getString("token", "").equals(conn.getToken()) ? null :
      conn.getChannels().lookup(open.getString("ch", ""));
    FoxMessage reply = new FoxMessage();
    reply.add("ok", channel != null);
    if (channel == null) reply.add("error", "No such session or channel");
    reply.write(out);
    out.flush();
    if (channel == null) { s.close(); return; }
    FoxCircuit c = new FoxCircuit(open.getString("cmd", ""), in, out);
    c.setSession(fs);
    try { channel.circuitOpened(c); }
    catch (Throwable e) { BFoxConnection.log.error("Circuit " + open.getString("ch", "") + ":" + c.command + " failed", e); }
    finally { s.close(); }
  }

  /**
   * A circuit that a client opened back at this station's asking (BFoxServerConnection
   * .openCircuit): handed to the waiting opener, whose closing of it ends the socket.
   */
  private void reverseCircuit(Socket s, DataInputStream in, DataOutputStream out, FoxMessage open)
    throws Exception
  {
    Rendezvous r;
    synchronized (expected) { r = (Rendezvous)expected.get(open.getString("key", "")); }
    FoxMessage reply = new FoxMessage();
    reply.add("ok", r != null);
    if (r == null) reply.add("error", "No circuit is expected under that key");
    reply.write(out);
    out.flush();
    if (r == null) { s.close(); return; }
    r.put(new FoxCircuit(open.getString("cmd", ""), in, out));
  }

  /** Wait for the circuit of the key. */
  static Rendezvous expect(String key)
  {
    Rendezvous r = new Rendezvous();
    synchronized (expected) { expected.put(key, r); }
    return r;
  }

  static void forget(String key)
  {
    synchronized (expected) { expected.remove(key); }
  }

  /** Where a reverse circuit is handed to its opener. */
  static final class Rendezvous
  {
    synchronized void put(FoxCircuit c) { circuit = c; notifyAll(); }

    synchronized FoxCircuit take(long timeout)
      throws Exception
    {
      long end = System.currentTimeMillis() + timeout;
      while (circuit == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
      if (circuit == null) throw new IOException("The client did not open the circuit");
      return circuit;
    }

    private FoxCircuit circuit;
  }

  private static final java.util.HashMap expected = new java.util.HashMap();

  private final BFoxService service;
  private final ServerSocket server;
  private MulticastServer multicast;
}
