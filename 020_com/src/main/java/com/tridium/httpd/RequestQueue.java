/*
 * Holds accepted HTTP socket connections until a pool of service threads takes them, and keeps
 * counters about connections, threads and the queue. Each Connection adds itself to the shared
 * connections list when built and removes itself on close. enqueue and dequeue move connections
 * through a separate waiting queue under this object's monitor. start must run before enqueue,
 * which otherwise throws IllegalStateException; start launches minThreads service threads, and
 * enqueue adds more up to maxThreads. stop clears and closes the waiting connections, wakes every
 * waiter and interrupts each listed thread.
 */
package com.tridium.httpd;

import com.tridium.web.BHttpTunnelFactory;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

public class RequestQueue
{

  /**
   * Sum of successful waitForRequest calls across every Connection of this queue; it is never
   * reset here.
   */
  public double getRequestsReceived()
  {
    return totalRequests;
  }
//  Sub classes
  ///////////////////////////////////////////////////////////////////
  public static class QueueFullException extends RuntimeException
  { 
  }//QueueFullException
  /**
   * Inner, non-static class, so each connection belongs to one queue and uses that queue's
   * connections list, httpd and request counter.
   */
  public class Connection 
  {

    public void close()
    {
      if (Httpd.serverLog.isTraceOn()) Httpd.serverLog.trace("closing connection " + id);
      // When the protocol is "ws", the streams and socket stay open and the tunnel factory is not
      // told; only the list entry is dropped. Each close step has its own try, so a failure on one
      // resource does not skip the rest.
      if (!isLongPoll())
      {
          try
          { 
            if (in != null) 
              in.close(); 
          }
          catch (Exception ex){}
        try
        { 
          if (out != null)
            out.close();
        }
        catch (Exception ex){}
        try
        { 
          if (socket != null) 
            socket.close(); 
        }
        catch (Exception ex){}
      
        // alert the tunnel that one of its connections has closed
        BHttpTunnelFactory factory = (BHttpTunnelFactory)httpd.tunnelFactory;
        // The factory comes from the httpd given to the queue, and the socket is passed to it
        // after being closed.
        if (factory != null)
        {
          factory.notifyTunnelClosed(socket);
        }
      }
      
      // Uses the same lock as the constructor and getConnections; a second close only makes remove
      // find nothing.
      synchronized (connections)
      { 
        connections.remove(this); 
      }
    }

    /**
     * This method will block until a request is received on the socket
     * or timeout reached.
     *
     * Synchronized to prevent multiple threads from reading socket at the same time.
     */
    public synchronized boolean waitForRequest(int timeout)
      throws EOFException, IOException
    {
      // Marking one byte before the blocking read lets reset put that byte back, so the request
      // parser still sees the whole request.
      in.mark(1);
     
      // SSL connections keep the timeout already on the socket, which the constructor sets to
      // SSL_SOCKET_LISTEN_TIMEOUT.
      if (!isSsl())
      {
        socket.setSoTimeout(timeout);
      }

      try
      {
        // Blocks until one byte arrives or the socket timeout expires; a socket timeout is an
        // InterruptedIOException and lands in the catch below.
        int ch = in.read();
        
        // -1 means the peer closed its side; it is reported as EOFException rather than false, so
        // callers can tell a closed connection from an idle one.
        if (ch == -1) throw new EOFException();
        
        in.reset();
      }
      catch (InterruptedIOException e) 
      { 
        // Timeout with no data: false, and neither request counter changes.
        return false; 
      }

      // A request is counted as soon as its first byte is seen, before it is parsed.
      totalRequests++;
      requests++;
      return true;
    }

    /**
     * Calls waitForRequest(timeout) using the
     * current connection timeout value
     */
    public synchronized boolean waitForRequest()
      throws EOFException, IOException
    {
      // Uses the per-connection timeout field, which is DEFAULT_CONNECTION_TIMEOUT unless
      // setTimeout changed it.
      return waitForRequest(timeout);
    }
    public boolean isLongPoll()
    {
      // The protocol must be non-null here, since equals is called on it; it starts as "http".
      return getProtocol().equals("ws");
    }
    public boolean isSsl()
    {
      return ssl;
    }
    /**
     * Start ssl handshake for SSL connections
     */
    public synchronized void startHandshake()
    {
      if (!firstHandshake) return;
      
      // call javax.net.ssl.SSLSocket.startHandshake() using reflection
      try
      {
        // The reflective handles are null when the SSL class could not be loaded, and the type
        // check skips plain sockets; any exception from the handshake is swallowed.
        if ((startHandshake != null) && (SSLSocketClass.isAssignableFrom(socket.getClass())))
        {
          startHandshake.invoke(socket);
        }
      }
      catch (Exception e){}
      
      firstHandshake = true;
    }
    /**
     * Get number of requests that have been received by this connection
     */
    public int getRequestCount()
    {
      return requests;
    }
    /**
     * Get the age of the connection
     */
    public BRelTime getAge()
    {
      long ticks = Clock.ticks() - created;
      return BRelTime.make(ticks);
    }
    /**
     * Get the time since the last activity on the connection
     */
    public BRelTime getLastActivity()
    {
      // In this class lastActivityTicks is set only by the constructor; being public, other code
      // may update it.
      long ticks = Clock.ticks() - lastActivityTicks;
      return BRelTime.make(ticks);
    }
    /**
     * Get unique id of this connection
     */
    public int getConnectionId()
    {
      return id;
    }
    /**
     * Get the timeout 
     */
    public BRelTime getTimeout()
    {
      return BRelTime.make(timeout);
    }
    /**
     * Set the timeout
     */
    public void setTimeout(int timeout)
    {
      // Affects only later argument-less waitForRequest calls; the socket itself is not touched
      // here.
      this.timeout = timeout;
    }
    public String getProtocol()
    {
      return protocol;
    }
    public void setProtocol(String protocol)
    {
      this.protocol = protocol;
    }
    ///////////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////////
    public Socket socket;
    public String serverName;
    public String scheme;
    private boolean ssl;
    private boolean firstHandshake;
    public int port;
    public int timeout;
    public long lastActivityTicks;
    public int id;
    private long created;
    private int requests;
    private String protocol;
    /**
     * Buffered so that the mark and reset in waitForRequest can work.
     */
    BufferedInputStream in;
    OutputStream out;

    ///////////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////////
    private final void init() 
    {
      ssl          = false;
      firstHandshake = false;
      timeout      = RequestQueue.DEFAULT_CONNECTION_TIMEOUT;
      id           = 0;
      protocol     = "http";
    }
    ///////////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////////
    public Connection(Socket socket, String serverName, String scheme, int port) throws IOException
    {
      init();
      this.socket     = socket;
      this.serverName = serverName;
      this.scheme     = scheme;
      this.port       = port;
      this.lastActivityTicks = Clock.ticks(); 
      this.created    = Clock.ticks();  
      // Ids come from a static counter shared by all queues, so they differ across queues until
      // the int wraps.
      this.id         = getNextConnectionId();
      
      if (Httpd.serverLog.isTraceOn()) Httpd.serverLog.trace("creating connection " + id);
      
      in  = new BufferedInputStream(socket.getInputStream());
      out = socket.getOutputStream();
      // The scheme must be non-null; "https" in any letter case marks the connection as SSL.
      if (scheme.equalsIgnoreCase("https")) ssl = true;
      
      synchronized(connections)
      {
        connections.add(this);
        // The peak is updated inside the same lock, so two constructors cannot both compare
        // against a stale size.
        if (connections.size() > peakConnections)
        {
          peakConnections = connections.size();
        }
      }
      
      // If mark is unsupported, the connection closes itself and logs, but the constructor still
      // returns the closed object.
      if (!in.markSupported())
      {
        this.close();
        Httpd.serverLog.error("Mark must be supported on the incoming input stream.");
      }

      if (isSsl())
      {
        // use the SSL timeout for the initial handshake
        socket.setSoTimeout(SSL_SOCKET_LISTEN_TIMEOUT);
      }
    }
  } //Connection

  ///////////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////////
  public int getMaxQueueSize()
  {
    return this.maxQueueSize;
  }

  public void setMaxQueueSize(int val)
  {
    // Only later enqueue checks see the new limit; connections already queued above a lowered
    // limit stay.
    this.maxQueueSize = val;
  }

  public int getMaxThreads()
  {
    return this.maxThreads;
  }

  public void setMaxThreads(int val)
  {
    this.maxThreads = val;
    
    synchronized(this)
    {
      // Wakes every thread waiting on this queue's monitor once the new limit is stored.
      notifyAll();
    }
  }

  public int getMinThreads()
  {
    return this.minThreads;
  }

  public void setMinThreads(int val)
  {
    this.minThreads = val;

    // Threads are added only while running; before start, the stored value is what start uses.
    if (isRunning())
    {
      int total = getTotalThreads();

      // total is a local count, so the loop stops once it passes val; e.g. with 2 threads and val
      // 3, one thread starts at total 2 and one at 3.
      while (total <= val)
      {
        new ServiceThread(threadGroup,
                          this,
                          "HttpdThread-"+ threadsCreated++).start();
        total++;
      }
    }
  }

  public int getBusyThreads()
  {
    return this.busyThreads;
  }

  public void setBusyThreads(int val)
  {
    // The caller supplies the count; the peak only rises here unless setPeakBusyThreads resets it.
    this.busyThreads = val;
    if (this.busyThreads > peakBusyThreads)
    {
      peakBusyThreads = this.busyThreads;
    }
  }

  public int getTotalThreads()
  {
    return threads.size();
  }

  public Object[] getThreads()
  {
    synchronized(threads)
    {
      // Returns an array copy made under the list's lock, so callers may iterate while threads
      // join or leave.
      return threads.toArray();
    }
  }

  public int getPeakBusyThreads()
  {
    return this.peakBusyThreads;
  }

  public void setPeakBusyThreads(int val)
  {
    this.peakBusyThreads = val;
  }

  public int getPeakThreads()
  {
    return peakThreads;
  }

  public void setPeakThreads(int val)
  {
    peakThreads = val;
  }

  public int getQueueSize()
  {
    return queue.size();
  }

  public int getPeakQueueSize()
  {
    return peakQueueSize;
  }

  /**
   * Number of threads created by the httpd
   */
  public int getThreadsCreated()
  {
    return threadsCreated;
  }
  
  /**
   * Get list of active connections to this httpd server
   */
  public Object[] getConnections()
  {
    synchronized (connections)
    {
      return connections.toArray();
    }
  }

  /**
   * Get current number of active connections on this httpd server
   */
  public int getTotalConnections()
  {
    return connections.size();
  }

  /**
   * Get the peak number of active connections that have been 
   * active since the httpd server started
   */
  public int getPeakConnections()
  {
    return peakConnections;
  }
  
  /**
   * Closing each connection also removes it from the connections list; stop calls this while
   * holding this monitor.
   */
  public synchronized void clearQueue()
  {
    while (!queue.isEmpty())
    { 
      Connection conn = (Connection)queue.removeFirst();
      conn.close();
    }
  }

  public synchronized Connection dequeue()
  {
    // A stopped queue wakes all waiters so each can notice it is no longer running, and returns
    // null.
    if (!isRunning())
    {
      notifyAll();
      return null;
    }

    // An empty queue returns null at once instead of waiting; callers decide how to wait.
    if (queue.size() == 0)
    {
      return null;
    }

    Connection conn = (Connection)queue.removeFirst();
    if (Httpd.serverLog.isTraceOn()) Httpd.serverLog.trace("dequeuing connection " + conn.getConnectionId());
    
    return conn;
  }

  public synchronized void enqueue(Connection conn)
    throws QueueFullException
  {
    if (!isRunning()) throw new IllegalStateException();

    // The check uses >=, so with maxQueueSize 1000 a connection arriving with 1000 already waiting
    // is refused and stays with the caller.
    if (queue.size() >= getMaxQueueSize())
    {
      throw new QueueFullException();
    }

    if (Httpd.serverLog.isTraceOn()) Httpd.serverLog.trace("enqueuing connection " + conn.getConnectionId());
    // Connections with no request yet go to the front, ahead of kept-alive connections returning
    // for another request.
    if (conn.getRequestCount() == 0)
    {
      queue.addFirst(conn); 
    }
    else 
    {
      queue.addLast(conn); 
    }

    if (queue.size() > getPeakQueueSize())
    {
      peakQueueSize = queue.size();
    }

    // Example: 3 threads, 3 busy, and a queue now of 1 give 0 idle < 1; with maxThreads 15 > 3 one
    // new thread starts. At most one thread is added per call.
    int idleThreads = getTotalThreads() - getBusyThreads();

    if ((idleThreads < queue.size()) && (getMaxThreads() > getTotalThreads()))
    {
      ServiceThread doer = new ServiceThread(this.threadGroup,
                                             this,
                                             "HttpdThread-"+ threadsCreated++);
      doer.start();
    }

    // notify wakes one waiting thread, matching the single connection just added.
    notify();
  }

  public boolean isRunning()
  {
    return running;
  }

  public synchronized void start()
  {
    // Starting while already running throws; after stop, start may be called again.
    if (running) throw new IllegalStateException();

    running = true;
    int newThreads = getMinThreads();

    // The pre-decrement loop runs exactly minThreads times, e.g. 3 gives 3 threads, and none for 0
    // or less.
    while (--newThreads >= 0)
    {
      new ServiceThread(this.threadGroup,
                        this,
                        "HttpdThread-"+threadsCreated++).start();
    }
  }

  public synchronized void stop()
  {
    // running is cleared first, so dequeue callers woken next return null instead of taking work.
    running = false;
    clearQueue();
    notifyAll();
    
    // a copy: threads leave the list as they end, while this loop runs
    Iterator iter = java.util.Arrays.asList(getThreads()).iterator();
    while(iter.hasNext())
    {
      ServiceThread thread = (ServiceThread)iter.next();
      thread.interrupt();
    }
  }

  
  private static int nextConnectionId = 1;
  private static final Object connectIdMonitor = new Object();
  
  /**
   * A dedicated static lock is used because constructors on different threads and queues call
   * this; ids start at 1.
   */
  private static final int getNextConnectionId()
  {
    synchronized(connectIdMonitor)
    {
      return nextConnectionId++;
    }
  }
  
  private final void init() 
  {
    busyThreads             = 0;
    // Defaults: up to 1000 waiting connections and 3 to 15 service threads.
    maxQueueSize            = 1000;
    maxThreads              = 15;
    minThreads              = 3;
    peakThreads             = 0;
    peakBusyThreads         = 0;
    peakQueueSize           = 0;
    peakConnections         = 0;
    queue                   = new LinkedList();
    running                 = false;
    threadsCreated          = 0;
    threads                 = new LinkedList();
    connections             = new LinkedList();
  }
  
///////////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////////
  public RequestQueue()
  {
    // This constructor leaves threadGroup and httpd null.
    init();
  }

  /**
   * Constructor
   */
  public RequestQueue(Httpd httpd, int minThreads, int maxThreads, int maxQueueSize)
  {
    init();
    threadGroup             = new ThreadGroup("Service Threads");
    this.minThreads         = minThreads;
    this.maxThreads         = maxThreads;
    this.maxQueueSize       = maxQueueSize;
    this.httpd = httpd;
  }

///////////////////////////////////////////////////////////////////////////////
// Static
///////////////////////////////////////////////////////////////////////////////
//SSLSocket is accessed through reflection
  private static Class SSLSocketClass = null;
  private static Method startHandshake = null;
  /**
   * If the SSL class or its startHandshake method cannot be found, the exception is ignored and
   * both stay null, so the reflective call is skipped.
   */
  static
  {
    try
    {
      SSLSocketClass = Class.forName("javax.net.ssl.SSLSocket");
      startHandshake = SSLSocketClass.getMethod("startHandshake");
    }
    catch (Exception e)
    {
    }
  }
///////////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////////
  public static final int DEFAULT_CONNECTION_TIMEOUT = Integer.parseInt(System.getProperty("niagara.web.defaultConnectionTimeout", "60000"));
 
  /**
   * Each timeout is read once from a system property when the class loads; a value that is not an
   * integer makes class initialization fail with NumberFormatException.
   */
  public static final int IDLE_THREAD_TIMEOUT = Integer.parseInt(System.getProperty("niagara.web.idleThreadTimeout", "60000"));
  
  public static final int SOCKET_LISTEN_TIMEOUT = 
    Integer.parseInt(System.getProperty("niagara.web.socketListenTimeout", "750"));
  
  /**
   * Passed to setSoTimeout, so it is in milliseconds; it bounds each read on a new SSL connection
   * until its timeout is changed.
   */
  public static final int SSL_SOCKET_LISTEN_TIMEOUT = 
    Integer.parseInt(System.getProperty("niagara.web.ssl.socketListenTimeout", "10000"));

  LinkedList threads;
  LinkedList connections;
  Httpd httpd;
  
///////////////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////////////
  private int busyThreads;
  private int maxQueueSize;
  private int maxThreads;
  private int minThreads;
  private int peakThreads;
  private int peakBusyThreads;
  private int peakQueueSize;
  private int peakConnections;
  private LinkedList queue;
  private boolean running;
  private ThreadGroup threadGroup;
  private double totalRequests;
  private int threadsCreated;
}
