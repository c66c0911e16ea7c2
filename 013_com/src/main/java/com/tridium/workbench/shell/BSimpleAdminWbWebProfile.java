/*
 * Supplies a reduced workbench profile: no menu bar, no toolbar, no side bars and no tools. It
 * adds a locator bar built for the Niagara workbench shell. View lookups go to the base profile
 * except for agents whose type spec starts with "pxEditor:", which are always refused. One extra
 * configuration key, showBackAndForwardsButtons, is listed with the inherited keys and always
 * reads as false with no facets; every other key is answered by the base profile.
 */
package com.tridium.workbench.shell;

import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.web.BWbWebProfile;

/**
 * BSimpleAdminWbWebProfile is a specialized implementation
 * of BWbWebProfile which restricts the functionality
 * of the default profile.
 */
public class BSimpleAdminWbWebProfile
  extends BWbWebProfile
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BSimpleAdminWbWebProfile(BWbShell shell)
  {
    super(shell);
  }

  public BSimpleAdminWbWebProfile()
  {
  }

////////////////////////////////////////////////////////////////
// Menu
////////////////////////////////////////////////////////////////

  public BMenuBar makeMenuBar()
  {
    // Returning null gives a shell using this profile no menu bar to show.
    return null;
  }

////////////////////////////////////////////////////////////////
// ToolBar
////////////////////////////////////////////////////////////////

  public BToolBar makeToolBar()
  {
    // Likewise no toolbar is built.
    return null;
  }

////////////////////////////////////////////////////////////////
// LocatorBar
////////////////////////////////////////////////////////////////

  public BWbLocatorBar makeLocatorBar()
  {
    // The cast requires the profile's shell to be a BNiagaraWbShell; any other shell type throws a
    // ClassCastException here.
    return new BNiagaraWbLocatorBar((BNiagaraWbShell)getShell(), false, true);
  }

////////////////////////////////////////////////////////////////
// Views
////////////////////////////////////////////////////////////////

  public boolean hasView(BObject target, AgentInfo info)
  {
    String t = info.getAgentType().toString().toString();
    // A type spec has the form module:Name, so this refuses every agent type from the pxEditor
    // module before the base profile is asked.
    if (t.startsWith("pxEditor:")) return false;
    return super.hasView(target, info);
  }

////////////////////////////////////////////////////////////////
// SideBars
////////////////////////////////////////////////////////////////

  public boolean hasSideBar() { return false; }
  /**
   * No default side bars are supplied, which matches hasSideBar returning false.
   */
  public BWbSideBar[] getDefaultSideBars() { return null; }

////////////////////////////////////////////////////////////////
// Tools
////////////////////////////////////////////////////////////////

  public boolean hasTools() { return false; }
  /**
   * Every tool type is refused, whatever its info.
   */
  public boolean hasTool(TypeInfo info) { return false; }

////////////////////////////////////////////////////////////////
// Configuration
////////////////////////////////////////////////////////////////

  public String[] listConfig()
  {
    String[] b = new String[] { "showBackAndForwardsButtons" };
    // The key is appended to the inherited keys so that it appears with them.
    return append(super.listConfig(), b);
  }

  public BValue getConfig(String name)
  {
    // The value is fixed at false and does not depend on any stored setting.
    if (name.equals("showBackAndForwardsButtons"))
      return BBoolean.FALSE;
    else
      return super.getConfig(name);
  }

  public BFacets getConfigFacets(String name)
  {
    // The key has no facets.
    if (name.equals("showBackAndForwardsButtons"))
      return BFacets.NULL;
    else
      return super.getConfigFacets(name);
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSimpleAdminWbWebProfile.class);

}
