/*
 * Wraps an ORD, split into a base and a query, for display in a path bar, and resolves it to an
 * object from which an icon and a text label are derived. setAgentOrd stores the base and query,
 * resolves the ORD when no object is passed in, then takes the icon and text from the nav node
 * interface if the resolved object implements it, or else from the object's own icon and the query
 * string. getAgentOrd and getChildren branch on the resolved object in the same way. Subclasses
 * override explode and getCommands to split a path into per-segment agents or to add commands, and
 * use make to build each segment.
 */
package com.tridium.workbench.pathbar;

import javax.baja.agent.BIAgent;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.workbench.BWbShell;

/**
 * BPathBarAgent is used to decorate a Java or ORD Object.
 * It is used to find the object in the structure of another
 * Object (folder, slot).  Can be overridden to provide specialized
 * actions such as explode, getCommands and getChildren.
 *
 */
public class BPathBarAgent
  extends BObject
  implements BIAgent
{

  public Type getType() { return TYPE; }

  /**
   * Calls setAgentOrd on the given agent, so the ORD is resolved right away, and returns that same
   * instance so subclasses can write make(new X(), base, query).
   */
  public static BPathBarAgent make(BPathBarAgent agent, BOrd base, OrdQuery query) {
    agent.setAgentOrd(base, query);
    return agent;
  }

////////////////////////////////////////////////////////////////
// BIAgent interface
////////////////////////////////////////////////////////////////

  public BImage getAgentIcon() { return icon; }
  public void setAgentIcon(BImage icon) { this.icon = icon; }

  public String getAgentText() { return text; }
  public void setAgentText(String text) { this.text = text; }

  /**
   * A resolved nav node's own ORD takes priority over base plus query; otherwise a null base means
   * the query alone forms the ORD.
   */
  public BOrd getAgentOrd() {
    if (resolved instanceof BINavNode)
      return nav().getNavOrd();
    return base.isNull() ? BOrd.make(query) : BOrd.make(base, query);
  }

  public void setAgentOrd(BOrd base, OrdQuery query) { setAgentOrd(base, query, null); }

  public void setAgentOrd(BOrd base, OrdQuery query, BObject resolved) {
    this.base = base;
    this.query = query;

    // With no object supplied, the ORD is resolved synchronously here, and any failure from
    // resolve().get() propagates to the caller.
    if (resolved == null)
    {
      resolved = base.isNull() ?
            BOrd.make(query).resolve().get() :
            BOrd.make(base, query).resolve().get();
    }
    this.resolved = resolved;

    // The label is the node's display name (null context) for nav nodes, and otherwise the query's
    // string form.
    if (this.resolved instanceof BINavNode)
    {
      icon = BImage.make(nav().getNavIcon());
      text = nav().getNavDisplayName(null);
    }
    else
    {
      icon = BImage.make(this.resolved.getIcon());
      text = query.toString();
    }
  }

  /**
   * Replaces the resolved object only; icon and text keep the values set earlier.
   */
  public void setResolved(BObject ob) { this.resolved = ob; }

  /**
   * @return this by default
   */
  public BPathBarAgent[] explode() { return new BPathBarAgent[] { this }; }

  /**
   * @return null by default
   */
  public Command[] getCommands(BWbShell shell) { return null; }

  /**
   * Returns null rather than an empty array, both for a nav node with no children and for a
   * non-nav object, so callers must check for null.
   */
  public BINavNode[] getChildren()
  {
    if (resolved instanceof BINavNode)
    {
      BINavNode[] children = nav().getNavChildren();
      return children.length == 0 ? null : children;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// BPathBarAgent utils
////////////////////////////////////////////////////////////////

  public BOrd base() { return base; }
  /**
   * Changes the base without re-resolving, unlike setAgentOrd; BSpyPA relies on this to skip
   * resolution.
   */
  protected void setBase(BOrd base) { this.base = base; }

  public OrdQuery query() { return query; }
  protected void setQuery(OrdQuery query) { this.query = query; }

  public BObject resolved() { return resolved; }
  /**
   * Unchecked cast that throws ClassCastException if resolved is not a nav node, so the callers
   * here guard it with instanceof first.
   */
  public BINavNode nav() { return (BINavNode)resolved; }

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPathBarAgent.class);

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BOrd base;
  private OrdQuery query;
  private BObject resolved;

  private BImage icon;
  private String text;

}
