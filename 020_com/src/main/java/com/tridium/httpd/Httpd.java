package com.tridium.httpd;

import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Dictionary;

import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * Runs one accept thread per enabled scheme (HTTP and/or HTTPS) and hands each accepted socket to
 * the request queue, where other threads serve it.
 */
public class Httpd
  implements Runnable
{

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Protocol name for unencrypted traffic */
  public static final String HTTP = "http";
  /** Protocol name for encrypted traffic */
  public static final String HTTPS = "https";

  /** Protocol name for web-sockets */
  public static final String WEBSOCKETS = "ws";

  /** web.server log */
  static final Log serverLog = Log.getLog("web.server");
  /** web.server.requests log */
  static final Log requestLog = Log.getLog("web.server.requests");
  /** web.server.paths log */
  static final Log pathLog = Log.getLog("web.server.paths");

  private String serverName;                   // The name of this server

  private boolean alive;                       // Is the server alive?
  private RequestQueue requestQueue; // Thread pool.
  private Settings settings;                   // The settings in effect.
  private ServerSocket httpSocket;             // Unencrypted socket.
  private Thread httpThread;                   // Main loop for unencrypted socket.
  private ServerSocket httpsSocket;            // Encrypted socket.
  private Thread httpsThread;                  // Main loop for encrypted socket.
  private NServletContext servletContext;                // our servlet-context
  BIHttpTunnelFactory tunnelFactory;          // Tunnel factory for web-sockets

  private HttpResponseHeader stdResponse;

  private Logger logger;

  NHttpSessionContext sessionContext;        // Session context for HTTP sessions.

////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a Httpd server.
   */
  public Httpd()
  {
    // Sets alive to true, so isServing can report true before run is called, as long as a socket
    // is bound.
    initFields();
    stdResponse = new HttpResponseHeader();
    sessionContext = new NHttpSessionContext(this);
  }

  /**
   * Construct a new Httpd server using the specified settings.
   */
  public Httpd(Settings settings)
  {
    this();
    setSettings(settings);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the context for this server. A default context
   * will be created if one has not been explicitly set.
   */
  public synchronized NServletContext getServletContext()
  {
    return getServletContext(null);
  }

  /**
   * Get the servlet-context with the specified name.
   * <p>
   * If a null context is passed to this method the default (null)
   * path to the default servlet-context is returned.  If a non-null
   * context is specified that is not found, the default servlet
   * context is returned.
   */
  public synchronized NServletContext getServletContext(String context)
  {
    if (servletContext == null)
    {
      servletContext = new NServletContext(this);
    }

    return servletContext;
  }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  public void registerServlet(String path, Servlet servlet, Dictionary params)
    throws ServletException
  {
    getServletContext().registerServlet(path, servlet, params);
  }

  public void unregister(String path)
  {
    getServletContext().unregister(path);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start this server running in its own thread.  Be sure
   * to call <code>setSettings()</code> before running the Httpd.
   *
   * @see com.tridium.httpd.Httpd.Settings
   */
  public void run()
  {
    // Settings supply the sockets, ports and request queue, so run cannot proceed without them.
    if (settings == null)
    {
      throw new IllegalStateException("Http.Settings have not been applied.");
    }

    // The MainLoop threads keep running only while this flag is true, and stop clears it.
    alive = true;

    try
    {
      // A logger that fails to initialise is only logged; the server still starts without it.
      if (logger != null)
      {
        logger.init();
      }
    }
    catch (Exception e)
    {
      serverLog.error("Cannot initialize logger.", e);
    }

    // The queue is started before any accept thread exists, so the first enqueue finds a running
    // queue.
    requestQueue = settings.getRequestQueue();
    // a queue made without a server (Settings' plain constructor) serves this one
    if (requestQueue.httpd == null) requestQueue.httpd = this;
    requestQueue.start();

    if (settings.isHttpEnabled())
    {
      httpThread = new Thread(new MainLoop(HTTP), "Http:MainLoop");
      httpThread.start();
    }

    if (settings.isHttpsEnabled())
    {
      httpsThread = new Thread(new MainLoop(HTTPS), "Https:MainLoop");
      httpsThread.start();
    }

  }

  public void stop()
  {
    // Clear the flag before closing the sockets. The blocked accept calls then fail, and each loop
    // sees alive false and exits instead of retrying.
    alive = false;

    if (httpThread != null)
    {
      httpThread.interrupt();
    }

    if (httpsThread != null)
    {
      httpsThread.interrupt();
    }

    // Close errors are ignored so that the queue and logger are still shut down.
    try
    {
      if (httpSocket != null)
      {
        httpSocket.close();
      }
    }
    catch (IOException ioe)
    { /* ignore */
    }

    try
    {
      if (httpsSocket != null)
      {
        httpsSocket.close();
      }
    }
    catch (IOException ioe)
    { /* ignore */
    }

    // This is null if run was never called.
    if (requestQueue != null)
    {
      requestQueue.stop();
    }

    if (logger != null)
    {
      logger.close();
    }
  }

  /**
   * Get the name of the server into which this instance is running.
   */
  public String getServerName()
  {
    // The name is resolved once and cached. If the lookup fails, "localhost" is used and kept.
    if (serverName == null)
    {
      try
      {
        serverName = Sys.getLocalHost().getHostName();
      }
      catch (Exception e)
      {
        serverName = "localhost";
      }
    }
    return serverName;
  }

  /**
   * Returns the default content type.
   * <p>
   * Derivatives may override this method to implement additional
   * states or rules for determining the default content type.
   *
   * @return the default content type.
   */
  public String getDefaultContentType()
  {
    return "text/plain";
  }

  /**
   * Returns a string containing servlet engine information.
   */
  public String getServerInfo()
  {
    return "";
  }

  /**
   * Is the server ready for new connections?
   */
  public boolean isServing()
  {
    // True only while alive and at least one server socket is bound and not closed.
    boolean result = false;
    if (alive)
    {

      boolean httpOn =
        httpSocket != null && httpSocket.isBound() && !httpSocket.isClosed();
      boolean httpsOn =
        httpsSocket != null && httpsSocket.isBound() && !httpsSocket.isClosed();

      if (httpOn || httpsOn)
      {
        result = true;
      }
    }
    return result;
  }

  /**
   * Set the Httpd.Settings.
   *
   * @see #run
   * @see com.tridium.httpd.Httpd.Settings
   */
  public void setSettings(Settings settings)
  {
    this.settings = settings;
  }

  /**
   * Returns the Httpd.Settings.
   *
   * @see #run
   * @see com.tridium.httpd.Httpd.Settings
   */
  public Settings getSettings()
  {
    return settings;
  }

////////////////////////////////////////////////////////////////
// Logger
////////////////////////////////////////////////////////////////

  public void installLogger(Logger logger)
    throws Exception
  {
    // The previous logger is closed before it is replaced, even when the new one is null.
    if (this.logger != null)
    {
      this.logger.close();
    }
    this.logger = logger;
    // A non-null queue means run has already happened. Before run, run itself calls init, so init
    // is not called twice.
    if (this.logger != null && requestQueue != null)
    {
      this.logger.init();
    }
  }

  public Logger getLogger()
  {
    return logger;
  }

////////////////////////////////////////////////////////////////
// Policies
////////////////////////////////////////////////////////////////

  /**
   * Override the value of a standard response header.
   */
  public void setStdResponse(String name, String value)
  {
    // Recreate the header in case it is null, so overrides always have somewhere to go.
    if (stdResponse == null)
    {
      stdResponse = new HttpResponseHeader();
    }
    stdResponse.set(name, value);
  }

  /**
   * Returns the overridden policies (if any).
   */
  public HttpResponseHeader getStdResponse()
  {
    return stdResponse;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public RequestQueue getRequestQueue()
  {
    return requestQueue;
  }

////////////////////////////////////////////////////////////////
// Session Contexts
////////////////////////////////////////////////////////////////

  /**
   * Get the javax.servlet.http.HttpSession with the id
   * specified.
   */
  public HttpSession getHttpSession(String id)
  {
    return sessionContext.getSession(id);
  }

////////////////////////////////////////////////////////////////
// Tunnel
////////////////////////////////////////////////////////////////

  /**
   * Install a tunnel factory
   */
  public void installTunnelFactory(BIHttpTunnelFactory tunnelFactory)
  {
    // The factory being replaced is destroyed first, so only one is live at a time.
    if (this.tunnelFactory != null)
    {
      this.tunnelFactory.destroy();
    }
    this.tunnelFactory = tunnelFactory;
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
    throws Exception
  {
    // With no arguments, print usage and exit. Exactly two arguments override port 80; any other
    // count keeps 80.
    if (args.length == 0)
    {
      System.out.println("Usage: Httpd <document root>");
      System.exit(0);
    }

    String docRoot = args[0];
    int port = 80;

    if (args.length == 2)
    {
      port = Integer.parseInt(args[1]);
    }

    System.out.println(
      new StringBuffer("Starting HTTPD on port ").append(port).append(" (").append(
        docRoot).append(')').toString());

    Settings settings = new SimpleSettings(port, docRoot);
    Httpd httpd = new Httpd(settings);
    httpd.registerServlet("/", new FileServlet(docRoot), null);
    Thread httpdThread = new Thread(httpd, "httpd");
    httpdThread.start();

    System.out.println("press any key to quit...");
    // Blocks until one byte arrives on stdin, then shuts the server down.
    System.in.read();
    httpd.stop();
  }

////////////////////////////////////////////////////////////////
// Transient Initializers
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    alive = true;
  }

////////////////////////////////////////////////////////////////
// Main Loop
////////////////////////////////////////////////////////////////

  private class MainLoop
    implements Runnable
  {

    private String scheme;

    public MainLoop(String scheme)
    {
      this.scheme = scheme;
    }

    /**
     * The outer loop obtains the server socket. A BindException is retried every 5 s; an
     * IllegalArgumentException or other IOException ends the thread. Once a socket is obtained,
     * the inner accept loop runs until alive is cleared.
     */
    public void run()
    {
      int port = 80;

      ServerSocket serverSocket = null;

      while (alive)
      {
        try
        {
          if (scheme.equals(Httpd.HTTP))
          {
            port = settings.getHttpPort();
            // The socket is also stored in the field so that stop and isServing can see it.
            serverSocket = httpSocket = settings.getHttpServerSocket();
          }
          else
          {
            port = settings.getHttpsPort();
            serverSocket = httpsSocket = settings.getHttpsServerSocket();
          }
        }
        catch (BindException be)
        {
          serverLog.error(
            new StringBuffer().append(scheme.toUpperCase()).append(
              " server failed to bind to port [").append(
              port).append("]\n").append(be.getMessage()).toString());
          serverSocket = null;
          // stop interrupts this sleep, and the outer loop then rechecks alive.
          try
          {
            // sleep for a bit
            Thread.sleep(5000);
          }
          catch (InterruptedException ie)
          { /* ignore */
          }
        }
        catch (IllegalArgumentException iae)
        {
          if (serverLog.isTraceOn())
          {
            serverLog.error(
              new StringBuffer().append(
                scheme.toUpperCase()).append(" server failed to start on port [").append(
                port).append(']').toString(), iae);
          }
          else
          {
            serverLog.error(
              new StringBuffer().append(
                scheme.toUpperCase()).append(" server failed to start on port [").append(
                port).append("]\n").append(iae.getLocalizedMessage()).toString());
          }
          return;
        }
        catch (IOException ioe)
        {
          if (serverLog.isTraceOn())
          {
            serverLog.error(
              new StringBuffer().append(
                scheme.toUpperCase()).append(" server failed to start on port [").append(
                port).append(']').toString(), ioe);
          }
          else
          {
            serverLog.error(
              new StringBuffer().append(
                scheme.toUpperCase()).append(" server failed to start on port [").append(
                port).append("]\n").append(ioe.getLocalizedMessage()).toString());
          }
          return;
          
        }

        if (serverSocket != null)
        {
          try
          {
            serverLog.message(
              new StringBuffer().append(scheme.toUpperCase()).append(
                " server started on port [").append(port).append(']').toString());

            Socket client = null;

            while (alive)
            {
              try
              {
                client = serverSocket.accept();
                // accept can return after stop has cleared alive. In that case the connection is
                // not queued.
                if (alive)
                {
                  if (serverLog.isTraceOn())
                  {
                    serverLog.trace(
                      new StringBuffer().append(scheme).append(
                        ": New connection accepted from ").append(
                        client.getInetAddress().getHostAddress()).append(
                        " on port ").append(serverSocket.getLocalPort()).toString());
                  }
                  // The connection records the local port the client actually connected to.
                  requestQueue.enqueue(requestQueue.new Connection(
                    client, getServerName(), scheme, client.getLocalPort()));
                }
                else
                {
                  break;
                }
              }
              catch (RequestQueue.QueueFullException qfe)
              {
                // When the queue is full, the client gets a minimal 503 reply and the socket is
                // closed, rather than being left without a response.
                if (serverLog.isTraceOn())
                {
                  serverLog.trace(
                    new StringBuffer().append(scheme).append(
                      ": Server too busy, closing connection.").toString());
                }
                try
                {
                  if (client != null)
                  {
                    PrintStream ps = new PrintStream(client.getOutputStream());
                    ps.print("HTTP/1.1 503 Service Unavailable\r\n\r\n");
                    ps.print("<html>Server Busy</html>");
                    ps.flush();
                    ps.close();
                  }
                }
                catch (Exception e)
                { /* ignore */
                }
                if (client != null)
                {
                  client.close();
                }
              }
              catch (IOException ioe)
              {
                // TLS handshake failures are recognised by class name, so neither exception class
                // has to be loadable here.
                if (alive &&
                  (ioe.getClass().getName().equals("javax.net.ssl.SSLHandshakeException") ||
                   ioe.getClass().getName().equals("iaik.security.ssl.SSLException")))
                {
                  if (serverLog.isTraceOn())
                  {
                    serverLog.warning(
                      new StringBuffer("Server accept ").append(
                        ioe.getClass().getName()).append(": ").append(
                        ioe.getLocalizedMessage()).toString(), ioe);
                  }
                  else
                  {
                    serverLog.warning(
                      new StringBuffer("Server accept ").append(
                        ioe.getClass().getName()).append(": ").append(
                        ioe.getLocalizedMessage()).toString());
                  }
                }
                else
                {
                  serverLog.warning(
                    new StringBuffer("Server accept exception: ").append(
                      ioe.getLocalizedMessage()).toString());
                }
              }
              catch (Throwable t)
              {
                // unexpected...?
              }
            } // while
            
          } catch (Throwable t) {
            // Once stop has closed the socket, failures are expected, so they are only logged
            // while alive.
            if (alive)
            {
              serverLog.error(
                  new StringBuffer().append(scheme).append(": Error in main loop.").toString(), t);
            }
          }

        }
      }

      serverLog.message(
          new StringBuffer().append(scheme.toUpperCase()).append(
          " server stopped on port [").append(port).append(']').toString());

      // Closes the last socket this loop obtained.
      if (serverSocket != null)
      {
        try
        {
          serverSocket.close();
        }
        catch (Exception e)
        { /* ignore */
        }
      }
      
    }

  } // MainLoop

////////////////////////////////////////////////////////////////
// Settings
////////////////////////////////////////////////////////////////

  /**
   * Implement the Settings interface to allow protocol handlers
   * to be created and the environment properties of the server
   * to be set.
   */
  public interface Settings
  {

    /**
     * The root directory used to resolve file requests.
     */
    public String getDocRoot();

    /**
     * Returns whether to serve plain HTTP.
     */
    public boolean isHttpEnabled();

    /**
     * Return the port on which to serve unencrypted traffic.
     */
    public int getHttpPort();

    /**
     * Get the plain socket that will be the server
     * socket for the HTTP server.
     */
    public ServerSocket getHttpServerSocket()
      throws BindException, IOException;

    /**
     * Returns whether to serve secure HTTP.
     */
    public boolean isHttpsEnabled();

    /**
     * Return the port on which to serve encrypted traffic.
     */
    public int getHttpsPort();

    /**
     * Returns an encrypted socket to server the HTTPS server.
     */
    public ServerSocket getHttpsServerSocket()
      throws BindException, IOException;

    /**
     * Returns a request queue in which the server can manage
     * threads.
     */
    public RequestQueue getRequestQueue();

  } // Settings

////////////////////////////////////////////////////////////////
// SimpleSettings
////////////////////////////////////////////////////////////////

  /**
   * A simple implemenation of a Httpd.Settings.
   *
   * @see com.tridium.httpd.Httpd.Settings
   */
  public static class SimpleSettings
    implements Settings
  {

    /**
     * Serves plain HTTP only, on one port with one document root.
     */
    int port;
    String docRoot;

    RequestQueue requestQueue;

    public String getDocRoot()
    {
      return docRoot;
    }

    /**
     * Returns a new queue on every call. Httpd.run uses getRequestQueue, not this method.
     */
    public RequestQueue getThreadPool()
    {
      return new RequestQueue();
    }

    public boolean isHttpEnabled()
    {
      return true;
    }

    public int getHttpPort()
    {
      return port;
    }

    public boolean isHttpsEnabled()
    {
      return false;
    }

    public int getHttpsPort()
    {
      // -1 because HTTPS is disabled, so no HTTPS port exists.
      return -1;
    }

    public RequestQueue getRequestQueue()
    {
      // Cached, so repeated calls return the same queue that run starts.
      if (requestQueue == null)
      {
        requestQueue = new RequestQueue();
      }
      return requestQueue;
    }

    public ServerSocket getHttpServerSocket()
      throws IOException
    {
      // Backlog of 10 pending connections. A null address binds all local addresses.
      return new ServerSocket(port, 10, null);
    }

    public ServerSocket getHttpsServerSocket()
      throws IOException
    {
      // run never calls this, because isHttpsEnabled returns false.
      throw new UnsupportedOperationException("HTTPS not supported.");
    }

    /**
     * Constructor
     */
    public SimpleSettings(int port, String docRoot)
    {
      this.port = port;
      this.docRoot = docRoot;
    }

    public SimpleSettings()
    {
      // Defaults are port 80 and the current directory as document root.
      this.port = 80;
      this.docRoot = ".";
    }

  }

}
