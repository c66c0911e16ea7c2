package com.tridium.workbench.shell;

import com.tridium.fox.session.Fox;
import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;
import com.tridium.sys.registry.NAgentInfo;
import com.tridium.ui.UiEnv;
import com.tridium.ui.awt.AwtShellManager;
import com.tridium.ui.awt.AwtUiEnv;
import com.tridium.ui.theme.custom.CustomThemeModuleManager;
import com.tridium.util.CommandLineArguments;
import com.tridium.workbench.job.JobMonitor;
import com.tridium.workbench.nav.BSessionAgent;
import com.tridium.workbench.nav.NavMonitor;
import com.tridium.workbench.service.BWbServiceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.file.BFileSystem;
import javax.baja.gx.BImage;
import javax.baja.gx.BPoint;
import javax.baja.gx.BSize;
import javax.baja.gx.IRectGeom;
import javax.baja.license.Feature;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.license.LicenseException;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nav.NavEvent;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BICredentials;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BModule;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Entry point and frame management for the Niagara Workbench.
 * It can be used as a standalone application or hosted
 * within a station process (kiosk mode).
 */
public class WbMain
{
  public static BICredentials kioskCredentials;

  public static final AgentFilter licenseFilter =
    new AgentFilter()
    {
      public boolean include(AgentInfo ai)
      {
        // Admin agents are visible only when the license grants the workbench admin feature;
        // otherwise they are filtered out.
        if (licenseAdmin) return true;
        return !NAgentInfo.isAdmin(ai);
      }
    };

////////////////////////////////////////////////////////////////
// Brand
////////////////////////////////////////////////////////////////

  private static String defaultBrandTitle  = "Niagara Workbench";
  private static String defaultBrandSplash = "module://workbench/com/tridium/workbench/media/splash_generic.png";

  private static String defaultBrandIcon   = "module://icons/x16/workbench.png";

  public static String brandTitle;
  public static String brandSplash;
  public static String brandIcon;

////////////////////////////////////////////////////////////////
// Main state
////////////////////////////////////////////////////////////////

  public static Type defaultProfileType = BWbProfile.TYPE;
  static boolean licenseAdmin;
  static String licenseName;
  static String licenseCompany;
  static String licenseEmail;
  static String licenseInfo;
  private static int frameCount = 0;
  private static Log logger = Log.getLog("com.tridium.workbench.shell");

////////////////////////////////////////////////////////////////
// Kiosk Mode
////////////////////////////////////////////////////////////////

  /**
   * Return true if hosted within a station process
   */
  public static boolean isKiosk()
  {
    return Sys.getStation() != null;
  }

  /**
   * Return true if the specified ord is accessible in kiosk mode.
   */
  public static boolean isKioskAccessible(BOrd ord)
  {
    // Outside a station everything is reachable. Inside one, local ords are limited to the fox,
    // foxs, platform, platformssl and sox session schemes.
    if (!isKiosk()) return true;
    String s = ord.toString();
    if (!s.startsWith("local:")) return true;

    return s.startsWith("local:|fox:") ||
           s.startsWith("local:|foxs:") ||
           s.startsWith("local:|platform:") ||
           s.startsWith("local:|platformssl:") ||
           s.startsWith("local:|sox:");
  }

////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  /**
   * Open the specified hyperlink in a workbench shell.
   */
  public static void open(BWbShell current, BOrd ord, String frame)
  {
    if (frame.equals("_help"))
      openHelp(current, ord);
    else if (frame.equals("_main"))
      openReuse(current, ord, defaultProfileType);
    else
      current.hyperlink(ord);
  }

  /**
   * Open help in a HelpProfile frame.
   */
  public static void openHelp(BWbShell current, BOrd ord)
  {
    if (isKiosk())
    {
      current.hyperlink(ord);
      return;
    }

    // Falls back to the current profile when the help module is missing, so help opens as a normal
    // reuse.
    Type profileType = current.getProfile().getType();
    try
    {
      profileType = Sys.getType("help:HelpProfile");
    }
    catch(Exception e)
    {
      System.out.println("WARNING:  Missing help:HelpProfile");
    }
    openReuse(current, ord, profileType);
  }

  /**
   * Open the specified ord.  If a frame of the specified profile
   * type is already open, then load the ord within that frame.
   * Otherwise open a new frame with the specified profile type.
   */
  public static void openReuse(BWbShell current,
                               BOrd ord,
                               Type profileType)
  {
    ((AwtShellManager)current.widgetSupport(null)).clearTempFocus();

    BWidgetShell[] shells = BWidget.getApplication().getShells();
    for(int i=0; i<shells.length; ++i)
    {
      if (!(shells[i] instanceof BWbShell)) continue;
      BWbShell s = (BWbShell)shells[i];
      // Uses is(), so a subtype of the requested profile also counts as a match and is reused.
      if (s.getProfile().getType().is(profileType))
      {
        s.hyperlink(ord);
        Frame w = (Frame)((AwtShellManager)s.widgetSupport(null)).getWindow();
        ((AwtUiEnv)AwtUiEnv.get()).setIconified(w, false);
        w.toFront();
        return;
      }
    }

    // Only a BNiagaraWbFrame supplies state and position to the new frame; any other shell gets a
    // fresh one.
    BNiagaraWbFrame frame = null;
    if (current instanceof BNiagaraWbFrame)
      frame = (BNiagaraWbFrame)current;

    openFrame(frame, ord, profileType);
  }

  /**
   * Open a new frame positioned 15 pixels right/down from the existing.
   */
  public static BNiagaraWbFrame openFrame(BNiagaraWbFrame frame, BOrd ord, Type profileType)
  {
    return openFrame(frame, BOrdList.make(ord), profileType, null, null);
  }

  /**
   * Open a new frame positioned 15 pixels right/down from the existing.
   */
  public static BNiagaraWbFrame openFrame(BNiagaraWbFrame frame, BOrdList ordList, Type profileType)
  {
    return openFrame(frame, ordList, profileType, null, null);
  }

  /**
   * Open a new frame with the specified bounds.
   */
  public static BNiagaraWbFrame openFrame(BNiagaraWbFrame frame, BOrd ord, Type profileType, BPoint location, BSize size)
  {
    return openFrame(frame, BOrdList.make(ord), profileType, location, size);
  }

  /**
   * Open a new frame with the specified bounds.
   */
  public static BNiagaraWbFrame openFrame(BNiagaraWbFrame frame, BOrdList ordList, Type type, BPoint location, BSize size)
  {
    // create the frame and load saved state
    BNiagaraWbFrame dst = new BNiagaraWbFrame(type);
    // Saving the source frame before loading the new one lets the new frame pick up the current
    // state.
    if(frame != null)
      ((AwtShellManager)frame.widgetSupport(null)).clearTempFocus();
    if (frame != null)
      WbState.save(frame);
    WbState.load(dst);

    // set bounds
    if (location != null && size != null)
    {
      dst.frame.setBounds((int)location.x(),
                          (int)location.y(),
                          (int)size.width(),
                          (int)size.height());
    }
    else if (frame != null)
    {
      Rectangle a = frame.frame.getBounds();
      Rectangle b = dst.frame.getBounds();
      // A new frame that would sit exactly on top of its source is offset 15 pixels right and
      // down, so both stay visible.
      if (a.x == b.x && a.y == b.y)
      {
        dst.frame.setBounds(b.x+15, b.y+15, b.width, b.height);
      }
    }

    // register as kiosk facet if appropriate
    if (isKiosk())
    {
      UiEnv.get().setKiosk(dst);
    }

    // verify frame lands in screen bounds
    validateBounds(dst);

    // increment frame count
    frameCount++;

    // get the ord for the current tab
    if (ordList == null) ordList = BOrdList.make(dst.profile.getStartOrd());

    // load info from ordList
    int selTabIndex = 0;

    // load first tab
    dst.hyperlink(ordList.get(0));

    // rest of tabs
    for(int i=1; i<ordList.size(); ++i)
    {
      // check for tab:<index>
      if (ordList.get(i).toString().startsWith("tab:"))
        selTabIndex = Integer.parseInt(ordList.get(i).toString().substring(4));
      else
      {
        // new tab
        dst.pane.views.addTab();
        dst.hyperlink(ordList.get(i));
      }
    }

    BViewTab[] tabs = dst.pane.views.getTabs();
    // Index 0 is already selected after the first hyperlink; indexes out of range are ignored.
    if (selTabIndex < tabs.length && selTabIndex > 0)
      dst.pane.views.selectLabelPane(tabs[selTabIndex]);

    dst.open();
    dst.frame.toFront();
    return dst;
  }

  /**
   * Make sure that the given frame lies within reasonable
   * screen bounds.
   */
  private static void validateBounds(BNiagaraWbFrame frame)
  {
    Rectangle bounds = frame.frame.getBounds();
    IRectGeom screen = UiEnv.get().getScreenBounds(frame);

    // A frame whose left edge starts beyond the screen width, or whose right edge runs past it, is
    // moved left so its right edge sits 10 pixels inside the screen. For example, on a screen at
    // x=0 with width 1920, a 1000-wide frame at x=1500 moves to x=910.
    if (bounds.x - screen.x() > screen.width() ||
        bounds.x - screen.x() + bounds.width > screen.width())
       bounds.x = (int)screen.x() + (int)screen.width() - bounds.width - 10;

    // If the frame is wider than the screen, the shift above moves x left of the screen. It is
    // then pinned 10 pixels inside the screen's left edge and its width is shrunk to leave a
    // 10-pixel margin on each side.
    if (bounds.x < screen.x())
    {
      bounds.x = (int)screen.x() + 10;
      bounds.width = Math.min(bounds.width, (int)screen.width() - 20);
    }

    // Vertical counterpart of the horizontal clamp. Like the horizontal check, this one compares
    // against screen.y, but it resets y to the absolute value 10.
    if (bounds.y - screen.y() > screen.height() ||
        bounds.y - screen.y() + bounds.height > screen.height())
       bounds.y = (int)screen.y() + (int)screen.height() - bounds.height - 10;

    if (bounds.y < screen.y())
    {
      bounds.y = 10;
      bounds.height = Math.min(bounds.height, (int)screen.height() - 20);
    }

    frame.frame.setBounds(bounds);
  }

////////////////////////////////////////////////////////////////
// Close/Exit
////////////////////////////////////////////////////////////////

  public static void closeFrame(BNiagaraWbFrame frame)
  {
    // when running in station, the last frame closing
    // means return the frame back to the default startup
    // view
    if (frameCount == 1 && Sys.getStation() != null)
    {
      // do nothing if we are already in defaultProfileType
      if (frame.getProfile().getType() == defaultProfileType)
        return;

      // preempt exit-last-frame and replace the current
      // frame with a new one in the configured default
      // profile/view
      if (!frame.confirmClose()) return;
      frame.close();
      frameCount--;
      openFrame(null, (BOrdList)null, defaultProfileType);
    }
    else
    {
      // save state for next time
      WbState.save(frame);

      // close frame (and exit if last)
      if (frameCount <= 1)
      {
        if (doExit(frame)) frameCount--;
      }
      else
      {
        if (!frame.confirmClose()) return;
        frame.close();
        frameCount--;
      }
    }
  }

  /**
   * Exit the workbench application.  If there is a frame currently
   * being use for a dialog parent, it should be passed.
   */
  public static void exit(BNiagaraWbFrame frame)
  {
    doExit(frame);
  }

  /**
   * Exit as exit does.  Returns true once the save-all dialog let the exit go ahead, false when
   * it cancelled the exit or threw; outside an applet it returns only when cancelled.
   */
  private static boolean doExit(BNiagaraWbFrame frame)
  {
    BWbApplication app = (BWbApplication)BWidget.getApplication();

    boolean confirmed = false;
    try
    {
      // if unsaved changes, ask user to save before exiting
      int result =
        BSaveAllDialog.saveAll(frame, UiLexicon.bajaui().getText("saveBeforeExit"));
      // A result of 2 from the save-all dialog cancels the exit, so nothing is shut down or saved.
      if (result == 2) return false;
      confirmed = true;

      // shutdown each frame
      BWidgetShell[] shells = app.getShells();
      for(int i=0; i<shells.length; ++i)
        if (shells[i] instanceof BNiagaraWbFrame)
          ((BNiagaraWbFrame)shells[i]).shutdownShell();

      // shutdown workbench services
      BWbServiceManager.make().shutdown();

      // save state and preferences
      if (frame != null)
        WbState.save(frame);
      BNiagaraWbShell.history.save();
      saveNavTree();
      saveOptions();
    }
    catch(Throwable cause)
    {
      cause.printStackTrace();
    }

    // exit process
    if (!app.isApplet())
      System.exit(0);
    return confirmed;
  }

  /**
   * We keep track of open viewers so we can manage exiting
   * for applet usage of this class.
   */
  public static void initApplet()
  {
    // Makes sure an applet counts as having one open viewer, so closing it goes down the
    // last-frame path.
    if (frameCount <= 0) frameCount = 1;
  }

////////////////////////////////////////////////////////////////
// Options
////////////////////////////////////////////////////////////////

  /**
   * Load, apply, and install options.
   */
  public static void loadOptions()
  {
    BGeneralOptions opt = BGeneralOptions.make();
    opt.apply();
    CustomThemeModuleManager.installFromEnum(opt.getActiveTheme());
  }

  /**
   * Save all options.
   */
  public static void saveOptions()
  {
    BOptions.getOptionsManager().saveAll();
  }

////////////////////////////////////////////////////////////////
// Brand
////////////////////////////////////////////////////////////////

  /**
   * Initialize brand.
   */
  public static void loadBrand()
  {
    File brandFile = new File(Sys.getBajaHome(),
      "lib"+File.separator+"brand.properties");

    try
    {
      Properties p = new Properties();
      // A missing or unreadable brand.properties is ignored, and every property left unset falls
      // back to its default.
      FileInputStream in = new FileInputStream(brandFile);
      p.load(in);
      in.close();

      brandTitle  = p.getProperty("workbench.title");
      brandSplash = p.getProperty("workbench.splash");
      brandIcon   = p.getProperty("workbench.icon");
    }
    catch(Exception ignore) {}

    if (brandTitle  == null) brandTitle  = defaultBrandTitle;
    if (brandSplash == null) brandSplash = defaultBrandSplash;
    if (brandIcon   == null) brandIcon   = defaultBrandIcon;
  }

////////////////////////////////////////////////////////////////
// Nav Tree
////////////////////////////////////////////////////////////////

  /**
   * Load the navTree.xml file for persistent management
   * of sessions established within the workbench.
   */
  public static void loadNavTree()
  {
    try
    {
      File file = new File(Sys.getUserHome(), "navTree.xml");
      if (!file.exists()) return;
      XElem[] hosts = XParser.make(file).parse().elems("host");
      for(int i=0; i<hosts.length; ++i)
      {
        // each (possibly remote) host
        XElem hostInfo = hosts[i];
        // Every host element must have an "ord" that resolves to a BHost. Any failure here aborts
        // loading of the remaining hosts, while a missing agent attribute, module or type only
        // skips that one session.
        BHost host = (BHost)BOrd.make(hostInfo.get("ord")).get();

        // each agent for this host
        XElem[] sessions = hostInfo.elems("session");
        for(int j=0; j<sessions.length; ++j)
        {
          XElem sessionInfo = sessions[j];

          // get the data for this agent and see if we have an
          // instance registered in our modules
          String agentTypeSpec = sessionInfo.get("agent");
          if (agentTypeSpec == null) continue;

          // load the agent and unpickle session
          try
          {

            Type agentType = Sys.getType(agentTypeSpec);

            if (agentType != null)
              ((BSessionAgent)agentType.getInstance()).unpickle(host, sessionInfo);
          }
          catch(ModuleNotFoundException notFound)
          { logger.warning("Missing Module for session agent: " + agentTypeSpec); }
          catch(TypeNotFoundException notFound)
          { logger.warning("Missing Type for session agent: " + agentTypeSpec); }
        }
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Save the navTree.xml file for next time we launch.
   */
  public static void saveNavTree()
  {
    try
    {
      XElem root = new XElem("navTree");
      BHost[] all = BHost.getAllHosts();
      for(int i=0; i<all.length; ++i)
      {
        BHost host = all[i];
        XElem hostInfo = new XElem("host");
        root.addContent(hostInfo);
        hostInfo.addAttr("ord", "" + host.getAbsoluteOrd());

        BISession[] sessions = host.getChildSessions();
        for(int j=0; j<sessions.length; ++j)
        {
          BISession session = sessions[j];

          BSessionAgent agent = BSessionAgent.makeFor(session);
          // A session without an agent is not saved.
          if (agent == null) continue;
          XElem sessionInfo = new XElem("session");
          hostInfo.addContent(sessionInfo);
          sessionInfo.addAttr("agent", agent.getType().toString());
          agent.pickle(session, sessionInfo);
        }
      }

      root.write(new File(Sys.getUserHome(), "navTree.xml"));
    }
    catch(Exception e) { e.printStackTrace(); }
  }

////////////////////////////////////////////////////////////////
// NavEvent
////////////////////////////////////////////////////////////////

  public static boolean isRemoved(NavEvent event, BOrd ord)
  {
    // if not remove/rerooted then no can do
    if (event.getId() != 2 &&
        event.getId() != 5) return false;

    if (ord == null)
      return false;

    String ordStr = ord.toString();
    String delOrd = event.getOldChildOrd().toString();

    // Lower-cased first, so the match below ignores case.
    ordStr = TextUtil.toLowerCase(ordStr);
    delOrd = TextUtil.toLowerCase(delOrd);

    // we remove the frame if either the ords
    // match or if they share a space boundry on
    // the delOrd (we don't just do startsWith
    // because then remove foo would close bar)
    return ordStr.equals(delOrd) ||
           ordStr.startsWith(delOrd + "/") ||
           ordStr.startsWith(delOrd + "|");
  }

////////////////////////////////////////////////////////////////
// Licensing
////////////////////////////////////////////////////////////////

  /**
   * Return true if licensed with workbench admin feature.
   */
  public static boolean getLicenseAdmin() { return licenseAdmin; }

  /**
   * Return 'Project' from about feature.
   */
  public static String getLicenseName() { return licenseName; }

  /**
   * Return 'Owner' from about feature.
   */
  public static String getLicenseCompany() { return licenseCompany; }

  /**
   * Return the license email.
   */
  public static String getLicenseEmail() { return licenseEmail; }

  /**
   * Returns string in format 'Name, Company'.  If a
   * name or company is null, then only the single
   * value is returned, if both name and company are
   * null, then null is returned.
   */
  public static String getLicenseInfo() { return licenseInfo; }

  /**
   * Authenticate the workbench module and niagara module.
   */
  public static void checkWorkbenchLicense()
  {
    checkLicense(true);
  }

  /**
   * Authenticate the workbench module, niagara module, and the
   * profile type.  If authentication fails, show an error dialog
   * and shutdown the VM
   *
   * @see #checkWorkbenchLicense
   * @see #doCheckLicense
   */
  public static void checkLicense()
  {
    checkLicense(false);
  }

  /**
   * Shared license check. On a LicenseException it asks the portal for a license once and retries
   * the same checks; a LicenseDatabaseException or any other Throwable skips the portal and goes
   * straight to the error dialog. Every failure path ends in System.exit(0), so callers only
   * continue when the license passed.
   */
  private static void checkLicense(boolean workbenchCheckOnly)
  {
    Throwable err = null;
    try
    {
      if (workbenchCheckOnly)
      {
        Sys.getLicenseManager().checkFeature("Tridium", "workbench");
        Sys.getLicenseManager().checkFeature("Tridium", "nre");
      }
      else
      {
        doCheckLicense();
      }
      return;
    }
    catch(LicenseDatabaseException e)
    {
      e.printStackTrace();
      Nre.licenseManager.dump();
      err = e;
    }
    catch(LicenseException e)
    {
      // leave err unset so a license is requested from the portal
      e.printStackTrace();
      Nre.licenseManager.dump();
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      err = t;
    }


    // A null err here means only a LicenseException was seen, so a portal request is worth one
    // retry; any failure of the retry is recorded and reported below.
    if (err == null)
    {
      try
      {
        getLicenseFromPortal( );

        if (workbenchCheckOnly)
        {
          Sys.getLicenseManager().checkFeature("Tridium", "workbench");
          Sys.getLicenseManager().checkFeature("Tridium", "nre");
        }
        else
        {
          doCheckLicense();
        }
        return;
      }
      catch ( Exception e )
      {
        e.printStackTrace( );
        err = e;
      }
    }

    // report the license error and exit
    String hostId = NreLib.getHostId();
    String title = UiLexicon.bajaui().getText("dialog.error");
    String msg = UiLexicon.bajaui().getText("license.error", new Object[] { hostId });
    BFrame frame = makeLicenseFrame();
    frame.setContent(new BLabel(defaultBrandTitle));
    frame.open();
    BDialog.error(frame, title, msg, err);
    System.exit(0);
  }

  /**
   * The portalApi module is loaded by name and its static licenseMe method is called by
   * reflection, so this class compiles and runs without that module. Every failure, including a
   * missing module, is printed and swallowed; the retried check in checkLicense then decides the
   * outcome.
   */
  private static void getLicenseFromPortal()
  {
    try
    {
        final BModule portalApi = Sys.loadModule( "portalApi" ) ;
        final Class portalLicensingClass = portalApi.loadClass( "com.tridium.portal.wb.LicenseProcedure");

        final Method licenseMe = portalLicensingClass.getMethod( "licenseMe" );
        licenseMe.invoke( null );
    }
    catch ( InvocationTargetException e )
    {
        // The target exception carries the real failure thrown by licenseMe, not the reflective
        // wrapper.
        e.getTargetException( ).printStackTrace( );
    }
    catch ( Throwable e )
    {
        e.printStackTrace( );
    }
  }

  private static BFrame makeLicenseFrame()
  {
    // w and h are not used; the frame is first given a tiny size and then centered on the screen.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int w = d.width;
    int h = d.height;
    BFrame f = new BFrame(defaultBrandTitle);
    f.setIconImage(BImage.make(defaultBrandIcon));
    f.setScreenBounds(0, 0, 10, 10);
    f.setBoundsCenteredOnScreen();
    return f;
  }

  /**
   * Check the nre and the workbench feature.  If the
   * current profileType is not matched by the feature's
   * profiles pattern list, then reject it.
   */
  public static void doCheckLicense() throws Exception
  {
    // check licenses
    Sys.getLicenseManager().checkFeature("Tridium", "nre");
    Feature wb = Sys.getLicenseManager().checkFeature("Tridium", "workbench");

    // check profile type
    boolean match = false;
    // A missing "profiles" attribute defaults to "*", which allows every profile. The value is a
    // ';'-separated list of patterns, such as "a:P1;b:*".
    String lic = wb.get("profiles", "*");
    PatternFilter[] acceptList = PatternFilter.parseList(lic, ";");
    for(int i=0; i<acceptList.length; ++i)
    {
      if (acceptList[i].accept(defaultProfileType.toString()))
      {
        match = true;
        break;
      }
    }

    // matched?
    if (!match)
      throw new LocalizableException("workbench", "profileNotLicensed", new Object[] { defaultProfileType });

    // fetch info
    licenseAdmin = wb.getb("admin", false);

    // Builds licenseInfo as "Name, Company", falling back to whichever one is present, or null if
    // neither is.
    Feature about = Sys.getLicenseManager().getFeature("Tridium", "about");
    licenseName = about.get("project");
    licenseCompany = about.get("owner");
    if (licenseName != null && licenseCompany != null)
      licenseInfo = licenseName + ", " + licenseCompany;
    else if (licenseName != null)
      licenseInfo = licenseName;
    else if (licenseCompany != null)
      licenseInfo = licenseCompany;
    else
      licenseInfo = null;
  }

  /**
   * Return the filter list of valid profile types.
   */
  public static PatternFilter[] getLicensedProfiles()
  {
    Feature wb = Sys.getLicenseManager().checkFeature("Tridium", "workbench");
    String lic = wb.get("profiles", "*");
    return PatternFilter.parseList(lic, ";");
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  /**
   * Display program usage.
   */
  public static void usage()
  {
    System.out.println("usage:");
    System.out.println("  wb [options] <ord>");
    System.out.println("parameters:");
    System.out.println("  ord              ; delimited list of initial ords to display");
    System.out.println("options:");
    System.out.println("  -profile:<type>  workbench:WbProfile to use");
    System.out.println("  -file:ord        initial file to display");
    System.out.println("  -locale:<x>      set the default locale (en_US)");
    System.out.println("  -@<option>       pass option to Java VM");
  }

  /**
   * Start the workbench with the specified command line arguments.
   */
  public static void main(String[] args) throws Exception
  {
    // parse command line
    CommandLineArguments opts = new CommandLineArguments(args);
    BOrdList[] ordLists;

    if (opts.hasHelpOption())
    {
      usage();
      return;
    }

    // check license (need workbench and nre at this point - full check
    // comes later once the profile type is known)
    checkWorkbenchLicense();

    // if no profile was given and the license allows exactly
    // one profile type, lock down to that profile type
    String profileType = opts.getOption("profile");
    if (profileType == null)
    {
      PatternFilter[] profiles = getLicensedProfiles();
      // A single pattern with no wildcard names exactly one profile type, so it becomes the
      // default profile.
      if (profiles.length == 1 && !profiles[0].hasWildChars())
        profileType = profiles[0].getPattern();
    }
    if (profileType != null)
    {
      try
      {
        defaultProfileType = Sys.getType(profileType);
        System.out.println("-- Default profile: " + profileType);
      }
      catch(Exception e)
      {
        System.out.println("ERROR: Invalid profile: " + profileType);
        e.printStackTrace();
      }
    }

    // now that we have profile type, check full workbench license
    checkLicense();

    // initial ords to display
    if (opts.parameters.length > 0)
    {
      ordLists = new BOrdList[opts.parameters.length];
      for(int i=0; i<opts.parameters.length; ++i)
        ordLists[i] = BOrdList.make(opts.parameters[i].replace(';', '\n'));
    }
    else if (opts.hasOption("file"))
    {
      ordLists = new BOrdList[]{ BOrdList.make(BFileSystem.INSTANCE.localFileToOrd(new File(opts.getOption("file")))) };
    }
    else
    {
      ordLists = new BOrdList[0];
    }

    // boot the workbench
    boot();

    // load window
    if (ordLists.length > 0)
    {
      for (int i = 0; i < ordLists.length; ++i)
      {
        openFrame(null, ordLists[i], defaultProfileType);
      }
    }
    else
      openFrame(null, (BOrdList)null, defaultProfileType);
  }

  /**
   * Boot the workbench application.
   */
  public static void boot()
  {
    // In kiosk mode, user options, history and the saved nav tree are not loaded.
    if (!isKiosk())
    {
      loadOptions();
      BNiagaraWbShell.history.load();
      loadNavTree();
    }

    loadBrand();

    Fox.hostName      = Sys.getLocalHost().getHostName();
    Fox.hostAddress   = Sys.getLocalHost().getHostAddress();
    Fox.appName       = "Workbench";
    Fox.appVersion    = "" + Sys.getBajaModule().getVendorVersion();

    JobMonitor.init();
    NavMonitor.init();

    BWbServiceManager.make().boot();
  }

  static class Page extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      out.startProps("Workbench");
      out.prop("brandTitle", brandTitle);
      out.prop("brandSplash", brandSplash);
      out.prop("brandIcon", brandIcon);
      out.prop("defaultProfileType", defaultProfileType);
      out.prop("licenseAdmin", licenseAdmin);
      out.prop("licenseName", licenseName);
      out.prop("licenseCompany", licenseCompany);
      out.prop("licenseEmail", licenseEmail);
      out.prop("licenseInfo", licenseInfo);
      out.prop("frameCount", frameCount);
      out.endProps();
    }
  }

  static { Spy.ROOT.add("workbench", new Page()); }
}
