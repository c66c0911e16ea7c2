package com.tridium.hx.px;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BLine;

/**
 * BHxPxLine is hx renderer for BLine.
 * BLine is an extension of BShape, which in-turn is an extension of BWidget,
 * and this px extends BHxPxShape.
 * <p>
 * This renderer expands upon the geometry of the super class to handle the thickness
 * of the rendered line. Otherwise, there's nothing special about the attributes,
 * drawing or the like.
 *
 */
public class BHxPxLine
        extends BHxPxShape
{
  /**
   * Calculate the geometry using the BShape's geometry information
   * and add to this the size of the line width.
   *
   * @param widget     shape to render.
   * @param op         current operation.
   *
   * @return geometry of type IRectGeom (RectGeom).
   */
  public IRectGeom getGeom(BWidget widget, HxOp op)
  {
    IRectGeom g = super.getGeom(widget, op);

    BLine line = (BLine) op.get();
    int lw = (int) line.getPen().getWidth();
    // The line's box is shifted left by half the pen width and grown to at least the pen width, so
    // a vertical line of zero width still shows; e.g. width 0 and pen 4 give x-2 and width 4.
    g = new RectGeom(g.x() -lw/2, g.y(), Math.max(g.width(), lw), Math.max(g.height(), lw));

    return g;
  }

  /**
   * Singleton instance of the HX hxRenderer.
   */
  public static final BHxPxLine INSTANCE = new BHxPxLine();

  /**
   * Construct a hxRenderer for BHxPxLine. The hxRenderer is a singleton.
   */
  protected BHxPxLine() { }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class lineClass;
  static { Class clazz = lineClass; if (clazz == null) { lineClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxLine;", false); } TYPE = Sys.loadType(clazz); }
  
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
}
