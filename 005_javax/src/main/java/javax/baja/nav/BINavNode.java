/*
 * Declares the contract for a node in the navigation tree: a name, an optional parent, named
 * children, an ord and an icon, with display text and a description that can depend on the
 * context.
 */
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Baja implementation of a NavNode.
 */
public interface BINavNode extends BInterface
{
////////////////////////////////////////////////////////////////
// BInterface
////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BINavNode.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public String getNavName();

  public String getNavDisplayName(Context c);

  public String getNavDescription(Context c);

  public BINavNode getNavParent();

  public boolean hasNavChildren();

  public BINavNode getNavChild(String name);

  /**
   * BNavContainer implements this by throwing UnresolvedException in the cases where getNavChild
   * returns null.
   */
  public BINavNode resolveNavChild(String name);

  /**
   * BNavContainer returns a new array in insertion order, or in the order last set by
   * reorderNavChildren.
   */
  public BINavNode[] getNavChildren();

  public BOrd getNavOrd();

  public BIcon getNavIcon();

}
