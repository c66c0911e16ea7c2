/*
 * Declares a Px widget type with a singleton instance and no rendering or update code of its own,
 * so everything comes from BHxPxWidget.
 */
package com.tridium.hx.px;

import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxPxEdgePane extends BHxPxWidget
{
  public Type getType() { return TYPE; }
  public static final BHxPxEdgePane INSTANCE = new BHxPxEdgePane();
  public static final Type TYPE = Sys.loadType(BHxPxEdgePane.class);
  protected BHxPxEdgePane() {}
}
