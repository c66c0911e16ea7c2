package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSeparator;
import javax.baja.ui.enums.BOrientation;

/**
 * BHxPxSeparator draws a vertical or horizontal line centered
 * within the available width/height.  The look us cartesian
 * 3D style reverse for horizontal on top with white bottom
 * and vertical with grey left the white right.
 *
 */
public class BHxPxSeparator
  extends BHxPxWidget
{

////////////////////////////////////////////////////////////////
// Write HTML
////////////////////////////////////////////////////////////////

  /**
   * Write necessary HTML tag(s) for this Widget.
   *
   * @param availW available width
   * @param availH available height
   * @param op current hx operation.
   */
  public void write(int availW, int availH, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ").attr("id", op.scope("divider")).w("></div>");
  }

  /**
   * Update the position and border styles of the divider.
   *
   * @param availW available width
   * @param availH available height
   * @param op current hx operation.
   */
  public void update(int availW, int availH, boolean changed, HxOp op)
    throws Exception
  {
    BSeparator div  = (BSeparator)op.get();
    PropertiesCollection set = new PropertiesCollection.Styles();

    int t = 0, l = 0, h = 0, w = 0;
    if (div.getOrientation().equals(BOrientation.horizontal))
    {
      // Centers the 1px line; e.g. an available height of 21 gives a top of 10. Integer division
      // rounds down.
      t = (availH-1) / 2;
      h = 0; w = availW;

      // A dark top edge over a white bottom edge makes the groove look; the vertical case uses
      // left and right the same way.
      set.add("borderTop", "1px solid #666666");
      set.add("borderBottom", "1px solid white");
    }
    else
    {
      l = (availW-1) / 2;
      h = availH; w = 0;

      set.add("borderLeft", "1px solid #666666");
      set.add("borderRight", "1px solid white");
    }

    // Width or height is 0, so only the two 1px borders are visible, and the absolute position
    // places the line inside the widget.
    set.add("position", "absolute");
    set.add("top", t + "px");
    set.add("left", l + "px");
    set.add("height", h + "px");
    set.add("width", w + "px");

    set.write(op.scope("divider"), op);
  }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  public static final BHxPxSeparator INSTANCE = new BHxPxSeparator();

  protected BHxPxSeparator() { }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class separatorClass;
  static { Class clazz = separatorClass; if (clazz == null) { separatorClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxSeparator;", false); } TYPE = Sys.loadType(clazz); }
  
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
