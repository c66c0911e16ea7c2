// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui).
package com.tridium.ddf.ui;

import java.util.ArrayList;

import com.tridium.ddf.DdfFacets;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Helpers of the developer driver managers.
 */
public final class DdfMgrUtil
{
  /** A new component of the first kind the manager adds, or null. */
  public static BComponent getDatabaseInstanceDefault(BAbstractManager mgr)
  {
    try
    {
      MgrTypeInfo[] types = mgr.getModel().getNewTypes();
      return types.length == 0 ? null : types[0].newInstance();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * The editable columns of what the prototype's slot facets include in the managers
   * (IDdfFacetConst.MGR_INCLUDE), reached from the rows through the path given: a struct with
   * included properties gives their columns instead of its own; components give none.
   */
  public static MgrColumn[] makeColumns(BComplex prototype, Property[] path)
  {
    ArrayList<MgrColumn> cols = new ArrayList<>();
    if (prototype != null) addColumns(cols, prototype, path);
    return cols.toArray(new MgrColumn[cols.size()]);
  }

  private static boolean addColumns(ArrayList<MgrColumn> cols, BComplex c, Property[] path)
  {
    int before = cols.size();
    SlotCursor sc = c.getProperties();
    while (sc.next())
    {
      Property p = sc.property();
      BValue v = c.get(p);
      if (!DdfFacets.isIncluded(c.getSlotFacets(p)) || v instanceof BComponent) continue;
      Property[] pp = new Property[path.length + 1];
      System.arraycopy(path, 0, pp, 0, path.length);
      pp[path.length] = p;
      if (v instanceof BComplex && addColumns(cols, (BComplex)v, pp)) continue;
      int flags = MgrColumn.EDITABLE | (DdfFacets.isOptional(c.getSlotFacets(p)) ? MgrColumn.UNSEEN : 0);
      cols.add(new MgrColumn.PropPath(pp, flags));
    }
    return cols.size() > before;
  }

  /** The columns a then b. */
  public static MgrColumn[] append(MgrColumn[] a, MgrColumn[] b)
  {
    MgrColumn[] r = new MgrColumn[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private DdfMgrUtil() {}
}
