package com.tridium.workbench.shell;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.web.BWbWebProfile;

/**
 * BDefaultWbWebProfile is the default web profile, with the back
 * and forward buttons turned off.
 *
 */
public class BDefaultWbWebProfile
  extends BWbWebProfile
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDefaultWbWebProfile.class);

  public BDefaultWbWebProfile(BWbShell shell)
  {
    super(shell);
  }
  public BDefaultWbWebProfile() {}

////////////////////////////////////////////////////////////////
// Preferences/Config
////////////////////////////////////////////////////////////////

  /**
   * Return array of config names.
   */
  public String[] listConfig()
  {
    // Adds the back/forward button option to the base list; the name must match the one tested in
    // getConfig and getConfigFacets.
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
    // Fixed to false, so the buttons stay hidden in the default profile as well.
    if (name.equals("showBackAndForwardsButtons")) return BBoolean.FALSE;
    return super.getConfig(name);
  }

  /**
   * Get config facets.
   */
  public BFacets getConfigFacets(String name)
  {
    // The option has no facets of its own; other names fall through to the base profile.
    if (name.equals("showBackAndForwardsButtons")) return BFacets.NULL;
    return super.getConfigFacets(name);
  }
}
