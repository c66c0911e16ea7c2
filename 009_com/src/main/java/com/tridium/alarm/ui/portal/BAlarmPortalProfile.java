package com.tridium.alarm.ui.portal;

import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * A limited profile for the alarm portal.
 */
public class BAlarmPortalProfile
  extends BWbProfile
{
  /**
   * Constructor; switches the shell to kiosk mode when configured.
   */
  public BAlarmPortalProfile(BWbShell shell)
  {
    super(shell);
    
    // Kiosk mode is read once, when the profile is built; changing it later needs a new shell.
    BAlarmPortalOptions options = BAlarmPortalOptions.getDefault();
    if (options.getKioskMode())
    {
      UiEnv.get().setKiosk(shell);
    }
  }

  /**
   * The start and home page are the alarm portal tool.
   */
  public BOrd getStartOrd()
  {
    // Start and home both open the alarm portal tool, so there is nowhere else to navigate.
    return BOrd.make("tool:alarm:AlarmPortalTool|slot:/");
  }


  
  public BOrd getHomeOrd()
  {
    return getStartOrd();
  }

  /**
   * Construct the menu bar stripped down for a bare bones alarm portal.
   */
  public BMenuBar makeMenuBar()
  {
    // Entries are removed by name from the inherited bars; a name that is absent in the base bar
    // is not checked here.
    BMenuBar bar = super.makeMenuBar();

    BMenu file = (BMenu)bar.get("file");
    file.remove("open");
    file.remove("save");
    file.remove("saveBog");
    file.remove("saveAll");
    file.remove("export");

    bar.remove("search");
    bar.remove("edit");
    bar.remove("window");
    bar.remove("bookmarks");

    BMenu tools = (BMenu)bar.get("tools");
    // The options dialog is hidden, so portal options are changed through the portal's own
    // commands.
    tools.remove("options");

    return bar;
  }

  /**
   * Construct the tool bar stripped down for a bare bones alarm portal.
   */
  public BToolBar makeToolBar()
  {
    BToolBar bar = super.makeToolBar();
    bar.remove("save");
    bar.remove("saveBog");
    bar.remove("cut");
    bar.remove("copy");
    bar.remove("duplicate");
    bar.remove("paste");
    bar.remove("delete");
    bar.remove("undo");
    bar.remove("redo");
    bar.remove("export");
    bar.remove("open");
    return bar;
  }

  /**
   * No locatorbar.
   */
  public BWbLocatorBar makeLocatorBar()
  {
    return null;
  }

  /**
   * No side bar.
   */
  public boolean hasSideBar()
  {
    return false;
  }

  /**
   * Only the credentials, certificate and license tools are available.
   */
  public boolean hasTool(TypeInfo type)
  {
    // Tools are matched by exact type string; any other tool, including one renamed, is hidden.
    return (type.toString().equals("wbutil:ManageCredentialsTool") ||
      type.toString().equals("platCrypto:CertManagerTool")  ||
      type.toString().equals("platform:LicenseDatabaseTool"));
  }

//////////////////////////////////////////////////////////////////
// Type Registration Support
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPortalProfile.class);
}
