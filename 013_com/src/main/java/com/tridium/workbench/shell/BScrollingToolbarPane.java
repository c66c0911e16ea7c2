/*
 * Wraps a toolbar in the horizontally scrolling pane and places its buttons from the left edge.
 * Another toolbar can be merged after a vertical separator. The returned property is the handle
 * that removeMergedToolbar uses to take that toolbar out again, together with the separator.
 */
package com.tridium.workbench.shell;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;

/**
 * BScrollingToolbarPane adds support for horizontal
 * scrolling to an existing toolbar.
 */
public class BScrollingToolbarPane
  extends BScrollingWidgetPane
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BScrollingToolbarPane()
  {
    // The superclass is given a null widget only to satisfy the constructor chain; the exception
    // makes this constructor unusable.
    super(null);
    throw new IllegalStateException();
  }

  public BScrollingToolbarPane(int nbColumns, BToolBar toolbar)
  {
    super(nbColumns, toolbar);
    // the base pane centers its content; toolbars align left
    gridPane.setHalign(BHalign.left);
  }

////////////////////////////////////////////////////////////////
// Merged Toolbars
////////////////////////////////////////////////////////////////

  public Property addMergedToolbar(BToolBar toolbar)
  {
    // The separator is stored under the fixed name "sep", which removeMergedToolbar removes by
    // that name.
    gridPane.add("sep", new BSeparator(BOrientation.vertical), null);
    return gridPane.add("merged", toolbar, null);
  }

  public void removeMergedToolbar(Property bookmark)
  {
    // The separator is removed by name, while the toolbar is removed through the property that
    // addMergedToolbar returned.
    gridPane.remove("sep", null);
    gridPane.remove(bookmark, null);
  }


////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BScrollingToolbarPane.class);

}
