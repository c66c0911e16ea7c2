package javax.baja.space;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISpaceNode is an object which lives in a BSpace, such as a
 * component in a component space or a file in a file space.
 * Its ords are composed from the ords of its space.
 */
public interface BISpaceNode
  extends BINavNode
{
  /**
   * Registers the interface with Sys so that it can be tested as a Baja type, not only as a Java
   * class.
   */
  public static final Type TYPE = Sys.loadType(BISpaceNode.class);

  /**
   * Return true if the node is in a space which is mounted.
   */
  public boolean isMounted();

  /**
   * Get the host of the node's space, or null.
   */
  public BHost getHost();

  /**
   * Get the session of the node's space, or null.
   */
  public BISession getSession();

  /**
   * Get the space the node is in, or null.
   */
  public BSpace getSpace();

  /**
   * Get the absolute ord of the node, starting with its host.
   */
  public BOrd getAbsoluteOrd();

  /**
   * Get the ord of the node relative to its host.
   */
  public BOrd getOrdInHost();

  /**
   * Get the ord of the node relative to its session.
   */
  public BOrd getOrdInSession();

  /**
   * Get the ord of the node relative to its space.
   */
  public BOrd getOrdInSpace();

  /**
   * Return true if the node is marked as being moved.
   */
  public boolean isPendingMove();

  /**
   * Mark or unmark the node as being moved.
   */
  public void setPendingMove(boolean pendingMove);

  /**
   * Get a string of the node's path for messages.
   */
  public String toPathString();
}
