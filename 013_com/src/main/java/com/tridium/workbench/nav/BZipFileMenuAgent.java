/*
 * Builds the nav tree menu for a zip file: a views submenu, a separator, then the edit commands
 * that BFileMenuAgent adds, in that order. One shared INSTANCE is exposed.
 */
package com.tridium.workbench.nav;

import javax.baja.file.zip.BZipFile;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * This class provides the menu configuration for a
 * BZipFile in the nav tree: a views menu followed by
 * the edit commands of BFileMenuAgent.
 */
public class BZipFileMenuAgent
  extends BNavMenuAgent
{

////////////////////////////////////////////////////////////////
// BMenuAgent
////////////////////////////////////////////////////////////////

  protected BMenu doMakeMenu(BWidget widget, BObject target, Context cx)
  {
    // The cast assumes menus are only requested for BZipFile targets; any other target raises
    // ClassCastException.
    BZipFile file = (BZipFile)target;

    // create menu
    BMenu menu = new BMenu();
    // The views menu is built against the zip file's absolute ord, so a chosen view opens on that
    // file.
    BMenu view = NavMenuUtil.makeViewsMenu(widget, target, file.getAbsoluteOrd());
    menu.add(null, new BSubMenuItem(view));
    menu.add(null, new BSeparator());

    BFileMenuAgent.addEditCommands(menu, widget, file);

    return menu;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileMenuAgent.class);

////////////////////////////////////////////////////////////////
// Instance
////////////////////////////////////////////////////////////////

  public static final BZipFileMenuAgent INSTANCE = new BZipFileMenuAgent();

}
