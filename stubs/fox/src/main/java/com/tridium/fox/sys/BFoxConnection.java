// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.FoxSession;

import javax.baja.log.Log;
import javax.baja.net.NotConnectedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxConnection is one TCP connection of the protocol with the channels it serves, either end
 * alike once the hello is done. Frames are messages: a request names channel, command and an id
 * (0 for one that wants no answer); the peer's channel processes it and answers with a response
 * or an error of the same id. A reader thread takes the frames in: answers wake the waiting
 * sender, requests run on threads of the connection (those without an answer in arrival order).
 * Circuits (bulk streams of one command) go over sockets of their own, opened by the client end
 * (see BFoxClientConnection.openCircuit).
 */
public class BFoxConnection
  extends BComponent
{
  public static final Property channels = newProperty(Flags.TRANSIENT, new BFoxChannelRegistry(), null);
  public BFoxChannelRegistry getChannels() { return (BFoxChannelRegistry)get(channels); }
  public void setChannels(BFoxChannelRegistry v) { set(channels, v, null); }

  /** "connected" or "notConnected". */
  public static final Property state = newProperty(Flags.TRANSIENT|Flags.READONLY, "notConnected", null);
  public String getState() { return getString(state); }
  public void setState(String v) { setString(state, v, null); }

  public static final Property lastConnectTime = newProperty(Flags.TRANSIENT|Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastConnectTime() { return (BAbsTime)get(lastConnectTime); }
  public void setLastConnectTime(BAbsTime v) { set(lastConnectTime, v, null); }

  public static final Property lastDisconnectTime = newProperty(Flags.TRANSIENT|Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastDisconnectTime() { return (BAbsTime)get(lastDisconnectTime); }
  public void setLastDisconnectTime(BAbsTime v) { set(lastDisconnectTime, v, null); }

  public static final Property lastDisconnectCause = newProperty(Flags.TRANSIENT|Flags.READONLY, "", null);
  public String getLastDisconnectCause() { return getString(lastDisconnectCause); }
  public void setLastDisconnectCause(String v) { setString(lastDisconnectCause, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);

  public static final String CONNECTED = "connected";
  public static final String NOT_CONNECTED = "notConnected";

  public BFoxConnection()
  {
    getChannels().copyPrototype();
  }

  /**
   * The context of the user at the other end; none on this side.
   */
  public Context getSessionContext() { return null; }

  /**
   * The station this connection belongs to (a connection of the station network
   * lives under its station component), or null for any other connection.
   */
  public NiagaraStation getParentStation()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof NiagaraStation) return (NiagaraStation)p;
    return null;
  }

  /** The session of the connection while connected, else null. */
  public FoxSession session() { return session; }

  public boolean isConnected() { return socket != null && !socket.isClosed(); }

  /** The version the other end gave in its hello ("0" before a connect, or if it gave none). */
  public javax.baja.util.Version getRemoteVersion() { return new javax.baja.util.Version(remoteVersion); }

////////////////////////////////////////////////////////////////
// Open and close
////////////////////////////////////////////////////////////////

  /**
   * Take the socket whose hello is done and start serving it: the reader thread and the
   * request threads start, each channel hears sessionOpened.
   */
  protected void start(Socket s, DataInputStream in, DataOutputStream out, FoxSession session)
  {
    synchronized (this)
    {
      this.socket = s;
      this.in = in;
      this.out = out;
      this.session = session;
      this.closing = null;
      FoxMessage hello = session.getRemoteHello();
      this.remoteVersion = hello == null ? "0" : hello.getString("version", "0");
      ThreadFactory tf = new ThreadFactory()
      {
        public Thread newThread(Runnable r)
        {
          Thread t = new Thread(r, "Fox:" + getName() + ":" + (++threads));
          t.setDaemon(true);
          return t;
        }
      };
      this.syncPool = Executors.newCachedThreadPool(tf);
      this.asyncPool = Executors.newSingleThreadExecutor(tf);
    }
    setString(state, CONNECTED, Context.commit);
    set(lastConnectTime, BAbsTime.now(), Context.commit);
    BFoxChannel[] chs = getChannels().list();
    for (int i=0; i<chs.length; ++i)
      try { chs[i].sessionOpened(); }
      catch (Throwable e) { log.error("sessionOpened " + chs[i].getChannelName(), e); }
    Thread reader = new Thread("FoxReader:" + getName())
    {
      public void run() { read(); }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Close the connection; the reader ends and every channel hears sessionClosed. */
  public void disconnect()
  {
    disconnect(null);
  }

  protected void disconnect(Throwable cause)
  {
    Socket s;
    synchronized (this)
    {
      s = socket;
      if (closing == null) closing = cause == null ? new NotConnectedException("Disconnected") : cause;
    }
    try { if (s != null) s.close(); }
    catch (IOException e) {}
  }

  /** Called once the connection is closed, after the channels heard of it. */
  protected void closed(Throwable cause)
  {
  }

  private void read()
  {
    Throwable cause = null;
    try
    {
      while (true) received(FoxMessage.read(in));
    }
    catch (Throwable e)
    {
      cause = e;
    }
    FoxSession fs;
    synchronized (this)
    {
      if (closing != null) cause = closing;
      fs = session;
      try { socket.close(); } catch (IOException e) {}
      session = null;
      syncPool.shutdown();
      asyncPool.shutdown();
      synchronized (pending)
      {
        for (java.util.Iterator it = pending.values().iterator(); it.hasNext(); )
        {
          Pending p = (Pending)it.next();
          synchronized (p) { p.error = new NotConnectedException("Connection closed"); p.notifyAll(); }
        }
        pending.clear();
      }
    }
    if (fs != null) fs.close();
    setString(state, NOT_CONNECTED, Context.commit);
    set(lastDisconnectTime, BAbsTime.now(), Context.commit);
    setString(lastDisconnectCause, String.valueOf(cause), Context.commit);
    BFoxChannel[] chs = getChannels().list();
    for (int i=0; i<chs.length; ++i)
      try { chs[i].sessionClosed(cause); }
      catch (Throwable e) { log.error("sessionClosed " + chs[i].getChannelName(), e); }
    closed(cause);
  }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  /**
   * Send the request to the peer's channel of that name and wait for its response; an error
   * the peer's channel threw is thrown here again.
   */
  public FoxResponse sendSync(String channel, FoxRequest req)
    throws Exception
  {
    Pending p = new Pending();
    int id;
    synchronized (pending)
    {
      id = ++nextId;
      pending.put(Integer.valueOf(id), p);
    }
    try
    {
      synchronized (p)
      {
        write(frame("q", id, channel, req.command, req.message));
        while (p.response == null && p.error == null) p.wait();
      }
    }
    finally
    {
      synchronized (pending) { pending.remove(Integer.valueOf(id)); }
    }
    if (p.error instanceof Exception) throw (Exception)p.error;
    if (p.error != null) throw new Exception(p.error);
    return FoxResponse.make(p.response);
  }

  /** Send the request to the peer's channel of that name without waiting for an answer. */
  public void sendAsync(String channel, FoxRequest req)
    throws Exception
  {
    write(frame("q", 0, channel, req.command, req.message));
  }

  private static FoxMessage frame(String kind, int id, String channel, String command, FoxMessage body)
  {
    FoxMessage f = new FoxMessage();
    f.add("k", kind);
    f.add("id", id);
    if (channel != null) f.add("ch", channel);
    if (command != null) f.add("cmd", command);
    f.add("m", body == null ? new FoxMessage() : body);
    return f;
  }

  private void write(FoxMessage frame)
    throws IOException
  {
    DataOutputStream o = out;
    if (o == null || !isConnected()) throw new NotConnectedException("Not connected");
    synchronized (o)
    {
      frame.write(o);
      o.flush();
    }
  }

  private void received(final FoxMessage f)
  {
    String kind = f.getString("k", "");
    final int id = f.getInt("id", 0);
    if (kind.equals("r") || kind.equals("x"))
    {
      Pending p;
      synchronized (pending) { p = (Pending)pending.get(Integer.valueOf(id)); }
      if (p == null) return;
      synchronized (p)
      {
        if (kind.equals("r")) p.response = f.getMessage("m");
        else p.error = Fox.exceptionTranslator.messageToException(f.getMessage("m"));
        p.notifyAll();
      }
    }
    else if (kind.equals("q"))
    {
      Runnable r = new Runnable() { public void run() { serve(f, id); } };
      if (id == 0) asyncPool.execute(r); else syncPool.execute(r);
    }
  }

  private void serve(FoxMessage f, int id)
  {
    String ch = f.getString("ch", "");
    FoxRequest req = FoxRequest.make(f.getString("cmd", ""), f.getMessage("m"));
    FoxMessage answer;
    try
    {
      BFoxChannel channel = getChannels().lookup(ch);
      if (channel == null) throw new IllegalStateException("No channel \"" + ch + "\"");
      FoxResponse res = channel.process(req);
      answer = frame("r", id, null, null, res == null ? null : res.message);
    }
    catch (Throwable e)
    {
      if (id == 0 || log.isTraceOn()) log.error("Request " + ch + ":" + req.command + " failed", e);
      answer = frame("x", id, null, null, Fox.exceptionTranslator.exceptionToMessage(e));
    }
    if (id == 0) return;
    try { write(answer); }
    catch (IOException e) { log.trace("Cannot answer " + ch + ":" + req.command + ": " + e); }
  }

////////////////////////////////////////////////////////////////
// Circuits
////////////////////////////////////////////////////////////////

  /**
   * Open a circuit for the command to the peer's channel; only the client end opens circuits.
   */
  public FoxCircuit openCircuit(String channel, String command)
    throws Exception
  {
    throw new IOException("Circuits are opened by the client end of a connection");
  }

  static final class Pending
  {
    FoxMessage response;
    Throwable error;
  }

  static final Log log = Log.getLog("fox");

  private String remoteVersion = "0";
  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;
  private FoxSession session;
  private Throwable closing;
  private ExecutorService syncPool;
  private ExecutorService asyncPool;
  private int threads;
  private int nextId;
  private final HashMap pending = new HashMap();
}
