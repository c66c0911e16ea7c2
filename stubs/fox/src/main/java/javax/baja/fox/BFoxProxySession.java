// Stands in for a part this project does not ship (the fox protocol's public session type).
package javax.baja.fox;

import javax.baja.naming.BHost;
import javax.baja.naming.BServiceScheme;
import javax.baja.naming.BSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxProxySession is a session with a remote station whose spaces are proxies of the
 * station's, and whose "service:" ords name the station's services (see
 * com.tridium.fox.sys.BFoxSession).
 */
public abstract class BFoxProxySession
  extends BSession
  implements BServiceScheme.ServiceSession
{
  protected BFoxProxySession(String name) { super(name); }

  /** A session with the station at the host and port that logs in as the user with the password. */
  public static BFoxProxySession make(BHost host, int port, boolean useFoxs, String username, String password)
  {
    return com.tridium.fox.sys.BFoxSession.make(host, port, useFoxs, username, password);
  }

  /** A session (fox, not foxs) with the station at the host and port, logging in as the user. */
  public static BFoxProxySession make(BHost host, int port, String username, String password)
  {
    return make(host, port, false, username, password);
  }

  /** Hold the session open under the key: connects once if not connected. */
  public abstract void engageNoRetry(String key)
    throws Exception;

  /** Release the hold of that key; the last release disconnects. */
  public abstract void disengage(String key);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
