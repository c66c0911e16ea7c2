/*
 * Renders a toolbar by running the standard widget update and then adding a fixed light grey
 * background style.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxPxToolbar
  extends BHxPxWidget
{

  ///////////////////////////////////////////////////////////////
  // BHxPxToolbar
  ///////////////////////////////////////////////////////////////

  protected BHxPxToolbar() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxToolbar.class);
  public static final BHxPxToolbar INSTANCE = new BHxPxToolbar();

  @Override public void update(int x, int y, boolean descendantMoved, HxOp op) throws Exception
  {
    super.update(x, y, descendantMoved, op);

    PropertiesCollection styleProps = new PropertiesCollection.Styles();
    // The colour is fixed and ignores any background set on the widget. It is written after the
    // parent's update output.
    styleProps.add("backgroundColor", "#D3D3D3");
    styleProps.write(op);
  }
}
