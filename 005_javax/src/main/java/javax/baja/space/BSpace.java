package javax.baja.space;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSpace is a name space of objects reached through one ord
 * scheme within a session: a component space, a file space,
 * the spy space and so on.  A space is added as a nav child
 * of its session (for the local host, BLocalHost.INSTANCE);
 * its ords are composed from its session's nav ord and its
 * ord in session, which by default is its nav name used as
 * a scheme (for example "station:" or "file:").
 */
public abstract class BSpace
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct with a nav name, display text and the ord of
   * the space within its session.  A null ordInSession
   * defaults to "&lt;name&gt;:".
   */
  public BSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText);
    // A null value is kept as it is; the "<name>:" default is made on the first getOrdInSession
    // call, from the nav name at that time.
    this.ordInSession = ordInSession;
  }

  /**
   * Construct with a nav name and display text.
   */
  public BSpace(String name, LexiconText lexText)
  {
    this(name, lexText, null);
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * Get the session this space is mounted under: the closest
   * nav ancestor which is a BISession, or null.
   */
  public BISession getSession()
  {
    // The nearest session ancestor wins.
    for (BINavNode n = getNavParent(); n != null; n = n.getNavParent())
      if (n instanceof BISession) return (BISession)n;
    return null;
  }

  /**
   * Get the host of this space's session, or the closest
   * nav ancestor which is a BHost, or null.
   */
  public BHost getHost()
  {
    BISession session = getSession();
    // A session's host takes precedence; the walk for a BHost ancestor runs only when there is no
    // session.
    if (session != null) return session.getHost();
    for (BINavNode n = getNavParent(); n != null; n = n.getNavParent())
      if (n instanceof BHost) return (BHost)n;
    return null;
  }

  /**
   * A space is mounted while it is under a session.
   */
  public boolean isMounted()
  {
    return getSession() != null;
  }

  /**
   * Get the ord of this space relative to its session.
   */
  public BOrd getOrdInSession()
  {
    // Made once, on first use: nav name "station" gives "station:".
    if (ordInSession == null) ordInSession = BOrd.make(getNavName() + ":");
    return ordInSession;
  }

  /**
   * Get the ord of this space relative to its host: the
   * session's ord relative to the host, then the ord in session.
   */
  public BOrd getOrdInHost()
  {
    BISession session = getSession();
    if (session == null) return getOrdInSession();
    BOrd sessionOrd = session.getNavOrd();
    // A session with no nav ord gives only the ord in session.
    BOrd inHost = sessionOrd == null ? BOrd.NULL : sessionOrd.relativizeToHost();
    return BOrd.make(inHost, getOrdInSession());
  }

  /**
   * Get the absolute ord of this space: its session's nav
   * ord followed by the ord in session.  Return null if the
   * space is not mounted.
   */
  public BOrd getAbsoluteOrd()
  {
    BISession session = getSession();
    if (session == null) return null;
    // Unlike getOrdInHost, which falls back to the ord in session, this returns null when the
    // space is not mounted.
    return BOrd.make(session.getNavOrd(), getOrdInSession());
  }

  /**
   * The nav ord of a space is its absolute ord, or its ord
   * in session if it is not mounted.
   */
  public BOrd getNavOrd()
  {
    BOrd ord = getAbsoluteOrd();
    // The fallback gives a nav ord even to a space that is not mounted.
    if (ord == null) ord = getOrdInSession();
    return ord;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BOrd ordInSession;
}
