package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BBox is an empty widget of a fixed size: room between the widgets of a pane.
 */
public class BBox
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBox.class);

  /**
   * With no size given, the width and height are 0, so the box takes no room.
   */
  public BBox() {}

  public BBox(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public void computePreferredSize() { setPreferredSize(width, height); }

  private double width, height;
}
