package javax.baja.workbench;

import com.tridium.workbench.shell.BErrorPanel;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.BNiagaraWbLocatorBar;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.WbCommands;
import com.tridium.workbench.shell.WbMain;
import com.tridium.workbench.sidebars.BNavSideBar;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BRootScheme;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.options.BUserOptions;
import javax.baja.workbench.sidebar.BWbSideBar;
import javax.baja.workbench.tool.BWbTool;
import javax.baja.workbench.view.BWbView;

/**
 * A workbench profile defines how the workbench
 * is to be configured.
 *
 */
public class BWbProfile
  extends BObject
{  

////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbProfile.class);

////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////// 

  public static BWbProfile make(BWbShell shell, Type profileType)
  {
    try
    {
      // Only a public constructor taking exactly one BWbShell is found; a profile type without one
      // fails here and is reported as a BajaRuntimeException naming the type.
      return (BWbProfile)profileType.getTypeClass().getConstructor(BWbProfile.shellClass == null ? (BWbProfile.shellClass = BWbProfile.loadClass("javax.baja.workbench.BWbShell")) : BWbProfile.shellClass).newInstance(shell);
    }
    catch(Exception e)             
      { throw new BajaRuntimeException("Cannot call B" + profileType.getTypeName() + "(WbShell)", e); }
  }  

  /**
   * Constructor.
   */
  public BWbProfile(BWbShell shell)
  {
    // The cast requires a BNiagaraWbShell; any other BWbShell throws ClassCastException, and make
    // wraps that failure too.
    this.shell = (BNiagaraWbShell)shell;
  } 

  /**
   * No-arg constructor.
   */
  public BWbProfile() {}

////////////////////////////////////////////////////////////////
// Shell
//////////////////////////////////////////////////////////////// 

  /**
   * Get the workbench shell used to construct the profile.
   */
  public final BWbShell getShell() { return shell; }

////////////////////////////////////////////////////////////////
// Components
//////////////////////////////////////////////////////////////// 

  /**
   * Make a new menu bar for the shell to use.
   */
  public BMenuBar makeMenuBar() 
  { 
    // Menu bar, tool bar and home ord all come from the shell's commands, so they fail on a
    // profile built with the no-arg constructor, whose shell stays null.
    return shell.commands.makeMenuBar(); 
  }

  /**
   * Make a new tool bar for the shell to use.
   */
  public BToolBar makeToolBar() 
  { 
    return shell.commands.makeToolBar(); 
  }

  /**
   * Make a new WbLocatorBar
   */
  public BWbLocatorBar makeLocatorBar()
  {
    // Locator and status bars are built new on each call and bound to this profile's shell.
    return new BNiagaraWbLocatorBar(shell); 
  }

  /**
   * Make a new status bar for the shell to use.
   */
  public BWbStatusBar makeStatusBar() 
  { 
    return new BWbStatusBar(shell); 
  }

////////////////////////////////////////////////////////////////
// Ords
//////////////////////////////////////////////////////////////// 
 
  /**
   * Make a new error display widget.
   */
  public BWidget makeErrorDisplay(BWbShell shell, String title, BOrd baseOrd, Throwable err)
  {
    return new BErrorPanel(shell, title, baseOrd, err);
  }

  /**
   * Get the name of the workbench app to use for sidebars
   * and view layout.
   */
  public String getAppName()
  {
    // by default work with no app
    return null;
  }

  /**
   * Get the set of app names which are available
   * when configuring the profile.
   */
  public String[] getAppNames()
  {
    // The default gives an empty array when there is no app name, or a single entry otherwise;
    // subclasses that override only getAppName get a matching list.
    if (getAppName() != null) 
      return new String[] { getAppName() };
    else
      return new String[0];
  }

////////////////////////////////////////////////////////////////
// Views
//////////////////////////////////////////////////////////////// 

  /**
   * Does the specified object have the specified view.
   */
  public boolean hasView(BObject object, AgentInfo agent)
  {
    return true;
  }

  /**
   * Get the agents for the specified object.
   */
  public AgentList getAgents(BObject obj) 
  { 
    return obj.getAgents();
  }

  /**
   * Called on each regular view to allow customization.
   */
  public BWbView customizeView(BWbView view) 
  {
    return view;
  }

////////////////////////////////////////////////////////////////
// Side bars
//////////////////////////////////////////////////////////////// 

  /**
   * Does this profile bother for the side bar
   * area or do we dynamically collapse it?
   */
  public boolean hasSideBar()
  {
    return true;
  }

  /**
   * Return true if the side bar's agent has no app name
   * or an app name which is one of this profile's
   * app names.
   */
  public boolean hasSideBar(TypeInfo sideBar)
  {
    try
    {
      String[] apps = getAppNames();

      // A side bar whose agent has no app name is allowed under any profile, even one with no app
      // names.
      if (sideBar.getAgentInfo().getAppName() == null)   
        return true;

      // Matching is exact and case sensitive against every configured app name.
      for (int i = 0; i < apps.length; i++) 
        if (apps[i].equals(sideBar.getAgentInfo().getAppName()))
          return true;
    
      // An app name that is set but matches none of this profile's apps hides the side bar.
      return false;
    }
    catch(RegistryException e)
    {
      // agent info unavailable, only allow it without an app
      return getAppName() == null;
    }        
  }   

  /**
   * Get the default set of sidebars to install when
   * beginning with a new default workspace.
   */
  public BWbSideBar[] getDefaultSideBars()
  {
    // A new array and side bar instance are returned on each call, so callers can install them
    // without sharing.
    return new BWbSideBar[] { new BNavSideBar() };
  }

////////////////////////////////////////////////////////////////
// Tools
//////////////////////////////////////////////////////////////// 

  /**
   * Does this profile support tools.
   */
  public boolean hasTools()
  {
    return true;
  }

  /**
   * Can the specified tool be used with this profile.
   */
  public boolean hasTool(TypeInfo tool)
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Misc.
//////////////////////////////////////////////////////////////// 

  public BImage getFrameIcon()
  {
    return BImage.make(WbMain.brandIcon);
  }

  public String getFrameTitle()
  {
    return WbMain.brandTitle;
  }

  public boolean hasUserOptions(TypeInfo option)
  {
    return true;
  }

  /**
   * Get orientable ord to select on startup.
   */
  public BOrd getStartOrd()
  {
    // On startup the about ord is opened unless a subclass overrides this.
    return WbCommands.getAboutOrd(); 
  }

  /**
   * Return the target ord to open instead of the
   * specified one.  If no change, just return
   * the same ord.
   */
  public BOrd getOpenOrd(BISession session, BOrd startOrd)
  {
    // Returning startOrd unchanged means no redirection; the session is ignored here.
    return startOrd;
  }

  /**
   * Get the ord to use when home is invoked.  The
   * default implementation asks the shell's commands.
   */
  public BOrd getHomeOrd()
  {
    return shell.commands.getHomeOrd();
  }

  /**
   * Get the ord for the navigation root.
   */
  public BOrd getNavRootOrd()
  {
    return BRootScheme.ORD;
  }

  /**
   * Return true if the specified ord can be added to 
   * the home hyperlinks and history mechanisms.
   */
  public boolean canHyperlink(BOrd ord)
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Testing
//////////////////////////////////////////////////////////////// 

  /**
   * Used to dump profile information to the console.
   */
  public static void main(String[] args)
  {
    // construct default profile (and frame/shell)
    BWbProfile p = new BNiagaraWbFrame(WbMain.defaultProfileType).getProfile();

    System.out.println("MenuBar");
    // Each top-level menu is printed by name and then recursively expanded with a two-space
    // indent.
    BMenu[] ms = p.makeMenuBar().getMenus();
    for(int i=0; i<ms.length; ++i)
    {
      System.out.println("  " + ms[i].getName());
      dumpMenu(ms[i], "  ");
    }

    System.out.println("ToolBar");
    BComponent[] x = p.makeToolBar().getChildComponents();
    for(int i=0; i<x.length; ++i)
    {
      // Separators carry no useful name, so they print as a dashed line.
      if (x[i] instanceof BSeparator)
        System.out.println("  ---");
      else
        System.out.println("  " + x[i].getName());
    }

    System.out.println("SideBars");
    TypeInfo[] sidebars = BWbSideBar.getInstalled();
    for(int i=0; i<sidebars.length; ++i)                          
      System.out.println("  " + sidebars[i]);

    System.out.println("Tools");
    TypeInfo[] tools = BWbTool.getInstalled();
    for(int i=0; i<tools.length; ++i)                          
      System.out.println("  " + tools[i]);

    System.out.println("UserOptions");
    TypeInfo[] userOptions = Sys.getRegistry().getConcreteTypes(BUserOptions.TYPE.getTypeInfo());
    for(int i=0; i<userOptions.length; ++i)                          
      System.out.println("  " + userOptions[i]);
  }

  /**
   * Prints a menu's children between braces, indenting each level two more spaces than its parent.
   */
  static void dumpMenu(BMenu menu, String indent)
  {
    String indent2 = indent + "  ";
    System.out.println(indent + "{"); 
    BComponent[] kids = menu.getChildComponents();
    for(int i=0; i<kids.length; ++i)
    {
      BComponent kid = kids[i];

      // separator
      if (kid instanceof BSeparator)
        System.out.println(indent2 + "---"); 

      // sub menu
      else if (kids[i] instanceof BSubMenuItem)
      {
        System.out.println(indent2 + kid.getName());
        BSubMenuItem item = (BSubMenuItem)kids[i];
        // Recursing on the submenu nests its block under the item name at the deeper indent.
        dumpMenu(item.getMenu(), indent2);
      }

      // menu item, but don't bother with tools & sidebars
      else if (kids[i] instanceof BMenuItem)
      {
        BMenuItem item = (BMenuItem)kids[i];
        // Tool and side bar commands are left out because their entries depend on what is
        // installed, not on the profile.
        if (!(item.getCommand() instanceof WbCommands.ToolCommand) &&
            !(item.getCommand() instanceof WbCommands.SideBarCommand))
          System.out.println(indent2 + kid.getName());
      }

      // unknown
      else
        System.out.println(indent2 + kid.getName() + " [" + kid.getType() + "]");
    }
    // Closing brace at the same indent as the opening one so nested blocks line up.
    System.out.println(indent + "}"); 
  }

////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////// 

  BNiagaraWbShell shell;

////////////////////////////////////////////////////////////////
// Class loading utils
////////////////////////////////////////////////////////////////

          static Class loadClass(final String className)
          {
            try{return Class.forName(className);}
            catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}
          }static Class shellClass;
}
