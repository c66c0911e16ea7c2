package com.tridium.workbench.bookmark;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.event.BMouseEvent;

public class BFolderSubMenuItem extends BSubMenuItem {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * BFolderSubMenuItem type.
   */
  public static final Type TYPE = Sys.loadType(BFolderSubMenuItem.class);

  /**
   * @return Type
   */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BFolderSubMenuItem()
  {
    // The no-argument constructor always throws, so this item must be built with a label and a
    // menu.
    throw new IllegalStateException();
  }

  public BFolderSubMenuItem(String text, BMenu menu)
  {
    super(text, menu);
  }

  @Override
  public void mouseReleased(BMouseEvent event)
  {
    // A right or middle click runs the first menu item's command directly instead of opening the
    // submenu. This fails if the menu is empty.
    if (event.isButton2Down() || event.isButton3Down()) {
      // menu should have a single item we want to invoke on right click
      getMenu().getMenuItems()[0].getCommand().invoke();
    }
  }
}
