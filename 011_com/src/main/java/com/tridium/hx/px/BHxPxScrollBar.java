package com.tridium.hx.px;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BHxPxScrollBar does not render anything.
 *
 */
public class BHxPxScrollBar
        extends BHxPxWidget
{
  ////////////////////////////////////////////////////////////////
  // IHxRenderer
  ////////////////////////////////////////////////////////////////

  /**
   * No child widgets are rendered.
   */
  public BWidget[] getChildWidgets(HxOp op)
  {
    // With an empty array, no children of a scroll bar are rendered.
    return new BWidget[0];
  }

  /**
   * Return an empty geometry with 0 width and height.
   */
  public IRectGeom getGeom(BWidget w, HxOp op)
  {
    // A zero-size box keeps the scroll bar from taking space; the browser draws its own scroll
    // bars.
    return new RectGeom(0, 0, 0, 0);
  }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class scrollBarClass;
  static { Class clazz = scrollBarClass; if (clazz == null) { scrollBarClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxScrollBar;", false); } TYPE = Sys.loadType(clazz); }
  
  // resolves an array class name, optionally to its component type
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class clazz = Class.forName(name);
      if (!keepArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  public static final BHxPxScrollBar INSTANCE = new BHxPxScrollBar();
  protected BHxPxScrollBar() { }
}
