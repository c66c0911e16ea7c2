/*
 * Wraps a single workbench tool in a component space whose root is the tool, and mount registers
 * that space as a nav child of the shared tools container. The space's ord is tool: followed by
 * the tool type's string form. That one ord serves as its absolute, in-host and in-session ord,
 * with the local host as both host and session. Display name and icon are read from the tool's
 * type once, at construction, and cached in fields.
 */
package com.tridium.workbench.nav;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BToolSpace is a minimal component space rooted at a workbench tool.
 */
public class BToolSpace
  extends BComponentSpace
{

  private BToolSpace(BOrd ord, BWbNavNodeTool tool)
  {
    super(ord.toString(), null, ord);
    // The tool becomes the root component, so navigating this space starts at the tool itself.
    setRootComponent(tool);

    this.ord         = ord;
    this.displayName = tool.getType().getDisplayName(null);
    this.icon        = tool.getType().getTypeInfo().getIcon(null);
  }

/////////////////////////////////////////////////////////////////
// Mount
/////////////////////////////////////////////////////////////////

  public static void mount(BWbNavNodeTool tool)
  {
    // For a tool type whose string form is T, the space's ord becomes tool:T, which BToolScheme
    // parses with body T.
    String name = tool.getType().toString();
    BOrd localOrd = BOrd.make("tool:" + name);
    BToolSpace space = new BToolSpace(localOrd, tool);
    BToolsContainer tools = BToolsContainer.make();
    tools.addNavChild(space);
  }

/////////////////////////////////////////////////////////////////
// BSpace
/////////////////////////////////////////////////////////////////

  public BHost getHost() { return BLocalHost.INSTANCE; }

  public BISession getSession() { return BLocalHost.INSTANCE; }

  public BOrd getAbsoluteOrd() { return ord; }

  public BOrd getOrdInHost() { return ord; }

  public BOrd getOrdInSession() { return ord; }

/////////////////////////////////////////////////////////////////
// BITreeNode
/////////////////////////////////////////////////////////////////

  public String getNavDisplayName(Context nc)
  {
    return displayName;
  }

  public BIcon getNavIcon()
  {
    return icon;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  BOrd ord;
  String displayName;
  BIcon icon;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolSpace.class);
}
