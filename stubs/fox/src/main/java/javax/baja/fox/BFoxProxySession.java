// Stands in for a part this project does not ship (the fox protocol's public session type).
package javax.baja.fox;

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

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
