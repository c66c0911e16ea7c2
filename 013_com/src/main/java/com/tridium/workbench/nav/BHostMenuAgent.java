/*
 * Builds the nav-tree popup menu for a host: Disconnect and Close commands, a separator, then
 * whatever connection commands BCnxHandler supplies for that host. Disconnect and Close each hold
 * an array of hosts, so doMerge can fold the same command from several selected nodes into one
 * that acts on all of them. Both pass through BSessionMenuAgent.confirmDisconnect before touching
 * any host.
 */
package com.tridium.workbench.nav;

import com.tridium.util.ArrayUtil;
import com.tridium.workbench.auth.BCnxHandler;

import javax.baja.naming.BHost;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * BHostMenuAgent is responsible for building up the right-click popup menu
 * in the nav tree that lists all the commands that can be performed 
 * on a host instance.
 *
 */
public class BHostMenuAgent
  extends BNavMenuAgent
{  
  //region Constructor

  public BHostMenuAgent()
  {
  }

  //endregion

  //region Type

  public static final BHostMenuAgent INSTANCE = new BHostMenuAgent();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostMenuAgent.class);

  /**
   * Must stay below TYPE, because static fields initialize in textual order and TYPE.getModule()
   * would fail while TYPE is still null. The command constructors pass this module so their labels
   * resolve from its lexicon.
   */
  public static final BModule module = TYPE.getModule();
  public static final UiLexicon lex = new UiLexicon(module);

////////////////////////////////////////////////////////////////
// BNavMenuAgent overrides
////////////////////////////////////////////////////////////////  

  protected BMenu doMakeMenu(BWidget owner, BObject node, Context cx)
  {
    BHost host = (BHost)node;
    BMenu m = new BMenu();
    
    m.add(null, new Disconnect(owner, host));
    m.add(null, new Close(owner, host));
    m.add(null, new BSeparator());
    
    // Connection commands follow the separator in the order BCnxHandler returns them; an empty
    // array leaves the separator last in the menu.
    Command[] cx2 = BCnxHandler.getCnxCommands(owner, host);
    for(int i=0; i<cx2.length; ++i) 
      m.add(null, cx2[i]);

    return m;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////  

  public static class Disconnect
    extends Command
  {
    public Disconnect(BWidget owner, BHost host)
    {
      this(owner, new BHost[] { host } );
    }

    public Disconnect(BWidget owner, BHost[] host)
    {
      super(owner, module, "disconnect");
      this.host = host;
      
      // Enabled when at least one host is connected; an empty array or all-disconnected hosts
      // leave it disabled. Example: merging a connected and a disconnected host yields an enabled
      // command.
      boolean enabled = false;
      for(int i=0; i<host.length; ++i) 
        enabled |= host[i].isConnected();
      setEnabled(enabled);
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // No host is disconnected unless the save-all and confirm step returns true; the
      // confirm.host prefix picks host wording for the prompt.
      if (BSessionMenuAgent.confirmDisconnect(getOwner(), 
                                              getLabel(),
                                              "confirm.host", 
                                              "confirm.disconnect",
                                              host))
      {
        for(int i=0; i<host.length; ++i) 
          host[i].disconnect();
        getOwner().repaint();
      }
      return null; 
    }
    
    public Command doMerge(Command peer)
    {
      // Concatenates this command's hosts with the peer's; the cast requires peer to be a host
      // Disconnect. Merging two single-host commands gives one that confirms with the batch
      // message for 2.
      return new Disconnect(getOwner(), (BHost[])ArrayUtil.add(host, ((Disconnect)peer).host));
    }
    
    BHost[] host;
  }
  
  public static class Close
    extends Command
  {
    public Close(BWidget owner, BHost host)
    {
      this(owner, new BHost[] { host }); 
    }

    public Close(BWidget owner, BHost[] host)
    {
      // Unlike Disconnect, no enabled state is computed here, so Close is enabled whatever the
      // hosts' connection state.
      super(owner, module, "close");
      this.host = host;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      if (BSessionMenuAgent.confirmDisconnect(getOwner(), 
                                              getLabel(),
                                              "confirm.host", 
                                              "confirm.close",
                                              host))
      {
        for(int i=0; i<host.length; ++i) 
          host[i].close();
        getOwner().repaint();    
      }  
      return null; 
    }
    
    public Command doMerge(Command peer)
    {
      return new Close(getOwner(), (BHost[])ArrayUtil.add(host, ((Close)peer).host));
    }

    BHost[] host;
  }  
}
