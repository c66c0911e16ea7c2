/*
 * Provides the single tools folder under the local host's nav tree: make returns the existing
 * child named tools, or creates and adds one. Tool spaces mounted by BToolSpace therefore collect
 * under one container.
 */
package com.tridium.workbench.nav;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BToolsContainer provides nav view for $tool:/
 *
 */
public class BToolsContainer
  extends BNavContainer
{
  public static BToolsContainer make()
  {
    BToolsContainer tools = (BToolsContainer)BLocalHost.INSTANCE.getNavChild("tools");
    if (tools == null)
    {
      tools = new BToolsContainer();
      BLocalHost.INSTANCE.addNavChild(tools);
    }
    return tools;
  }

  BToolsContainer()
  {
    super("tools", LexiconText.make("baja", "nav.tools"));
  }

  public BIcon getNavIcon()
  {
    return BIcon.std("gears.png");
  }

  /**
   * An ord of tool: with an empty body is resolved by BToolScheme straight back to this container.
   */
  public BOrd getNavOrd()
  {
    return BOrd.make("tool:");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolsContainer.class);

}
