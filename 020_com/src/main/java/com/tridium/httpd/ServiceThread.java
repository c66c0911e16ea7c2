package com.tridium.httpd;

import com.tridium.sys.NreLib;
import com.tridium.web.BHttpTunnelFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpServletResponse;

/**
 * This object is one of the web servers thread.  A thread is
 * alive while it is waiting to process a connection or actually
 * processing a connection.
 *
 */
public class ServiceThread extends Thread
{

  /**
   * Path prefix of tunnel requests.
   */
  public static final String TUNNEL_PATH  = "/tunnel/";

  /**
   * Logical carriage return characters.
   */
  public static final int CR = 13, LF = 10;

  /**
   * Carriage return linefeed.
   */
  public static final String CRLF = "" + (char)CR + (char)LF;

  /**
   *  ServiceThread Constructor.
   */
  public ServiceThread(ThreadGroup g, RequestQueue queue, String name)
  {
    super(g, name);
    initFields();
    super.setDaemon(true);
    this.queue = queue;
    synchronized(queue.threads)
    {
      queue.threads.add(this);
    }
  }

  /**
   *  Pop a request from the queue and process it
   *
   *  Dequeue sets the connection timeout.
   */
  public void run()
  {
    RequestQueue.Connection conn = null;
    synchronized(queue)
    {
      // Keeps the peak-thread statistic current as each thread starts; the compare and update sit
      // in one lock so two threads starting together cannot record a lower peak.
      if (queue.getTotalThreads() > queue.getPeakThreads())
        queue.setPeakThreads(queue.getTotalThreads());
    }

    try
    {
      conn = dequeue();
      while(true)
      {
        // A long-poll connection is never serviced here and the thread is not counted as busy. It
        // falls through to the retire check below and leaves the connection unused.
        if (conn != null && !conn.isLongPoll())
        {
          synchronized(queue)
          {
            queue.setBusyThreads(queue.getBusyThreads() + 1);
          }
          busy = true;

          // The TLS handshake has to finish before waitForRequest reads, because the first bytes
          // on an SSL socket are handshake records, not HTTP.
          if (conn.isSsl())
            conn.startHandshake();

          boolean keepAlive = false;

          try
          {
            if(conn.waitForRequest())  // Initial request
            {
              // Serves repeated requests on one socket. Between requests it waits up to twice the
              // timeout set from the Keep-Alive header, so with the 5-second timeout a client may
              // pause 10 s before the connection is dropped.
              do
              {

                this.requests += 1;
                this.lastActivity = Clock.ticks();
                conn.lastActivityTicks = Clock.ticks();
                keepAlive = handleRequest(conn);
                this.lastActivity = Clock.ticks();
                conn.lastActivityTicks = Clock.ticks();
              }
              while (keepAlive && !conn.isLongPoll() && conn.waitForRequest(conn.timeout*2) && queue.isRunning());

            }
            else
            {
              //  check for idle keepAlive connection timeout
              keepAlive = (Clock.ticks() - conn.lastActivityTicks <= conn.timeout && queue.isRunning());
              // No request arrived yet. The connection stays alive only while its idle time since
              // the last request is within its timeout and the server is running.
              if (!keepAlive)
                trace("connection timed out");
            }
          }
          catch(EOFException e)
          {
            trace("client closed connection");
            keepAlive = false;
          }
          catch(InterruptedIOException e)
          {
            e.printStackTrace();
            trace("read timeout");
            keepAlive = false;
          }
          catch(Exception e)
          {
            trace("socket error");
            keepAlive = false;
          }

          // The busy count is lowered on every path out of the try above, so it stays balanced
          // with the increment even when reading fails.
          synchronized(queue)
          {
            queue.setBusyThreads(queue.getBusyThreads() - 1);
          }
          busy = false;

          if (keepAlive && queue.isRunning()) // handled a request, wating for next
          {
            // If with recycling, check queue to recycle this thread
            synchronized(queue)
            {
              // A live keep-alive connection goes back on the queue only when other connections
              // are waiting, so this thread can take one of those. With an empty queue the thread
              // keeps the connection and loops to serve it again.
              if (queue.getQueueSize() != 0)
              {
                try
                {
                  queue.enqueue(conn);
                }
                catch(RequestQueue.QueueFullException e)
                {
                  Httpd.serverLog.warning("Httpd request queue is full.");
                  conn.close();
                }
                // The connection now belongs to the queue, or it was closed, so this thread must
                // drop its reference. Otherwise the finally block would close a connection that
                // another thread is using.
                conn = null;
              }
            }
          }
          else // keep alive fail/ no more request
          {
            // Closing here, before the retire check, means a connection never leaks when the
            // thread returns below.
            conn.close();
            conn = null;
          }
        }
        // for webSocket connections: Don't count this thread as busy and don't use the connection
        // The thread should be retired and replaced if necessary.

        // Break out of the loop when thread dies or max idle threads disposed.
        if (!queue.isRunning() ||
            queue.getTotalThreads() > queue.getMaxThreads())
          return;

        // if recycling, try to dequeue a request, else wait until next queued
        if (conn == null)
          conn = dequeue();

        // The wait and dequeue happen under the queue lock. That lets an enqueue that calls notify
        // wake this thread, and the connection it takes is then fresh.
        if (conn == null && queue.isRunning()) // queue is empty, wait...
        {
          try
          {
            synchronized(queue)
            {
              queue.wait(RequestQueue.IDLE_THREAD_TIMEOUT);
              conn = dequeue();
            }
          }
          catch (InterruptedException e) {}
        }

        // Disposing of idle thread
        if (!((conn == null || !conn.isLongPoll()) &&
              (conn != null || queue.getTotalThreads() == queue.getMinThreads()) &&
              queue.isRunning()))
          break;
      }
    }
    catch (Exception ex) {ex.printStackTrace();}
    finally
    {
      // Cleanup on every exit. A connection still held is closed and the thread deregisters, so
      // the thread list lists only live threads.
      if (conn != null) conn.close();
      synchronized(queue.threads)
      {
        queue.threads.remove(this);
      }
    }
  }

  /**
   * Converts the ip address.
   *
   * @param addr inet address
   */
  private String getHostAddressString(InetAddress addr)
  {
    String str = addr.getHostAddress();
    if (addr.isLoopbackAddress())
    {
      // All loopback addresses are shown in one fixed form, so the same local client gives the
      // same string in logs and in RequestInfo.
      if (Boolean.getBoolean("niagara.ipv6Enabled"))
        str = "::1";
      else
        str = "127.0.0.1";
    }
    return str;
  }

  /**
   *  Parse the incoming request block and passit on to the servlet
   */
  private boolean handleRequest(RequestQueue.Connection conn) throws java.io.IOException
  {
    if (conn.isLongPoll())
      return false;

    String ipAddr = getHostAddressString(conn.socket.getInetAddress());
    if (Httpd.serverLog.isTraceOn())
    {
      trace("start processing request from " + ipAddr);
    }

    // Sets a 60-second read timeout while a request is being parsed and served. A stalled client
    // then raises InterruptedIOException and does not block the thread forever.
    conn.socket.setSoTimeout(60000);

    HttpRequest request = null;
    boolean keepAlive = true;

    RequestLine requestLine = new RequestLine();
    requestLine.read(conn.in);

    RequestInfo requestInfo =
      new RequestInfo(
        queue.httpd,
        queue.httpd.sessionContext,
        ipAddr,
        ipAddr, // hostName,  you need to do a reverse lookup here to get the string, blocks
        conn.serverName,
        conn.scheme,
        conn.port,
        conn.socket);

    //handle tunnel requests
    if ( requestLine.getUri().startsWith(TUNNEL_PATH) )
      return tunnel(conn, requestLine, requestInfo);

    HttpResponse response = new HttpResponse(queue.httpd, conn.out);
    boolean closedRequest = false;
    try
    {
      try
      {
        request = new HttpRequest(queue.httpd, requestInfo, requestLine, conn.in, conn.out);
        String upgrade = request.getHeader("upgrade");
        if (upgrade != null && upgrade.equalsIgnoreCase("websocket"))
        {
          // A websocket upgrade takes the socket out of the keep-alive loop and clears its
          // timeout, because the connection now carries a different protocol.
          keepAlive = false;
          conn.setTimeout(0);
          conn.setProtocol("ws");
        }
      }
      catch(Exception e)
      {
        Httpd.serverLog.error("Cannot create request.", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return false;
      }

      request.response = response;
      response.request = request;

      NServletContext servletContext = null;
      NServletContext.ServletInfo servletInfo = null;

      String user = null;

      //  Set connection timeout from Keep-Alive header
      String tOut = request.getHeader("keep-alive");
      if (tOut != null)
      {
        try
        {
          int seconds = Integer.parseInt(tOut);
          // Only 1 up to DEFAULT_CONNECTION_TIMEOUT/1000 seconds is honoured. For example "5"
          // gives 5000 ms, while zero, negatives, values too large or non-numbers fall back to the
          // default.
          if (seconds > 0 && seconds <= RequestQueue.DEFAULT_CONNECTION_TIMEOUT / 1000)
            conn.timeout = seconds * 1000;
          else
            conn.timeout = RequestQueue.DEFAULT_CONNECTION_TIMEOUT;
        }
        catch(NumberFormatException e)
        {
          conn.timeout = RequestQueue.DEFAULT_CONNECTION_TIMEOUT;
        }
      }

      tracePath(request);
      traceRequest(request);

      try
      {
        servletContext = queue.httpd.getServletContext(request.getServerName());
        servletInfo = servletContext.getServletInfo(request);
        if (servletInfo == null)
        {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return false;
        }
      }
      catch(Exception e)
      {
        Httpd.serverLog.error("Cannot get servlet context.", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return false;
      }

      request.setServletContext(servletContext);
      try
      {
        try
        {
          // The user is read before service runs, so the access log still gets a name if the
          // servlet changes the session. A failure here must not stop the request.
          user = request.getRemoteUser();
        }
        catch(Exception e) {}

        servletInfo.getServlet().service(request, response);

        // The request is closed before the commit, so unread body bytes are consumed ahead of the
        // next keep-alive request. closedRequest stops the finally block from closing it twice.
        if( request != null && keepAlive )
        {
          request.closeRequest();
          closedRequest = true;
        }

        //  Render, and calculate bytes sent
        int bytesSent = response.commit();

        if (Httpd.serverLog.isTraceOn())
        {
          ipAddr = getHostAddressString(conn.socket.getInetAddress());
          trace("response complete to " + ipAddr);
        }

        Logger logger = queue.httpd.getLogger();
        if ( logger != null )
        {
          try
          {
            logger.log(request, response, response.getStatus(),
                bytesSent, user);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch(Throwable ex)
      {
        // Client disconnects show up as SocketException and are routine, so they are traced only.
        // Everything else is logged as an error, and in both cases the connection is dropped.
        if ( !(ex instanceof SocketException) )
        {
          Httpd.serverLog.error(this.getName() + ": Error servicing request.", ex);
        }
        else if ( Httpd.serverLog.isLoggable(0) )
        {
          Httpd.serverLog.trace(this.getName() + ": SocketException during service", ex);
        }

        return false;
      }
    }
    finally
    {
      // Makes sure a kept-alive request is closed even after an early return or an error, so
      // leftover body bytes cannot be read as the next request line.
      if( request != null && !closedRequest && keepAlive )
      {
        request.closeRequest();
      }
    }

    // websocket upgrades don't keep the connection for further requests
    if( !keepAlive )
    {
      return false;
    }

    // if the response header set the shouldClose flag to true
    // return false otherwise return true
    if ( response.shouldClose() )
      return false;

    return true;
  }

  /**
   * This is called to handle a tunnel request.
   *
   * @param conn the request queue object
   *
   * @param requestLine the request line object
   *
   * @param requestInfo the request info object
   *
   */
  public boolean tunnel(RequestQueue.Connection conn, RequestLine requestLine, RequestInfo requestInfo)
        throws IOException
  {
    // Remove tunnel prefix from request string
    String req = requestLine.getUri().substring(TUNNEL_PATH.length());
    // Parse off tunnel name
    String tunnelName = null;
    String tunnelRequest = null;
    // Splits "name/rest" after the prefix. "/tunnel/abc/x/y" gives the name "abc" and the request
    // "/x/y", while "/tunnel/abc" gives "abc" and "/".
    int p = req.indexOf('/');
    if (p == -1)
    {
      tunnelName = req;
      tunnelRequest = "/";
    }
    else
    {
      tunnelName = req.substring(0, p);
      tunnelRequest = req.substring(p);
    }
    // get tunnelFactory from HTTP service
    BIHttpTunnelFactory tunnelFactory = queue.httpd.tunnelFactory;
    if ( tunnelFactory != null )
    {
      BIHttpTunnel tunnel = tunnelFactory.make(tunnelName);
      if ( tunnel != null )
      {
        // correct uri to strip off tunnel name
        requestLine.setUri(tunnelRequest);
        // open a connection to the tunnel and pass on the request
        return tunnel.tunnel(requestLine, requestInfo, conn.socket, conn.in, conn.out);
      }
    }
    // Reached only when no tunnel could be made. The status code and message tell apart disabled
    // tunneling, an unlicensed host and a failure to create the tunnel.
    try
    {
      // If we did not get a tunnel.  that means its not enabled
      // or there is a licensing problem with this host.
      HttpResponse response = new HttpResponse(queue.httpd, conn.out);

      String host = NreLib.getLocalHost().getHostAddress();

      String client = conn.socket.getInetAddress().getHostAddress();
      int errorStatus = 0;
      String msg = null;
      if ( ((BWebService)Sys.getService(BWebService.TYPE)).getTunnelingEnabled() )
      {
        if ( !BHttpTunnelFactory.httpTunnelingLicensed() )
        {
          Httpd.requestLog.error("Http tunneling not licensed, can not handle request from " +
              client + '.');
          errorStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
          msg = "Http tunneling not licensed on host " + host + ", can not handle tunnel request.";
        }
        else
        {
          Httpd.requestLog.error("Error creating http tunnel, can not handle request from " +
              client + '.');
          errorStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
          msg = "Http tunneling error on host " + host + ", can not handle tunnel request.";
        }
      }
      else
      {
        Httpd.requestLog.error("Http tunneling not enabled, can not handle request from " +
            client + '.');
        errorStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        msg = "Http tunneling not enabled on host " + host + ", can not handle tunnel request.";
      }
      response.setStatus(errorStatus, msg);
      response.setHeader("Tunneled-Connection-Proxy-Response", "true");
      // send a niagara styled error page
      final byte[] buf;
      {
        final PrintWriter out;
        {
          // The body is built in memory first so that Content-Length can be set exactly before the
          // headers are written.
          final ByteArrayOutputStream bs = new ByteArrayOutputStream(256);
          out = new PrintWriter(bs);
          // body
          HttpdUtils.writeHttpErrorPage(out, errorStatus, msg);
          out.flush();
          buf = bs.toByteArray();
          out.close();
        }
      }
      response.setContentLength(buf.length);
      response.setContentType("text/html");
      // The headers go out before the body bytes, and the flush pushes both onto the socket.
      response.write(conn.out);
      conn.out.write(buf);
      conn.out.flush();
    }
    catch(ServiceNotFoundException snfe)
    {
      // no web service installed; nothing to report
    }
    // A tunnel error reply always ends the connection.
    return false;
  }

  /**
   * Log tracing info.
   */
  void trace(String msg)
  {
    if ( Httpd.serverLog.isLoggable(0) )
    {
      Httpd.serverLog.trace(Thread.currentThread().getName() + ": " + msg);
    }
  }

  /**
   * Log tracing info for access info.
   */
  void tracePath(HttpRequest request)
  {
    if ( Httpd.pathLog.isLoggable(0) )
    {
      if ( request.getQueryString() == null )
        Httpd.pathLog.trace(Thread.currentThread().getName() +
          ": " + request.getRequestURI());
      else
        Httpd.pathLog.trace(this.getName() + ": " + request.getRequestURI()
          + '?' + request.getQueryString());
    }
  }

  /**
   * Log tracing info.
   */
  private void traceRequest(HttpRequest request)
  {
    if ( Httpd.requestLog.isLoggable(0) )
    {
      Httpd.requestLog.trace(Thread.currentThread().getName() + ": REQ\n  " + request.toString());
    }
  }

  public int getRequestCount() { return this.requests; }

  /**
   * Returns true while this thread is processing a connection.
   */
  public boolean getBusy() { return this.busy; }

  /**
   * Returns the age of this thread.
   *
   * @return age since thread creation
   */
  public BRelTime getAge() { return BRelTime.make(Clock.ticks() - this.created); }


  /**
   * Returns the idle time waiting for a new connection.
   *
   * @return idle time since last request
   */
  public BRelTime getLastActivity() { return BRelTime.make(Clock.ticks() - this.lastActivity); }

  /**
   * Initialize member fields.
   */
  private void initFields()
  {
    this.requests = 0;
    this.created = Clock.ticks();
    this.lastActivity = Clock.ticks();
    this.busy = false;
  }

  /**
   * Dequeue a connection for processing.
   * <p>
   * dequeue sets the timeout of the pulled connection to the value of
   * RequestQueue.DEFAULT_CONNECTION_TIMEOUT.
   *
   * @see RequestQueue#dequeue
   */
  private RequestQueue.Connection dequeue()
  {
    // Every connection taken from the queue starts from the default timeout, which clears any
    // Keep-Alive value left from a previous thread.
    RequestQueue.Connection conn = queue.dequeue();
    if (conn != null)
      conn.setTimeout(RequestQueue.DEFAULT_CONNECTION_TIMEOUT);
    return conn;
  }

  private int requests;
  private long created;

  /**
   * keep track of lastActivity
   *
   */
  private long lastActivity; // ticks

  /**
   * True when processing a connection.
   */
  private boolean busy;

  /**
   * The request queue for which this object is one of
   * the threads.
   */
  private RequestQueue queue;
}
