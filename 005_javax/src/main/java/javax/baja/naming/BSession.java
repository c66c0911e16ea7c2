package javax.baja.naming;

import com.tridium.util.BSessionInfo;

import javax.baja.nav.BNavContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSession is the abstract base class for sessions in the
 * naming system.  Extend from BSession to add support for a
 * particular session implementation.
 *
 * @see BISession
 */
public abstract class BSession
  extends BNavContainer
  implements BISession
{
  public BSession(String name)
  {
    super(name);
  }

  public BSession(String name, LexiconText display)
  {
    super(name, display);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSession.class);

  /**
   * Get session information about the user.
   * By default this returns null.
   *
   * @see com.tridium.util.BSessionInfo
   */
  public BSessionInfo getSessionInfo()
  {
    // Subclasses override this to supply user information; callers must handle null.
    return null;
  }

  /**
   * Get session context where implementation specific context
   * information relating to this session can be kept.
   * <p>
   * By default this will return null.
   */
  public Context getSessionContext()
  {
    // Callers must not assume a context exists unless a subclass provides one.
    return null;
  }

  /**
   * True while the session holds a connection to its host; a session
   * of this base class holds none.
   */
  public boolean isConnected()
  {
    return false;
  }

  /**
   * Drop the connection, keeping the session in its host.  Sessions
   * with a connection override this.
   */
  public void disconnect()
  {
  }

  /**
   * Disconnect and take the session out of its host's nav children.
   */
  public void close()
  {
    disconnect();
    javax.baja.nav.BINavNode parent = getNavParent();
    if (parent instanceof javax.baja.nav.BNavContainer)
      ((javax.baja.nav.BNavContainer)parent).removeNavChild(this);
  }

  /**
   * The ord of this session within its host: its nav name as a scheme, e.g. "fox:".
   */
  public BOrd getOrdInHost()
  {
    return BOrd.make(getNavName() + ":");
  }

}
