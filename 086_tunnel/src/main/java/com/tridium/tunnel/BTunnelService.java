package com.tridium.tunnel;

import com.tridium.nre.auth.ScramSha256Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.crypto.BTlsEnum;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BTunnelService is a network listener.  It spawns
 * threads on demand. It manages {@link BTunnelConnection}'s for {@link BTunnel}'s.
 */
public class BTunnelService extends BComponent
  implements BIService, BIStatus, TunnelConst
{

  public boolean getEnabled()
  {
    return getBoolean(enabled);
  }

  public void setEnabled(boolean v)
  {
    setBoolean(enabled, v, null);
  }

  /**
   * Returns the alias of the certificate used for the TLS connection if applicable. This is primarily used
   * when a TLS connection is either requested or configured.
   */
  public String getTlsServerCertificate()
  {
    return getString(tlsServerCertificate);
  }

  /**
   * Sets the alias of the certificate used for the TLS connection if applicable. This is primarily used
   * when a TLS connection is either requested or configured.
   */
  public void setTlsServerCertificate(String v)
  {
    setString(tlsServerCertificate, v, null);
  }

  public BTlsEnum getTlsMinProtocol()
  {
    return (BTlsEnum)get(tlsMinProtocol);
  }

  public void setTlsMinProtocol(BTlsEnum v)
  {
    set(tlsMinProtocol, v, null);
  }

  /**
   * Returns the local port number to listen for incoming connections.
   */
  public int getServerPort()
  {
    return getInt(serverPort);
  }

  /**
   * Sets the local port number to listen for incoming connections.
   */
  public void setServerPort(int v)
  {
    setInt(serverPort, v, null);
  }

  /**
   * Returns the status of the server.
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Sets the status of the server.
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  /**
   * Returns the cause of the fault status if one exists.
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Sets the cause of the fault status.
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /**
   * Returns the number of outstanding connection sessions.
   */
  public int getConnections()
  {
    return getInt(connections);
  }

  /**
   * Sets the number of outstanding connection sessions.
   */
  public void setConnections(int v)
  {
    setInt(connections, v, null);
  }

  /**
   * Pings all of the connections to maintain the session.
   */
  public void pingConnections()
  {
    invoke(pingConnections, null, null);
  }

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  public static final Property enabled = newProperty(0, true, null);

////////////////////////////////////////////////////////////////
// Property "tlsServerCertificate"
////////////////////////////////////////////////////////////////

  public static final Property tlsServerCertificate = newProperty(0, "tridium", BFacets.make("fieldEditor", BString.make("workbench:CertificateAliasFE")));

////////////////////////////////////////////////////////////////
// Property "tlsMinProtocol"
////////////////////////////////////////////////////////////////

  public static final Property tlsMinProtocol = newProperty(0, BTlsEnum.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Property "serverPort"
////////////////////////////////////////////////////////////////

  public static final Property serverPort = newProperty(0, 9973, null);

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  public static final Property status = newProperty(67, BStatus.ok, null);

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////

  public static final Property faultCause = newProperty(67, "", null);

////////////////////////////////////////////////////////////////
// Property "connections"
////////////////////////////////////////////////////////////////

  public static final Property connections = newProperty(67, 0, null);

////////////////////////////////////////////////////////////////
// Action "pingConnections"
////////////////////////////////////////////////////////////////

  public static final Action pingConnections = newAction(20, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Method to adjust state based on property changes.
   */
  public void changed(Property prop, Context cx)
  {
    // Changes applied while decoding are ignored; started() starts the listener instead.
    if (cx != Context.decoding)
    {
      if (prop == enabled || prop == serverPort || prop == tlsMinProtocol || prop == tlsServerCertificate)
      {
        // The old listener must close first. This frees the port for waitForPort, and startServer
        // returns at once while alive is still set.
        stopServer();
        try
        {
          // Throws if the port still accepts connections after two probes. Status then becomes
          // fault and no listener is started.
          waitForPort(getServerPort());
          startServer();
        }
        catch (ConnectException ce)
        {
          setStatus(BStatus.fault);
          setFaultCause(ce.getMessage());
        }
      }

      if  (prop == status
        && getStatus() == BStatus.ok)
      {
        // Clears a stale cause once status returns to ok, including when the listener loop sets
        // ok.
        setFaultCause("");
      }
    }

    super.changed(prop, cx);
  }

  /**
   * Runs the ping on the Tunnel.Async worker rather than the thread invoking the action. Throws
   * NotRunningException if the worker is stopped.
   */
  public void doPingConnections() { postAsync(new Runnable() { public final void run() { implPingConnections(); } }); }

  /**
   * Ping outstanding connections to insure connectivity is
   * valid. Timeout connections if no incoming data occurs
   * within the idle timeout period.
   */
  public void implPingConnections()
  {
    // Works on a snapshot, so sessions may change while connections are disconnected or pinged.
    BTunnelConnection[] conns = connections();

    for (int i = conns.length; --i>= 0;)
    {
      long now = System.currentTimeMillis();
      BTunnelConnection conn = conns[i];

      if (conn.isConnected())
      {
        // A connection with no data read for 60 s is disconnected; otherwise it is pinged when
        // nothing has been written for 15 s. For example, last read at 0 s and checked at 61 s:
        // disconnected. Last write at 0 s and checked at 16 s: pinged.
        if (conn.getLastRead().getMillis()+60000L < now)
        {
          log.message("Disconnecting idle connection "+SlotPath.unescape(conn.toPathString()));
          conn.disconnect();
        }
        else
        {
          if (conn.getLastWrite().getMillis()+15000L < now)
          {
            try
            {
              conn.sendPing();
            }
            catch(Exception e)
            {
              // Only report the failure if the connection was not already closed.
              if (conn.isConnected())
                log.error("While pinging "+SlotPath.unescape(conn.toPathString()));
            }
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * BIService implementation.
   */
  public BIcon getIcon() { return icon; }

  /**
   * BIService implementation.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * BIService implementation.
   */
  public void serviceStarted() throws Exception {}

  /**
   * BIService implementation.
   */
  public void serviceStopped() throws Exception {}

  /**
   * BComponent implementation.
   */
  public void started() throws Exception
  {
    // The worker starts before the listener, so pings posted for the first connection find it
    // running.
    super.started();
    //
    // Start the asynchronous queue...

    workQueue.start("Tunnel.Async");

    //
    // Start the listener...

    startServer();
  }

  /**
   * BComponent implementation.
   */
  public void stopped() throws Exception
  {
    super.stopped();

    // The listener stops before the worker, so no new connection is registered against a stopped
    // queue.
    stopServer();

    //
    // stop the asynchronous queue...

    workQueue.stop();
  }

  /**
   * Post the runnable object onto the async queue. If
   * the service is not running NotRunningException will
   * be thrown.
   */
  public final IFuture postAsync(Runnable work)
  {
    // Returns null, so callers have no future to wait on.
    if (!workQueue.isRunning()) throw new NotRunningException();
    ((Queue)workQueue.getTodo()).enqueue(work);
    return null;
  }

  /**
   * Construct new instance.
   */
  public BTunnelService()
  {
    initState();
  }

  /**
   * Construct an array of outstanding connection objects.
   */
  protected BTunnelConnection []connections()
  {
    // Locked so that size and enumeration see the same set of entries.
    synchronized(sessions)
    {
      int c = sessions.size();
      BTunnelConnection[]conns = new BTunnelConnection[c];
      Enumeration en = sessions.elements();

      for(int i=0; i<c; i++)
      {
        conns[i] = (BTunnelConnection)en.nextElement();
      }

      return conns;
    }
  }

  /**
   * Process the request on the current thread.
   */
  protected void process(Socket s)
  {
    try
    {
      // Record when the connection was established.

      BAbsTime established = Clock.time();

      // Retrieve remote host name...

      String hostname = s.getInetAddress().getHostName();

      // Open the streams and check the magic...

      DataInputStream di = new DataInputStream(s.getInputStream());
      DataOutputStream dout = new DataOutputStream(s.getOutputStream());
      byte [] magic = new byte[4];

      //Read the magic string sent by the client

      di.readFully(magic);

      // The first four bytes must equal MAGIC; otherwise the socket is closed without any reply.
      if  ((magic[0] != MAGIC[0])
        || (magic[1] != MAGIC[1])
        || (magic[2] != MAGIC[2])
        || (magic[3] != MAGIC[3]))
      {
        log.error("Invalid magic from "+hostname);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //-------  Get client HELLO

      int msgType = di.read();
      // read() returns -1 at end of stream, which also fails this check. Each rejection below
      // writes MAGIC and a one-byte code, then closes the streams and socket.
      if  (msgType != MSG_HELLO)
      {
        log.error("Invalid hello from "+hostname+": "+msgType);
        dout.write(MAGIC);
        dout.write(MSG_EXPECTING_HELLO);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //-------  Get client PROTOCOL VERSION

      int clientProtocolVersion = di.read();
      // The reply carries this server's VERSION after the code, so the client can report it.
      if (clientProtocolVersion != VERSION)
      {
        log.error("Unsupported protocol version from "+hostname+": "+clientProtocolVersion);
        dout.write(MAGIC);
        dout.write(MSG_UNSUPPORTED_PROTOCOL_VERSION);
        dout.write(VERSION);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //-------  Get client USERNAME

      String userName = TunnelUtils.readString(di);
      log.trace(hostname+" user: "+userName);

      //-------  Get desired TUNNEL NAME

      String tunnelName = TunnelUtils.readString(di);
      log.trace(hostname+" requesting tunnel: "+tunnelName);

      //  Find the tunnel...

      BTunnel tunnel = (BTunnel)tunnels.get(tunnelName);
      // An unknown name is replaced by UNKNOWN_TUNNEL so authentication and its audit context
      // still run. The unknown-tunnel reply is sent only after a successful login, so a failed
      // login always gets MSG_AUTH_FAIL whether or not the tunnel exists.
      if  (tunnel == null)
        tunnel = UNKNOWN_TUNNEL;

      BUser user = null;

      try
      {
        // The account comes from the SCRAM client-first message, not from userName; userName is
        // used only in logs and the connection record.
        user = authenticateUser(di, dout, getAuditContext(hostname, tunnel));
      }
      catch(Exception e)
      {
        log.error("Authentication failure for user "+userName+" from caller "+hostname, e);
      }

      if  (user == null)
      {
        // User does not exist or did not authenticate.
        dout.write(MAGIC);
        dout.write(MSG_AUTH_FAIL);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //  Check if connector exists...

      if  (tunnel == UNKNOWN_TUNNEL)
      {
        // Caller wants a port that doesn't exist...
        log.error(hostname+" requested unknown tunnel >"+tunnelName+'<');
        dout.write(MAGIC);
        dout.write(MSG_UNKNOWN_TUNNEL);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //  Check authentication...
      if (!tunnel.getPermissions(user).hasAdminWrite())
      {
        // User does not have permission to use the tunnel.
        log.error(userName+" does not have admin write permission for tunnel "+tunnelName);
        dout.write(MAGIC);
        dout.write(MSG_AUTH_FAIL);
        di.close();
        dout.close();
        s.close();
        return;
      }

      if(!tunnel.supportsConcurrentConnections())
      {
        // Tunnels without concurrent support reply MSG_TUNNEL_BUSY while any connection is
        // registered on them.
        if (tunnel.getConnections() > 0)
        {
          // Tunnel does not support concurrent connections (only 1 at a time present at any tunnel service instance)
          dout.write(MAGIC);
          dout.write(MSG_TUNNEL_BUSY);
          di.close();
          dout.close();
          s.close();
          return;
        }
      }

      // READY is flushed before alive is checked, so a stop during the handshake sends
      // MSG_DISCONNECT right after READY.
      dout.write(MAGIC);
      dout.write(MSG_READY);
      dout.flush();

      if(!alive)
      {
        // Service is stopped or stopping
        dout.write(MAGIC);
        dout.write(MSG_DISCONNECT);
        di.close();
        dout.close();
        s.close();
        return;
      }

      //  Create connection for entry...

      BTunnelConnection conn = new BTunnelConnection(user, di, dout, s, tunnel, this);
      // sessions is keyed by the established time, and removeConnection looks the entry up by the
      // same value, so it must not change after registration.
      conn.setEstablished(established);
      conn.setProtocolVersion(clientProtocolVersion);
      conn.setUserName(userName);
      conn.setRemoteHost(hostname);
      conn.setLastRead(Clock.time());
      conn.setLastWrite(Clock.time());

      synchronized(sessions)
      {
        //  Register the connection...
        addConnection(conn);
      }

      tunnel.addConnection(conn);

      //  Let the connector service the connection...
      try
      {
        tunnel.service(conn);
      }
      catch(Exception e) { log.error(tunnel.getIdentifier(), e); }
    }
    catch(Exception e)
    {
      // Any I/O failure during the handshake, including a client closing early, is logged only at
      // trace level and the socket is closed.
      log.trace("Processing hello");
      try { s.close(); } catch(Exception ignore) {}
    }
  }

  /**
   * Register the BTunnel instance.
   */
  protected void register(BTunnel connector)
  {
    String connectorName = connector.getIdentifier();

    // Identifiers must be unique. Hashtable also rejects a null identifier with
    // NullPointerException.
    if  (tunnels.get(connectorName) != null)
      throw new IllegalArgumentException(connectorName+" already in use.");

    tunnels.put(connectorName, connector);
  }

  /**
   * Start keep alive ticker.
   */
  protected void startPing()
  {
    // Calling this again is harmless. The 15 s period matches the write-idle threshold in
    // implPingConnections.
    if  (pingTicket != null)
      return;

    //  Start a scheduled ping...
    pingTicket = Clock.schedulePeriodically(this,BRelTime.make(15000L),pingConnections, null);
  }

  /**
   * Start Service.
   */
  protected void startServer()
  {
    if(alive)
      return;

    // When disabled, no listener thread is started and alive stays false, so a later enable passes
    // the guard above.
    if (!getEnabled())
    {
      setStatus(BStatus.disabled);
    }
    else
    {
      setStatus(BStatus.ok);

      alive = true;

      server = new Server();
      server.start();
    }
  }

  /**
   * Stop keep alive ticker.
   */
  protected void stopPing()
  {
    if  (pingTicket == null)
      return;

    pingTicket.cancel();
    pingTicket = null;
  }

  /**
   * Stop our listener and unblock all pending threads.
   */
  protected void stopServer()
  {
    // Cleared before the notify so the wait loops in dequeue and enqueue see it and exit. Closing
    // the server socket then makes a blocked accept throw, and the accept loop ends without
    // logging because alive is false.
    alive = false;

    synchronized(mutex)
    {
      //  Wake all waiting threads...

      mutex.notifyAll();
    }

    if  (server != null)
      server.close();

    server = null;
  }

  /**
   * Remove the connector from the service.
   */
  protected void unregister(BTunnel connector)
  {
    tunnels.remove(connector.getIdentifier());
  }

  /**
   * Adds an active connection.
   */
  void addConnection(BTunnelConnection c)
  {
    synchronized(sessions)
    {
      sessions.put(c.getEstablished(), c);
      setConnections(sessions.size());

      // The ping ticker runs only while at least one session exists: it starts on the first add
      // and is cancelled when the last is removed.
      if(sessions.size()==1)
        startPing();
    }
  }

  /**
   * Removes a connection.
   */
  void removeConnection(BTunnelConnection c)
  {
    synchronized(sessions)
    {
      sessions.remove(c.getEstablished());
      setConnections(sessions.size());

      if  (sessions.size() == 0)
        stopPing();
    }
  }

  /// SCRAM-SHA-256 authentication
  private final BUser authenticateUser(DataInputStream di, DataOutputStream dout, Context auditCx) {
    BUserService us = (BUserService) Sys.getService(BUserService.TYPE);

    BUser user = null;
    try
    {
      ScramSha256Server ssss = new ScramSha256Server(new TunnelUserKeyFactory());

      // SCRAM step 1 - client sends username/nonce, server answers with its first message
      String clientFirstMessage = TunnelUtils.readAuthData(di);
      user = us.getUser(ScramSha256Server.extractUsername(clientFirstMessage));
      TunnelUtils.writeAuthData(dout, ssss.createServerFirstMessage(clientFirstMessage));

      // SCRAM step 2 - client sends its final message
      String clientFinalMessage = TunnelUtils.readAuthData(di);

      // SCRAM step 3 - server verifies it and answers with its final message
      TunnelUtils.writeAuthData(dout, ssss.createServerFinalMessage(clientFinalMessage));

      // If no user matched the name, this call throws. The catch then finds user null, so null is
      // returned and no audit entry is written.
      user.authenticateOk(us);
      us.auditLoginAttempt(true, user, auditCx);
      return user;
    }
    catch (Exception e)
    {
      if (user != null)
      {
        user.authenticateFailed(us);
        us.auditLoginAttempt(false, user, auditCx);
      }
    }
    return null;
  }

/**
 * Return next enqueued socket. If a service thread is
 * already waiting return null. Otherwise wait until a
 * socket becomes available or the service stops.
 */
  private final Socket dequeue()
  {
    // Hands sockets from the listener to service threads through the single field socket. At most
    // one thread waits here at a time; a second caller gets null and its thread ends, so at most
    // one idle thread remains after sessions finish.
    synchronized(mutex)
    {
      if  (threadAvailable)
        return null;

      threadAvailable = true;
      while(alive && socket == null)
      {
        try { mutex.wait(); }
        catch(Exception e) {}
      }

      Socket ret = socket;
      socket = null;
      threadAvailable = false;
      // Wakes the listener blocked in enqueue now that the slot is empty.
      mutex.notifyAll();
      return ret;
    }
  }

  /**
   * Enqueue a socket for processing. If a socket has
   * not been dequeued from the server wait until it has.
   */
  private final void enqueue(Socket socket)
  {
    synchronized(mutex)
    {
      // The slot holds one socket, so the listener blocks until the previous one has been taken.
      // stopServer clears alive and wakes this loop.
      while(alive && this.socket != null)
      {
        try { mutex.wait(); }
        catch(Exception e) {}
      }

      this.socket = socket;

      // If a thread is waiting, it is woken to take the socket. Otherwise a new thread is started,
      // which finds the slot filled and takes it at once, so under load there is one thread per
      // concurrent session.
      if  (threadAvailable)
        mutex.notifyAll();
      else
        new ServiceThread().start();
    }
  }

  private final Context getAuditContext(String host, BTunnel tunnel)
  {
    Context auditContext = null;
    // The audit entry records the tunnel path as target and the remote host as slotName.
    auditContext = BFacets.make(
      "target", BString.make(tunnel.toPathString()),
      "slotName", BString.make(host)
    );

    return auditContext;
  }

  private final BUser getUser(String userName, String password) throws Exception
  {
    BUserService us = (BUserService)Sys.getService(BUserService.TYPE);
    return AuthenticateUtil.authenticateUsernameAndPassword(userName, password, us, null);
  }

  /**
   * Waits for the local port to become free.  The port is probed up to two times; if it is still
   * in use after that, the wait is given up.
   * @param port the port to check
   * @throws ConnectException if the port did not become available or the wait was interrupted
   */
  private final void waitForPort(int port)
    throws ConnectException
  {
    // try twice
    for (int i=0; i<2; i++)
    {
      Socket s = null;
      try
      {
        // A successful connect means something still listens on the port. The sleep allows a
        // second for release before the next probe, so the wait lasts at most about two seconds.
        s = new Socket("localhost", port);

        // make sure we don't spin here too fast, give the OS a second to try to release the binding
        Thread.sleep(1000);
      }
      catch(IOException e)
      {
        // port is available
        return;
      }
      catch (InterruptedException e)
      {
        ConnectException connectException = new ConnectException("Could not connect to socket. Cause is: " + e.getLocalizedMessage());
        throw connectException;
      }
      finally
      {
        try
        {
          if (s != null)
            s.close();
        }
        catch (IOException e1)
        {
          // ignore. the connect test is the important bit
        }
      }
    }

    ConnectException connectException = new ConnectException("Timed out waiting for socket to become available.");
    throw connectException;
  }

  static Class loadClass(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      // With array false the component type is returned, so the array name
      // "[Lcom.tridium.tunnel.BTunnelService;" yields BTunnelService itself.
      if (array) return cls;
      return cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Initialize state.
   */
  private void initState()
  {
    alive = false;
    mutex = new Object();
    sessions = new Hashtable();
    threadAvailable = false;
    tunnels = new Hashtable();
    workQueue = new Worker(new Queue(100));
  }

  protected class TunnelUserKeyFactory implements ScramSha256Server.IUserKeyFactory
  {
    public String getUserKey(String username) {
      BUserService us = (BUserService) Sys.getService(BUserService.TYPE);

      BUser user = us.getUser(username);
      // Unknown accounts and accounts that cannot log in get a fake key derived from the name, so
      // the SCRAM exchange proceeds as it would for a real user.
      if (user == null || !us.canLogin(user)) return BPbkdf2HmacSha256PasswordEncoder.makeFake(username).getValue();
      else
      {
        // Same work as for an unknown user.
        BPbkdf2HmacSha256PasswordEncoder.makeFake(username);
        // The fake key above is still computed and discarded, so both branches do the same hashing
        // work and the time taken does not show whether the account can log in.
        return ((BPbkdf2HmacSha256PasswordEncoder)user.getPassword().getPasswordEncoder()).getValue();
      }
    }
  }

  /**
   *  Service thread...
   */
  private class ServiceThread extends Thread
  {
    /**
     * Construct new instance.
     */
    public ServiceThread()
    {
      super("Tunnel Service Thread");
    }

    /**
     * Process dequeued work.
     */
    public void run()
    {
      while(true)
      {
        Socket handle = dequeue();

        if(handle==null)
          return;

        // process runs tunnel.service on this thread. When it returns, the thread goes back for
        // another socket or exits.
        process(handle);
      }
    }

  }

  private class Server extends Thread
  {
    ServerSocket srvr;

    public void close()
    {
      if  (srvr != null)
      {
        try { srvr.close(); }
        catch(Exception e) {}
      }

      srvr = null;
    }

    public void run()
    {
      while(alive)
      {
        try
        {
          // The server socket is bound on the first pass only; later passes reuse it.
          if  (srvr == null)
          {
            int port = getServerPort();
            srvr = new ServerSocket(port);
            log.trace("Tunnel server started on port "+port);
          }

          // Set on every pass, so each accepted connection restores ok status.
          setStatus(BStatus.ok);
        }
        catch(Exception e)
        {
          // A bind failure ends the listener. alive is cleared, waiters are woken and server is
          // reset, so a later startServer creates a new listener.
          setStatus(BStatus.fault);
          setFaultCause("Cannot create server socket.");
          log.error("Cannot create server socket", e);
          alive = false;

          synchronized(mutex)
          {
            //  Wake all waiting threads...
            mutex.notifyAll();
          }

          server = null;
          return;
        }

        try
        {
          Socket s = srvr.accept();

          try { s.setTcpNoDelay(true); }
          catch(Exception e){}

          log.trace("Request received: "+s.getInetAddress().getHostAddress());

          enqueue(s);
        }
        catch(Exception e)
        {
          // Accept errors after stopServer has closed the socket are not logged. Other accept
          // errors are logged and the loop retries.
          if  (alive)
            log.error("Server socket accept", e);
        }
      }

      log.trace("Tunnel server stopped.");
    }

    public Server()
    {
      super("Tunnel Server");
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  /** Alive flag. */
  private boolean alive;
  /** Object to support locking and waiting. */
  private Object mutex;

  /** Ticket of the periodic keep alive ping. */
  private Clock.Ticket pingTicket;
  /** Accepted socket waiting to be processed. */
  private Socket socket;
  /** Listener thread for incoming connections. */
  private Server server;

  /** Server Sessions. */
  private Hashtable sessions;
  /** True while a service thread is waiting for a socket. */
  private boolean threadAvailable;
  /** List of Tunnel connectors. */
  private Hashtable tunnels;

  /** Asynchronous execution queue. */
  private Worker workQueue;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE;
  static final BIcon icon;
  private static final BTestTunnel UNKNOWN_TUNNEL;
  public static Log log;
  static Class tunnelServiceClass;

  static
  {
    Class cls = tunnelServiceClass;
    if (cls == null)
    {
      cls = loadClass("[Lcom.tridium.tunnel.BTunnelService;", false);
      tunnelServiceClass = cls;
    }
    TYPE = Sys.loadType(cls);
    icon = BIcon.std("cloud.png");
    UNKNOWN_TUNNEL = new BTestTunnel();
    log = Log.getLog("tunnel");
  }

}
