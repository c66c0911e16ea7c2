/*
 * Builds the nav-tree popup menu for a session and supplies the Connect, Disconnect and Close
 * commands it lists. A connected session first gets a views submenu, and a session exposing a spy
 * nav child gets a trailing link to it. Disconnect and Close keep arrays of sessions so doMerge
 * can combine selections. Both, like the host commands, gate their action on confirmDisconnect,
 * which offers to save open work under the targets' ords and then asks for confirmation.
 */
package com.tridium.workbench.nav;

import com.tridium.util.ArrayUtil;
import com.tridium.workbench.shell.BSaveAllDialog;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.nav.BINavNode;
import javax.baja.spy.BSpySpace;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.HyperlinkCommand;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BSessionMenuAgent is responsible for building up the right-click popup menu
 * in the nav tree that lists all the commands that can be performed 
 * on an active session instance.
 *
 */
public class BSessionMenuAgent
  extends BNavMenuAgent
{  
  //region Constructor

  public BSessionMenuAgent()
  {
  }

  //endregion

  //region Type

  public static final BSessionMenuAgent INSTANCE = new BSessionMenuAgent();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionMenuAgent.class);

  /**
   * Declared after TYPE because static initializers run in order and this reads TYPE;
   * confirmDisconnect formats all of its prompts from lex.
   */
  public static final BModule module = TYPE.getModule();
  public static final UiLexicon lex = new UiLexicon(module);

////////////////////////////////////////////////////////////////
// BNavMenuAgent overrides
////////////////////////////////////////////////////////////////  

  protected BMenu doMakeMenu(BWidget owner, BObject node, Context cx)
  {
    BSession session = (BSession)node;
    // Null when the session has no spy child, which skips the separator and link below; a child of
    // another type would fail the cast.
    BSpySpace spy = (BSpySpace)session.getNavChild("spy");
    BMenu m = new BMenu();
    
    // The views submenu and its separator are added only while connected; the three commands below
    // are always added and set their own enabled state.
    if (session.isConnected()) 
    {
      m.add("views", new BSubMenuItem(NavMenuUtil.makeViewsMenu(owner, session)));
      m.add(null, new BSeparator());
    }

    m.add(null, new Connect(owner, session));
    m.add(null, new Disconnect(owner, session));
    m.add(null, new Close(owner, session));
    
    if (spy != null)
    {
      m.add(null, new BSeparator());
      m.add(null, new HyperlinkCommand(owner, BImage.make(spy.getIcon()),
                                       spy.getNavDisplayName(null), spy.getNavOrd()));
    }
    
    return m;
  }  
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////  

  public static class Connect
    extends Command
  {
    public Connect(BWidget owner, BSession session)
    {
      super(owner, module, "connect");
      this.session = session;
      // Enabled only while the session is disconnected; invoking hyperlinks to the session's ord,
      // which does nothing if the shell is not a BWbShell.
      setEnabled(!session.isConnected());
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BWidgetShell s = (BWidgetShell)getShell();
      if (s instanceof BWbShell)
        ((BWbShell)s).hyperlink(session.getNavOrd());
      return null; 
    }
    
    BSession session;
  }
  
  public static class Disconnect
    extends Command
  {
    public Disconnect(BWidget owner, BSession session)
    {
      this(owner, new BSession[] { session });
    }

    public Disconnect(BWidget owner, BSession[] session)
    {
      super(owner, module, "disconnect");
      this.sessions = session;
      
      // Enabled if any session is connected; an empty or fully disconnected array leaves it
      // disabled.
      boolean enabled = false;
      for(int i=0; i<sessions.length; ++i) 
        enabled |= sessions[i].isConnected();
      setEnabled(enabled);
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      if (confirmDisconnect(getOwner(), 
                            getLabel(),
                            "confirm.session", 
                            "confirm.disconnect",
                            sessions))
      {
        for(int i=0; i<sessions.length; ++i) 
          sessions[i].disconnect();
        getOwner().repaint();
      }    
      return null; 
    }
    
    public Command doMerge(Command peer)
    {
      // Concatenates both arrays; peer must be a session Disconnect or the cast throws.
      return new Disconnect(getOwner(), (BSession[])ArrayUtil.add(sessions, ((Disconnect)peer).sessions));
    }
    
    BSession[] sessions;    
  }    
        
  public static class Close
    extends Command
  {
    public Close(BWidget owner, BSession session)
    {
      this(owner, new BSession[] { session } );
    }

    public Close(BWidget owner, BSession[] session)
    {
      super(owner, module, "close");
      this.sessions = session;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Close never computes an enabled state, and like Disconnect it changes nothing unless
      // confirmDisconnect returns true.
      if (confirmDisconnect(getOwner(), 
                            getLabel(),
                            "confirm.session", 
                            "confirm.close",
                            sessions))
      {
        for(int i=0; i<sessions.length; ++i) 
          sessions[i].close();
        getOwner().repaint();  
      }  
      return null; 
    }
    
    public Command doMerge(Command peer)
    {
      return new Close(getOwner(), (BSession[])ArrayUtil.add(sessions, ((Close)peer).sessions));
    }
    
    BSession[] sessions;
  }  

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////  
  
  public static boolean confirmDisconnect(BWidget owner,
                                          String title,
                                          String target,
                                          String msg,
                                          BINavNode[] t)
  {
    String forWhat;
    // One target uses target + ".one" with its display name; any other count, including zero, uses
    // target + ".batch" with the count as text. Example: target confirm.session with three
    // sessions reads confirm.session.batch with argument 3.
    if (t.length == 1)
    {
      forWhat = lex.getText(target + ".one", new Object[] { t[0].getNavDisplayName(null) });
    }
    else
    {
      forWhat = lex.getText(target + ".batch", new Object[] { t.length + "" });
    }
    // The confirm text and the save prompt embed the same forWhat phrase.
    String str = lex.getText(msg, new Object[] { forWhat } );

    String m2 = lex.getText("saveBeforeDisconnect", new Object[] { forWhat } );    
    // The save-all dialog is limited to the ords of the nodes being disconnected or closed.
    BOrd[] ords = new BOrd[t.length];
    for(int i=0; i<t.length; ++i) ords[i] = t[i].getNavOrd();
    int ans = BSaveAllDialog.saveAll(owner, m2, ords);
    
    // A save-all result of 2 aborts. A result of 0 also requires the confirm dialog to return 4
    // before proceeding. Any other result proceeds without a second prompt.
    if (ans == 2) return false;
    if (ans == 0)
      if (BDialog.confirm(owner, title, str) != 4)
        return false;
    return true;
  }  
}
