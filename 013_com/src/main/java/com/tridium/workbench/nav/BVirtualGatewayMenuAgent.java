/*
 * Builds the nav tree menu for a virtual gateway from the superclass's component menu, then strips
 * some items and retargets the CategorySheet view. Each removal sits in its own try block that
 * swallows any exception. A missing item or a failed cast therefore does not stop the later edits
 * or the return of the menu.
 */
package com.tridium.workbench.nav;

import javax.baja.agent.AgentInfo;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.commands.HyperlinkCommand;
import javax.baja.virtual.BVirtualGateway;

/**
 * This class provides the menu configuration for a
 * BVirtualGateway in the nav tree.  It modifies BComponentMenuAgent
 * to update references to CategorySheet agents so that they
 * link to the view on the gateway's slot path ord.
 */
public class BVirtualGatewayMenuAgent
  extends BComponentMenuAgent
{

////////////////////////////////////////////////////////////////
// BMenuAgent
////////////////////////////////////////////////////////////////

  protected BMenu doMakeMenu(BWidget widget, BObject target, Context cx)
  {
    BMenu menu = super.doMakeMenu(widget, target, cx);
    try
    {
      menu.removeSubMenu("new");
    }
    catch (Exception e)
    {
    }

    try
    {
      // Paste is removed only when the gateway's virtual space reports itself read-only; a
      // writable space keeps it.
      if (((BVirtualGateway)target).getVirtualSpace().isSpaceReadonly())
        menu.removeMenuItem("paste");
    }
    catch (Exception e)
    {
    }

    try
    {
      if (((BVirtualGateway)target).getVirtualSpace().isSpaceReadonly())
        menu.removeMenuItem("pasteSpecial");
    }
    catch (Exception e)
    {
    }

    try
    {
      menu.removeMenuItem("reorder");
    }
    catch (Exception e)
    {
    }

    try
    {
      menu.removeMenuItem("composite");
    }
    catch (Exception e)
    {
    }


    // The views submenu is scanned only when the target offers the CategorySheet agent.
    AgentInfo csAgentInfo = target.getAgents().get("wbutil:CategorySheet");
    if (csAgentInfo != null)
    {
      String agentName = csAgentInfo.getDisplayName(null);
      BImage agentIcon = BImage.make(csAgentInfo.getIcon(null));

      BMenuItem[] menuItems = menu.getSubMenu("views").getMenuItems();
      for (int i=0; i<menuItems.length; i++)
      {
        // A views entry counts as the CategorySheet item only when both its command label and its
        // icon match the agent's display name and icon.
        if ((agentName.equals(menuItems[i].getCommand().getLabel()) &&
             (agentIcon.equivalent(menuItems[i].getCommand().getIcon()))))
        {
          String id = csAgentInfo.getAgentId();
          // The new hyperlink target joins the gateway's absolute ord, its slot path ord and view:
          // plus the agent id, so the view opens on the gateway's slot path ord.
          BOrd catOrd = BOrd.make(BOrd.make(
            ((BVirtualGateway)target).getAbsoluteOrd(),
            ((BVirtualGateway)target).getSlotPathOrd()),
            "view:" + id);
          HyperlinkCommand command = new HyperlinkCommand(widget, agentIcon, agentName, catOrd);
          ((BMenuItem)(menu.getSubMenu("views").get(menuItems[i].getName()))).setCommand(command);

          // Only the first matching entry is replaced.
          break;
        }
      }
    }

    return menu;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGatewayMenuAgent.class);

  public static final BVirtualGatewayMenuAgent INSTANCE = new BVirtualGatewayMenuAgent();

}
