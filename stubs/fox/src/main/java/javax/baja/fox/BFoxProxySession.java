// Stands in for a part this project does not ship (the fox protocol's public session type).
package javax.baja.fox;

import javax.baja.naming.BSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxProxySession is a session with a remote station whose spaces are proxies of the
 * station's (see com.tridium.fox.sys.BFoxSession).
 */
public abstract class BFoxProxySession
  extends BSession
{
  protected BFoxProxySession(String name) { super(name); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
