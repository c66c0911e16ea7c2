package com.tridium.platcrypto.daemon;

import com.tridium.platform.daemon.BDaemonScheme;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * PlatformSSLScheme represents the platform Ord scheme.
 * ORDs start with 'platformssl:', followed by the optional port if
 * if its not the default port of 5011.
 *
 */
public class BDaemonSecureScheme
  extends BOrdScheme
{
////////////////////////////////////////////////////////////////
//Construct
////////////////////////////////////////////////////////////////

  private BDaemonSecureScheme()
  {
    super("platformssl");
  }
  
  /**
   * This is a singleton.
   */
  public static final BDaemonSecureScheme INSTANCE = new BDaemonSecureScheme();

////////////////////////////////////////////////////////////////
//Default Port
////////////////////////////////////////////////////////////////

  /**
   * The default HTTPS port.
   */
  public static final int DEFAULT_PORT = 5011;

////////////////////////////////////////////////////////////////
//OrdScheme
////////////////////////////////////////////////////////////////  
  
  /**
   * Parse the query (everything after ':').
   */  
  public OrdQuery parse(String query)
  {
    return new DaemonQuery(query);
  }

  /**
   * Lookup the target host.  The base target must
   * be a BHost to resolve the request.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // Only a host base can be resolved; any other base fails before a session is made, so no
    // connection is attempted.
    if (!(base.get() instanceof BHost)) throw new InvalidOrdBaseException();

    BHost host = (BHost) base.get();
    int port              = DEFAULT_PORT;
    String[] tunnels      =  null;

    // The query must be the daemon query parsed by this scheme or the plain daemon scheme; another
    // query type makes this cast throw.
    BDaemonScheme.DaemonQuery dq = (BDaemonScheme.DaemonQuery) query;
    if (dq != null)
    {
      port = dq.getPort();
      tunnels = dq.getTunnelAuthorities();
    }

    BDaemonSession session = null;
    try
    {
      // The session may come from the host's nav children, so resolving the same host, port and
      // tunnels twice gives back the same session.
      session = BDaemonSecureSession.make(host, port, tunnels);
      session.connect();
    }
    catch (AuthenticationException e) 
    {
      // On a login failure the session is disconnected, which also drops its socket factory, and
      // the original exception is rethrown unchanged so callers can ask for credentials.
      if (session != null) session.disconnect();
      throw e;
    }
    catch (Exception e)                
    {
      // Every other failure, including a bad tunnel authority, is reported as unresolved with this
      // query's text.
      throw new UnresolvedException(query.toString(), e);
    }
    return new OrdTarget(base, session);
  }

  /**
  * Spin through the passed in array and drop any null or empty entries.
  * The remaining entries are moved to the front and copied into a
  * re-allocated array, which is empty if no entries remain.
  * A null or zero length array returns null.
  */
  static String[] validateAuthorities(String[] authorities)
  {
    // A null or zero length input gives null, while input holding only null or empty entries gives
    // an empty array, so callers must handle both results.
    if(authorities == null)
      return null;
    else
    {
      int len = authorities.length;
      if(len < 1) 
        return null;

      // build a new array of all non null entries

      String[] validAuthorities = new String[len];
      int count = 0;
      for(int i=0; i < len; i++)
      {
        if(authorities[i] == null || authorities[i].equals(""))
          continue;
        else
        {
          validAuthorities[count] = authorities[i];
          count++;
        }
      }
      
      // allocate new it and copy over entries
      
      String[] smallerArray = new String[count];
      // For example, {"a", null, "", "b"} gives count 2 and returns {"a", "b"} in their original
      // order.
      System.arraycopy(validAuthorities, 0, smallerArray, 0, count);
      return smallerArray;    
    }
  }
  
////////////////////////////////////////////////////////////////
// DaemonQuery
////////////////////////////////////////////////////////////////  

  public static class DaemonQuery
    extends BDaemonScheme.DaemonQuery
    implements OrdQuery
  {

    public String getScheme() { return BDaemonSecureSession.PLATFORM_SSL_ORD; }
    
    public String toString() { return BDaemonSecureSession.PLATFORM_SSL_ORD + ":" + getBody(); }

    /**
     * Return default HTTPS port.
     * @return DEFAULT_PORT
     */
    public int getDefaultPort() { return DEFAULT_PORT; }

    DaemonQuery(String body) { super(body); }

    DaemonQuery(int port) { super(port); }

    DaemonQuery(int port, String[] tunnelAuthorities){ super(port, tunnelAuthorities); }
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureScheme.class);

}
