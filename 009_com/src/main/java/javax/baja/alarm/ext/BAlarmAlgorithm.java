/*
 * Abstract base for alarm algorithms that sit as children of an alarm source extension, which in
 * turn belongs to a control point. Its placement rule accepts only a BAlarmSourceExt as parent and
 * sets no limit on the grandparent. The access helpers walk up from the algorithm to the extension
 * and then to its point, returning null when that chain is broken. executePoint and getPointFacets
 * both build on that chain.
 */
package javax.baja.alarm.ext;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmAlgorithm
  extends BComponent
{

/////////////////////////////////////////////////////////////////////
//  Type
/////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmAlgorithm.class);


////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAlarmSourceExt;
  }

  /**
   * Any grandparent is accepted; only the direct parent is constrained.
   */
  public boolean isGrandparentLegal(BComponent parent)
  {
    return true;
  }


////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final BAlarmSourceExt getParentExt()
  {
    BComplex parent = getParent();
    // Returns null instead of casting when the algorithm has no parent or sits under another
    // component type.
    if (parent instanceof BAlarmSourceExt)
      return (BAlarmSourceExt)parent;
    else
      return null;
  }

  public final BControlPoint getParentPoint()
  {
    BAlarmSourceExt alarmExt = getParentExt();
    if (alarmExt != null)
      return alarmExt.getParentPoint();
    return null;
  }

  public void executePoint()
  {
    // A stopped algorithm never triggers its point.
    if (!isRunning()) return;
    BControlPoint point = getParentPoint();
    if (point != null)
      point.execute();
  }

  public final BFacets getPointFacets()
  {
    try
    {
      // When there is no parent point, the null dereference throws; that exception, or any thrown
      // by getFacets, is caught and gives BFacets.NULL.
      return getParentPoint().getFacets();
    }
    catch (Exception e)
    {
      return BFacets.NULL;
    }
  }

}
