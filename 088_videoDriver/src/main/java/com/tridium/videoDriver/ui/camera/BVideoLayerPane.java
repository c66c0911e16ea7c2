/*
 * Layers its children on top of each other, each filling the whole pane, and asks for a fixed
 * preferred size of 640 by 480.
 */
package com.tridium.videoDriver.ui.camera;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Pane that stretches every child over its full bounds.
 */
public class BVideoLayerPane
  extends BPane
{
  /////////////////////////////////////////////////////////////////
  // Public
  /////////////////////////////////////////////////////////////////

  public BVideoLayerPane(){}

  /////////////////////////////////////////////////////////////////
  // Access
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoLayerPane.class);

  /////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////
  public void doLayout(BWidget children[])
  {
    // Children keep no size of their own: each is set to the pane's current width and height at
    // the origin, so an 800 by 600 pane gives every child 0, 0, 800, 600.
    double width = getWidth();
    double height = getHeight();
    if (children != null)
      for(int i=0; i<children.length; i++)
        children[i].setBounds(0, 0, width, height);
  }

  public void computePreferredSize()
  {
    // The size is fixed whatever the children are, so their preferred sizes never affect this
    // pane's.
    setPreferredSize(640, 480);
  }
}
