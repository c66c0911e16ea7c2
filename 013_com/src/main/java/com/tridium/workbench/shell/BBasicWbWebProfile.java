/*
 * A Workbench web profile that drops the menu bar, tool bar, side bars and tools but keeps a
 * locator bar. It refuses views whose agent is an admin agent. It adds one config entry,
 * showBackAndForwardsButtons, which always reads as false.
 */
package com.tridium.workbench.shell;

import com.tridium.sys.registry.NAgentInfo;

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
 * BBasicWbWebProfile is a web profile without menu bar, tool bar,
 * side bars or tools, which also hides admin views.
 *
 */
public class BBasicWbWebProfile
  extends BWbWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicWbWebProfile.class);

  public BBasicWbWebProfile(BWbShell shell)
  {
    super(shell);
  }
  public BBasicWbWebProfile() {}

  public BMenuBar    makeMenuBar()     { return null; }
  public BToolBar    makeToolBar()     { return null; }

  public BWbLocatorBar makeLocatorBar()
  {
    // The shell is cast to BNiagaraWbShell, so a shell of any other type makes this throw
    // ClassCastException; the two boolean flags are passed through unchanged.
    return new BNiagaraWbLocatorBar((BNiagaraWbShell)getShell(), true, false);
  }


  /**
   * Hide any BAdminViews.
   */
  public boolean hasView(BObject target, AgentInfo agent)
  {
    // Admin agents are rejected before the superclass is consulted, so no target can get an admin
    // view through this profile.
    if (NAgentInfo.isAdmin(agent)) return false;
    return super.hasView(target, agent);
  }

////////////////////////////////////////////////////////////////
// SideBars
////////////////////////////////////////////////////////////////

  public boolean hasSideBar() { return false; }

  /**
   * Returns null and not an array; this goes together with hasSideBar reporting false.
   */
  public BWbSideBar[] getDefaultSideBars() { return null; }

////////////////////////////////////////////////////////////////
// Tools
////////////////////////////////////////////////////////////////

  public boolean hasTools() { return false; }

  public boolean hasTool(TypeInfo typeInfo) { return false; }

////////////////////////////////////////////////////////////////
// Preferences/Config
////////////////////////////////////////////////////////////////

  /**
   * Return array of config names.
   */
  public String[] listConfig()
  {
    // The extra name is appended to the inherited list, and getConfig and getConfigFacets below
    // match this exact string to answer for it.
    return append(super.listConfig(),
      new String[] {
        "showBackAndForwardsButtons",
      });

  }

  /**
   * Get config value by name
   */
  public BValue getConfig(String name)
  {
    // The entry is fixed at false and never reaches the superclass; a null name throws
    // NullPointerException here.
    if (name.equals("showBackAndForwardsButtons")) return BBoolean.FALSE;
    return super.getConfig(name);
  }

  /**
   * Get config facets.
   */
  public BFacets getConfigFacets(String name)
  {
    // The entry carries no facets; every other name is answered by the superclass.
    if (name.equals("showBackAndForwardsButtons")) return BFacets.NULL;
    return super.getConfigFacets(name);
  }
}
