// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPointExtension is a child of a control point that its point runs on each
 * execute (onExecute with the point's current value).
 */
public abstract class BPointExtension
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointExtension.class);

  /** The point this extension belongs to, or null. */
  public BControlPoint getParentPoint()
  {
    BComplex p = getParent();
    return p instanceof BControlPoint ? (BControlPoint)p : null;
  }

  /** Run the parent point (and so its extensions) again, while running. */
  public void executePoint()
  {
    if (!isRunning()) return;
    BControlPoint p = getParentPoint();
    if (p != null) p.execute();
  }

  /** The facets of the parent point, or none. */
  public BFacets getPointFacets()
  {
    BControlPoint p = getParentPoint();
    return p == null ? BFacets.NULL : p.getFacets();
  }

  /** Called by the parent point on execute. */
  public abstract void onExecute(BStatusValue value, Context cx);

  /** Does this extension need its point subscribed (kept up to date)? */
  public boolean requiresPointSubscription()
  {
    return false;
  }

  /** Tell the parent point to ask its extensions again. */
  public void checkPointSubscription()
  {
    BControlPoint p = getParentPoint();
    if (p != null) p.checkExtensionsRequireSubscription();
  }

  /** Extensions live in control points. */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BControlPoint;
  }

  /** Siblings allowed next to this extension; any by default. */
  protected boolean isSiblingLegal(BComponent sibling)
  {
    return true;
  }
}
