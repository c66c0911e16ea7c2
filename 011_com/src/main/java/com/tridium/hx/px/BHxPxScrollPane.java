/*
 * Renders a scroll pane as a native browser scrolling element. write adds touch scrolling after
 * the base markup. update maps the pane's horizontal and vertical policies onto CSS overflow
 * styles and sets the viewport background. When the content's preferred size fits the available
 * area in both directions, scrolling is turned off in both.
 */
package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BScrollPane;

/**
 * BHxPxScrollPane renders a native browser scroll pane.
 *
 */
public class BHxPxScrollPane
        extends BHxPxWidget
{
  ////////////////////////////////////////////////////////////////
  // IHxRenderer
  ////////////////////////////////////////////////////////////////

  @Override
  public void write(int availW, int availH, HxOp op)
          throws Exception
  {
    super.write(availW, availH, op);
    HxUtil.addTouchScroll(op.getPath(), op);
  }

  /**
   * Update the layout.
   */
  public void update(int availW, int ah, boolean changed, HxOp op)
          throws Exception
  {
    BScrollPane pane = (BScrollPane) op.get();
    int hpol = pane.getHpolicy().getOrdinal();
    int vpol = pane.getVpolicy().getOrdinal();
    int height = (int) pane.getContent().getPreferredHeight();
    int width = (int) pane.getContent().getPreferredWidth();

    // the content fits, so no scrolling in either direction
    if ((ah >= height) && (availW >= width))
    {
      // Both dimensions must fit. With ah 300, height 250, availW 400 and width 350, both become
      // hidden. With width 450, neither is changed, even though the height fits.
      hpol = 2;
      vpol = 2;
    }

    PropertiesCollection set = new PropertiesCollection.Styles();
    // Solid white is passed as the default brush for the viewport background.
    HxUtil.makeBackground(pane.getViewportBackground(),
                          BBrush.makeSolid(BColor.white),
                          set, op);
    // Ordinal 0 maps to auto, 1 to scroll and 2 to hidden; any other ordinal adds no overflowX
    // style.
    switch (hpol)
    {
      case 0:
        set.add("overflowX", "auto");
        break;
      case 1:
        set.add("overflowX", "scroll");
        break;
      case 2:
        set.add("overflowX", "hidden");
        break;
    }
    // Same mapping as overflowX, so an unmatched ordinal leaves overflowY unset.
    switch (vpol)
    {
      case 0:
        set.add("overflowY", "auto");
        break;
      case 1:
        set.add("overflowY", "scroll");
        break;
      case 2:
        set.add("overflowY", "hidden");
        break;
    }
    set.write(op);
  }

  public static final Type TYPE;
  public Type getType() { return TYPE; }
  static Class scrollPaneClass;
  static { Class clazz = scrollPaneClass; if (clazz == null) { scrollPaneClass = clazz = loadClass("[Lcom.tridium.hx.px.BHxPxScrollPane;", false); } TYPE = Sys.loadType(clazz); }
  
  // resolves an array class name, optionally to its component type
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      // The name is an array descriptor like "[Lcom.tridium.hx.px.BHxPxScrollPane;", so the
      // component type gives the element class.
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
  
  public static final BHxPxScrollPane INSTANCE = new BHxPxScrollPane();
  protected BHxPxScrollPane() { }
}
