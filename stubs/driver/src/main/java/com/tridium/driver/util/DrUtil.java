// Stands in for a part this project does not ship (com.tridium.driver.util).
package com.tridium.driver.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * DrUtil finds the components around a driver component: the nearest
 * ancestor of a type, the descendants of a class.
 */
public class DrUtil
{
  /** The nearest ancestor of c of the type, or null. */
  public static BComplex getParent(BComplex c, Type type)
  {
    for (BComplex p = c.getParent(); p != null; p = p.getParent())
      if (p.getType().is(type)) return p;
    return null;
  }

  /** The descendants of root that are instances of cls, in an array of cls. */
  public static Object[] getDecendantsByClass(BComponent root, Class cls)
  {
    ArrayList<Object> list = new ArrayList<>();
    collect(root, cls, list);
    return list.toArray((Object[])Array.newInstance(cls, list.size()));
  }

  private static void collect(BComponent c, Class cls, ArrayList<Object> list)
  {
    BComponent[] kids = c.getChildComponents();
    for (int i = 0; i < kids.length; ++i)
    {
      if (cls.isInstance(kids[i])) list.add(kids[i]);
      collect(kids[i], cls, list);
    }
  }
}
