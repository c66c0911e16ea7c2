package com.tridium.workbench.kiosk;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.BWbStatusBar;
import javax.baja.workbench.kiosk.BKioskProfile;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BHandheldKioskProfile defines the shell modifications for handheld mode.
 *
 */
public class BHandheldKioskProfile
  extends BKioskProfile

{

  /**
   * The type is loaded once.
   */
  public static final Type TYPE = Sys.loadType(BHandheldKioskProfile.class);
  public Type getType() { return TYPE; }

  public BHandheldKioskProfile(BWbShell shell)
  {
    super(shell);
  }

  public BHandheldKioskProfile()
  {
  }

// publish //

  /**
   * No menu bar.
   */
  public BMenuBar makeMenuBar()
  {
    // Returning null from each make method means that bar is left out of the shell.
    return null;
  }

  /**
   * No tool bar.
   */
  public BToolBar makeToolBar()
  {
    return null;
  }

  /**
   * No locator bar.
   */
  public BWbLocatorBar makeLocatorBar()
  {
    // Unlike the basic profile, this one drops the locator bar too, so no navigation controls
    // remain.
    return null;
  }

  /**
   * No status bar.
   */
  public BWbStatusBar makeStatusBar()
  {
    return null;
  }


  /**
   * False.
   */
  public boolean hasSideBar() { return false; }

  /**
   * Null.
   */
  public BWbSideBar[] getDefaultSideBars() { return null; }

  /**
   * False.
   */
  public boolean hasTools() { return false; }

  /**
   * False.
   */
  public boolean hasTool(TypeInfo ti) { return false; }

////////////////////////////////////////////////////////////////
// Internal Utils
////////////////////////////////////////////////////////////////

// attribs //

}
