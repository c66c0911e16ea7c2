package com.tridium.platcrypto.daemon;

import com.tridium.net.HttpUtil;
import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.util.BSessionInfo;

import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;

import javax.baja.io.net.IClientSocketFactory;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.net.HttpConnection;
import javax.baja.net.HttpsConnection;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * This class represents a secure (SSL) platform daemon session, using
 * HTTPS connections.
 */
public class BDaemonSecureSession
  extends BDaemonSession
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get a DaemonSecureSession for the specified host and daemon parameters. If a
   * DaemonSecureSession already exists for this criteria, return it instead.
   * <p>
   * If no tunnels list is specified (null), then a machine-to-machine connection
   * is assumed i.e. will not be a tunnelled connection.
   */
  public static BDaemonSession make(BHost host, int daemonPort, String[] tunnels)
  {
    // Create the proper nav name.
    StringBuffer buf = new StringBuffer(PLATFORM_SSL_ORD);

    // The default port is left out of the nav name, so port 5011 gives "platformssl" and port 5012
    // gives "platformssl:5012".
    if (daemonPort != BDaemonSecureScheme.DEFAULT_PORT)
      buf.append(':').append(daemonPort);

    // add the tunnelling path if it has been specified
    if (tunnels != null)
    {
      // Null tunnel entries are skipped in the name, so {"h1", null} gives "platformssl/h1".
      for (int i=0; i < tunnels.length; i++)
        if (tunnels[i] != null)
          buf.append("/").append(tunnels[i]);
    }

    // if it doesn't exist, create an https connection and add it
    BOrd navAbsOrd;
    BDaemonSession navChild =
      (BDaemonSession) host.getNavChild(buf.toString());
    
    // A cached child of another session type under the same name is replaced, so the result is
    // always a secure session.
    if ((navChild == null) || !(navChild instanceof BDaemonSecureSession))
    {
      if (tunnels != null)    // tunnelled tunnels
      {
        for (int i=0; i< tunnels.length; i++)
        {
          // This step only checks each tunnel authority and throws on one that cannot be parsed;
          // the parsed values are not used. A null entry skipped in the name above still reaches
          // these calls.
          HttpUtil.parseHost(tunnels[i]);   // just to make sure the ord is legitimate
          HttpUtil.parsePort(tunnels[i], 3011);
        }
        navAbsOrd = BOrd.make(
          new BDaemonSecureScheme.DaemonQuery(daemonPort, tunnels));
      }
      else
        navAbsOrd = BOrd.make(
          new BDaemonSecureScheme.DaemonQuery(daemonPort));

      navChild = new BDaemonSecureSession(buf.toString(), host, daemonPort, tunnels, navAbsOrd);
     
      // Adding the session to the host makes a later make() with the same arguments return this
      // same instance.
      host.addNavChild(navChild);
    }

    return navChild;
  }

  /**
   * This builds a new session every time and never adds it to the host. The "noCache:" prefix
   * keeps its name apart from cached sessions, and its ord in the host is empty.
   */
  public static BDaemonSession makeIgnoringCache(BHost host, int daemonPort, String[] tunnels)
  {
    // Create a name that should be unique to the nav tree
    StringBuffer buf = new StringBuffer("noCache:");

    // append the scheme to the name
    buf.append(PLATFORM_SSL_ORD);

    if (daemonPort != BDaemonSecureScheme.DEFAULT_PORT)     // only post ord prt if non-dflt
      buf.append(":").append(daemonPort);

    // add the tunnelling path if it has been specified
    if (tunnels != null)
    {
      for (int i=0; i < tunnels.length; i++)
        if (tunnels[i] != null)
          buf.append("/").append(tunnels[i]);
    }

    return new BDaemonSecureSession(buf.toString(), host, daemonPort, tunnels, BOrd.make(""));
  }

  protected BDaemonSecureSession(String navName, BHost host, int daemonPort, String[] tunnels, BOrd ordInHost)
  {
    super(navName, host, daemonPort, tunnels, ordInHost, 
      tunnels == null ? LexiconText.make("platCrypto", "daemon.secure.session") : LexiconText.make("platCrypto", "daemon.secure.tunnel.session"));
    // The lock must exist before the socket factory can be used, so initFields runs before any
    // connection is made.
    initFields();
    this.ordInHost = ordInHost;
    // The absolute ord is the host's ord followed by the ord in the host, and it is fixed at
    // construction.
    this.absOrd = BOrd.make(host.getAbsoluteOrd(), this.ordInHost);
  }

  /**
   * Create a new secure session for the given parameters.
   */
  protected BDaemonSession makeNewSession(BHost host, int daemonPort, String[] tunnels)
  {
    return make(host, daemonPort, tunnels);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * A secure session.
   */
  public boolean isSecure() { return true; }
  
  /**
   * Return agent key prefix for SSL connections.
   */
  protected String getLexiconPrefix() { return "DaemonSecureSession."; }
  
  /**
   * getIcon
   */
  public BIcon getIcon() 
  { 
    return BIcon.make(super.getIcon(), 
      (isConnected() ? secureBadgeConnected : secureBadgeDisconnected)); 
  }
  private static final BIcon secureBadgeConnected = BIcon.std("badges/lock.png");
  private static final BIcon secureBadgeDisconnected = BIcon.std("badges/lockDisconnected.png");

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /**
   * Get the default port for HTTP server connection.
   */
  protected int getDefaultPort()
  {
    return BDaemonSecureScheme.DEFAULT_PORT;
  }

  /**
   * Disconnect and clear the socket factory.
   */
  public synchronized void disconnect(boolean force)
  {
    // The factory is cleared after the superclass disconnect, so the next connection gets a fresh
    // default factory.
    super.disconnect(force);

    // clear out the SSLSocketFactory
    synchronized(SOCKET_FACTORY_LOCK)
    {
      socketFactory = null;
    }
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  public BOrd getNavOrd() { return getAbsoluteOrd(); }

  /**
   * Get an Ord to this session's HTTPS server which will work
   * when resolved relative to this session's BHost.
   */
  public BOrd getOrdInHost()
  {
    return ordInHost;
  }

  /**
   * Get an absolute Ord to get to this session's HTTPS server
   */
  public BOrd getAbsoluteOrd()
  {
    return absOrd;
  }

////////////////////////////////////////////////////////////////
// BHttpBasicAuthConn
////////////////////////////////////////////////////////////////
  protected int connect(HttpConnection hc)
    throws ConnectException
  {
    int response = super.connect(hc);

    // look up the last socket used
    lastSocket = hc.getSocket();
    return response;
  }

  /**
   * Create HttpConnection object to be used for subsequent HTTP requests.
   */
  protected HttpConnection createNewConnection(String userAgent,
                                           long connectTimeout, int connectRetries, int retryCooloff, String servletPath)
       throws SocketException
  {
    try
    {
      // The lock makes sure a factory created lazily is shared, and is not replaced halfway
      // through, when connections are made at the same time.
      synchronized(SOCKET_FACTORY_LOCK)
      {
        if(socketFactory == null)
          socketFactory = HttpsConnection.getDefaultSocketFactory();

        return  initConnection(
          new HttpsConnection(getHost(), getPort(), servletPath, socketFactory),
          userAgent, connectTimeout, connectRetries, retryCooloff);
      }
    }
    catch (Exception e)
    {
      // no connection if the socket factory or connection cannot be created
      return null;
    }
  }

  /**
   * Put the secure session agent at the top of the agent list.
   */
  protected void setDefaultAgent()
  {
    // The plain daemon agents are removed so the secure agent chosen below is the default one.
    getAgentList().remove("platform:DaemonTunnelSessionAgent");
    getAgentList().remove("platform:DaemonSessionAgent");
    if (tunnelAuthorities != null)
      getAgentList().toTop("platformssl:DaemonSecureTunnelSessionAgent");
    else
      getAgentList().toTop("platformssl:DaemonSecureSessionAgent");
  }

  /**
   * Return the platform ssl session info
   */
  public BSessionInfo getSessionInfo()
  {
    BSslSessionInfo sessionInfo = null;

    BHost host = getHost();
    // Returns null when the session has no host. The user name stays null unless the credentials
    // carry a user name.
    if ( host != null )
    {
      String name = null;
      if (getCredentials() instanceof BIUserCredentials)
      {
        name = ((BIUserCredentials)getCredentials()).getUsername();
      }
      sessionInfo = BSslSessionInfo.make( host.getHostname(),
        getLastConnectedAbsTime(), lastSocket, name  );
    }

    return sessionInfo;
  }

////////////////////////////////////////////////////////////////
// Secure Specific Initialization
////////////////////////////////////////////////////////////////
  private IClientSocketFactory socketFactory;  // = null
  private Socket lastSocket;
  private Object SOCKET_FACTORY_LOCK;          // = new Object()
  private BOrd ordInHost;
  private BOrd absOrd;
  
  /**
   * This constant is the string representing ord to http.
   */
  public static final String PLATFORM_SSL_ORD = "platformssl";

////////////////////////////////////////////////////////////////
// CRYPTO
////////////////////////////////////////////////////////////////
 
 public boolean shouldDowngrade(BPlatformSSLSettings settings)
  {
    // The session should downgrade exactly when the platform's SSL settings have SSL turned off.
    return !settings.getSslEnabled();
  }
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  private final void initFields()
  {
    // SocketFactory/Socket related members
    lastSocket = null;
    SOCKET_FACTORY_LOCK = new Object();
  }

////////////////////////////////////////////////////////////////
//BClassLoader stuff
////////////////////////////////////////////////////////////////
   
  public static final Type TYPE;
  
  static
  {
      Class cls = BDaemonSecureSession.cachedClass;
      if (cls == null)                                          
      {                                                                
          // The array descriptor is loaded and its component type is taken, which gives this
          // class.
          cachedClass = cls = loadClass("[Lcom.tridium.platcrypto.daemon.BDaemonSecureSession;", false); 
      }                                                                
      TYPE = Sys.loadType(cls);                                 
  }                                                                    
       
  static Class cachedClass;                                            
                                                                       
   static Class loadClass(String className, boolean prepend)       
  {                                                                    
      try                                                              
      {                                                                
          Class cls = Class.forName(className);                        
          return (prepend) ? cls : cls.getComponentType();             
      }                                                                
      catch (ClassNotFoundException e)
      {                                                                
          throw new NoClassDefFoundError(e.getMessage());              
      }                                                                
  }                                                                    
}
