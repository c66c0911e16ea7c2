/*
 * Exposes an included Px document as widget children: the child list holds only the include's root
 * widget, or is empty when the include has no root.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;

public class BHxPxInclude
  extends BHxPxWidget
{
  public Type getType() { return TYPE; }

  public BWidget[] getChildWidgets(HxOp op)
  {
    BWidget root = getRoot(op);
    // A null root yields an empty array of length 0, not null.
    return root == null ? new BWidget[0] : new BWidget[] { root };
  }

  private final BWidget getRoot(HxOp op)
  {
    // op.get() must be a BPxInclude. sync is called before the "root" slot is read, and that slot
    // must hold a BWidget or null.
    BPxInclude include = (BPxInclude)op.get();
    include.sync();
    return (BWidget)include.get("root");
  }

  static Class loadClass(String className, boolean hasDimensions)
  {
    try
    {
      Class clazz = Class.forName(className);
      if (!hasDimensions) return clazz.getComponentType();
      else return clazz;
    }
    catch(ClassNotFoundException err)
    {
      String errClassName = err.getMessage();
      throw new NoClassDefFoundError(errClassName);
    }
  }

  public static final BHxPxInclude INSTANCE = new BHxPxInclude();
  public static final Type TYPE = Sys.loadType(loadClass("[Lcom.tridium.hx.px.BHxPxInclude;", false));

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxPxInclude() { }
}
