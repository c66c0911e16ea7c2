package javax.baja.naming;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISession is a connection to a host: the node under which
 * the spaces (station, files, spy, ...) of that connection are
 * reached.  Its nav ord is its absolute ord.
 *
 * @see BSession
 */
public interface BISession
  extends BINavNode
{
  public static final Type TYPE = Sys.loadType(BISession.class);

  /**
   * Get the host this session is connected to.
   */
  public BHost getHost();

  /** The ord of this session relative to its host, e.g. "fox:". */
  public BOrd getOrdInHost();

  /** True while the session is connected to its host. */
  public boolean isConnected();

  /** The context kept for this session (its user, say), or null. */
  public Context getSessionContext();
}
