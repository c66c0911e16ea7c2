package com.tridium.workbench.nav;

import com.tridium.workbench.auth.BCnxHandler;

import javax.baja.gx.BImage;
import javax.baja.naming.BLocalHost;
import javax.baja.spy.BSpySpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.commands.HyperlinkCommand;

/**
 * BLocalHostMenuAgent is responsible for building up the right-click popup menu
 * in the nav tree that lists all the commands that can be performed 
 * on a local host instance.
 *
 */
public class BLocalHostMenuAgent
  extends BHostMenuAgent
{  
  //region Constructor

  public BLocalHostMenuAgent()
  {
  }

  //endregion

  //region Type

  public static final BLocalHostMenuAgent INSTANCE = new BLocalHostMenuAgent();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHostMenuAgent.class);

////////////////////////////////////////////////////////////////
// BHostMenuAgent overrides
////////////////////////////////////////////////////////////////  

  protected BMenu doMakeMenu(BWidget owner, BObject node, Context cx)
  {
    // Unlike the plain host menu, this menu offers no Close command and adds a link to the spy
    // space.
    BLocalHost host = (BLocalHost)node;
    BSpySpace spy = BSpySpace.INSTANCE;

    BMenu m = new BMenu();

    m.add(null, new Disconnect(owner, host));
    m.add(null, new BSeparator());
    
    Command[] cx2 = BCnxHandler.getCnxCommands(owner, host);
    for(int i=0; i<cx2.length; ++i) 
      m.add(null, cx2[i]);

    // The spy link always targets the shared BSpySpace.INSTANCE, not a space looked up under this
    // host.
    m.add(null, new BSeparator());
    m.add(null, new HyperlinkCommand(owner, BImage.make(spy.getIcon()),
                                     spy.getNavDisplayName(null), spy.getNavOrd()));

    return m;
  }
  
}
