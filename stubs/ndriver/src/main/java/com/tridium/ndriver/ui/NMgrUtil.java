// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui;

import java.util.ArrayList;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Helpers of the network driver managers.
 */
public class NMgrUtil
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
   * The columns of the properties of the prototype that its slot facets include in the managers
   * (SfUtil), and of the properties of their structs that are included: "ed" columns are
   * edited, "un" ones unseen until shown.
   */
  public static MgrColumn[] makeColumns(BComplex prototype)
  {
    ArrayList<MgrColumn> cols = new ArrayList<>();
    if (prototype != null) addColumns(cols, prototype, new Property[0]);
    return cols.toArray(new MgrColumn[cols.size()]);
  }

  private static void addColumns(ArrayList<MgrColumn> cols, BComplex c, Property[] path)
  {
    SlotCursor sc = c.getProperties();
    while (sc.next())
    {
      Property p = sc.property();
      Property[] pp = new Property[path.length + 1];
      System.arraycopy(path, 0, pp, 0, path.length);
      pp[path.length] = p;
      BValue v = c.get(p);
      if (SfUtil.isIncluded(c.getSlotFacets(p)))
      {
        int flags = (SfUtil.has(c.getSlotFacets(p), "ed") && !SfUtil.has(c.getSlotFacets(p), "ro") ? MgrColumn.EDITABLE : 0)
          | (SfUtil.has(c.getSlotFacets(p), "un") ? MgrColumn.UNSEEN : 0);
        if (v instanceof BComplex && !(v instanceof BComponent) && hasIncluded((BComplex)v))
          addColumns(cols, (BComplex)v, pp);
        else
          cols.add(new MgrColumn.PropPath(pp, flags));
      }
    }
  }

  private static boolean hasIncluded(BComplex c)
  {
    SlotCursor sc = c.getProperties();
    while (sc.next()) if (SfUtil.isIncluded(c.getSlotFacets(sc.property()))) return true;
    return false;
  }
}
