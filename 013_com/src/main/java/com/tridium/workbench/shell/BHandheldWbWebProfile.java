/*
 * A web profile that turns off every piece of shell chrome: it makes no menu bar, tool bar or
 * locator bar, and it reports no side bars and no tools.
 */
package com.tridium.workbench.shell;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.web.BWbWebProfile;

/**
 * BHandheldWbWebProfile is a web profile without menu bar, tool bar,
 * locator bar, side bars or tools.
 *
 */
public class BHandheldWbWebProfile
  extends BWbWebProfile
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHandheldWbWebProfile.class);

  public BHandheldWbWebProfile(BWbShell shell)
  {
    super(shell);
  }
  public BHandheldWbWebProfile() {}

  public BMenuBar    makeMenuBar()     { return null; }
  public BToolBar    makeToolBar()     { return null; }
  /**
   * Unlike the basic profile, no locator bar is made either.
   */
  public BWbLocatorBar makeLocatorBar() { return null; }

  public boolean hasSideBar() { return false; }

  /**
   * Returns null and not an array; this goes together with hasSideBar reporting false.
   */
  public BWbSideBar[] getDefaultSideBars() { return null; }

  public boolean hasTools() { return false; }

  /**
   * Every tool type is refused, whatever typeInfo is passed.
   */
  public boolean hasTool(TypeInfo typeInfo) { return false; }
}
