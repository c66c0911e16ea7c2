package com.tridium.workbench.kiosk;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.Nre;
import com.tridium.ui.NullUiEnv;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.BWbApplication;
import com.tridium.workbench.shell.WbMain;

import javax.baja.gx.BBrush;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.kiosk.BKioskSplash;

/**
 *  BKioskService is used to launch a User Interface in kiosk
 *  mode when the station containing this service is started.
 */

public class BKioskService
  extends  BAbstractService
  implements BWbApplication.LogoffListener
{

  //region Property "splash"

  /**
   * Slot for the {@code splash} property.
   * @see #getSplash
   * @see #setSplash
   */
  public static final Property splash = newProperty(0, BTypeSpec.make("workbench", "DefaultKioskSplash"), BFacets.make("targetType", BString.make("workbench:KioskSplash")));

  /**
   * Get the {@code splash} property.
   * @see #splash
   */
  public BTypeSpec getSplash() { return (BTypeSpec)get(splash); }

  /**
   * Set the {@code splash} property.
   * @see #splash
   */
  public void setSplash(BTypeSpec v) { set(splash, v, null); }

  //endregion Property "splash"

  //region Property "splashImage"

  /**
   * Slot for the {@code splashImage} property.
   * @see #getSplashImage
   * @see #setSplashImage
   */
  public static final Property splashImage = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:ImageFile")));

  /**
   * Get the {@code splashImage} property.
   * @see #splashImage
   */
  public BOrd getSplashImage() { return (BOrd)get(splashImage); }

  /**
   * Set the {@code splashImage} property.
   * @see #splashImage
   */
  public void setSplashImage(BOrd v) { set(splashImage, v, null); }

  //endregion Property "splashImage"

  //region Property "splashFill"

  /**
   * Slot for the {@code splashFill} property.
   * @see #getSplashFill
   * @see #setSplashFill
   */
  public static final Property splashFill = newProperty(0, BBrush.NULL, null);

  /**
   * Get the {@code splashFill} property.
   * @see #splashFill
   */
  public BBrush getSplashFill() { return (BBrush)get(splashFill); }

  /**
   * Set the {@code splashFill} property.
   * @see #splashFill
   */
  public void setSplashFill(BBrush v) { set(splashFill, v, null); }

  //endregion Property "splashFill"

  //region Property "autoLoginUsername"

  /**
   * Slot for the {@code autoLoginUsername} property.
   * @see #getAutoLoginUsername
   * @see #setAutoLoginUsername
   */
  public static final Property autoLoginUsername = newProperty(0, "", null);

  /**
   * Get the {@code autoLoginUsername} property.
   * @see #autoLoginUsername
   */
  public String getAutoLoginUsername() { return getString(autoLoginUsername); }

  /**
   * Set the {@code autoLoginUsername} property.
   * @see #autoLoginUsername
   */
  public void setAutoLoginUsername(String v) { setString(autoLoginUsername, v, null); }

  //endregion Property "autoLoginUsername"

  //region Property "autoLoginPassword"

  /**
   * Slot for the {@code autoLoginPassword} property.
   * @see #getAutoLoginPassword
   * @see #setAutoLoginPassword
   */
  public static final Property autoLoginPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code autoLoginPassword} property.
   * @see #autoLoginPassword
   */
  public BPassword getAutoLoginPassword() { return (BPassword)get(autoLoginPassword); }

  /**
   * Set the {@code autoLoginPassword} property.
   * @see #autoLoginPassword
   */
  public void setAutoLoginPassword(BPassword v) { set(autoLoginPassword, v, null); }

  //endregion Property "autoLoginPassword"

  //region Property "autoLogoffEnabled"

  /**
   * Slot for the {@code autoLogoffEnabled} property.
   * @see #getAutoLogoffEnabled
   * @see #setAutoLogoffEnabled
   */
  public static final Property autoLogoffEnabled = newProperty(0, true, null);

  /**
   * Get the {@code autoLogoffEnabled} property.
   * @see #autoLogoffEnabled
   */
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }

  /**
   * Set the {@code autoLogoffEnabled} property.
   * @see #autoLogoffEnabled
   */
  public void setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }

  //endregion Property "autoLogoffEnabled"

  //region Property "autoLogoffPeriod"

  /**
   * Slot for the {@code autoLogoffPeriod} property.
   * @see #getAutoLogoffPeriod
   * @see #setAutoLogoffPeriod
   */
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.make(15*60*1000L), null);

  /**
   * Get the {@code autoLogoffPeriod} property.
   * @see #autoLogoffPeriod
   */
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }

  /**
   * Set the {@code autoLogoffPeriod} property.
   * @see #autoLogoffPeriod
   */
  public void setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }

  //endregion Property "autoLogoffPeriod"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKioskService.class);

//endregion Type

//region Fields

  private static final BIcon icon = BIcon.std("workbench.png");

//endregion Fields

//region Lifecycle

  ///////////////////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();

    // Enable the kiosk profile mixin unless this is a proxy component space
    if (!getComponentSpace().isProxyComponentSpace())
      getComponentSpace().enableMixIn(BKioskProfileConfig.TYPE);
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();

    // Disable the kiosk profile mixin unless this is a proxy component space
    if (!getComponentSpace().isProxyComponentSpace())
      getComponentSpace().disableMixIn(BKioskProfileConfig.TYPE);
  }

  @Override
  public void stationStarted()
    throws Exception
  {
    try
    {
      // Call the inherited method
      super.stationStarted();
      
      // Do nothing unless we're operational
      if (!isOperational()) return;
      
      // This requires a real UI environment
      if (UiEnv.get() instanceof NullUiEnv)
      {
        // A NullUiEnv means there is no display to show the kiosk on, so the service is marked
        // config-fatal rather than failing later.
        configFatal(Lexicon.make(TYPE.getModule(), Sys.getLanguage()).getText("kioskInvalidUI"));
        return;
      }
        
      // Initialize the workbench application
      synchronized (UiEnv.appLock)
      {
        // Only creates the workbench application if none exists yet; the appLock keeps two
        // starters from each creating one.
        if (UiEnv.app == null)
        {
          UiEnv.app = new BWbApplication();
          UiEnv.app.start();
        }
      }

      WbMain.doCheckLicense();
      
      // Boot the workbench
      WbMain.boot();
      
      // Launch a thread that will auto-login or open the kiosk splash
      new Thread()
      {
        public void run()
        {
          // The login below connects over fox to the local host, so this thread waits up to 10
          // seconds for the fox port to open before either path runs.
          BFoxService.waitUntilPortOpen(10 * 1000L);
          // Auto-login takes over the screen when it succeeds; the splash opens only when no
          // auto-login user is found or the login throws.
          if (autoLogin()) return;
          openSplash();
        }
      }.start();
    }
    catch (Throwable e)
    {
      // Any failure during startup, including license or boot errors, leaves the service
      // config-fatal with the error text.
      configFatal(e.toString());
    }
  }

  void openSplash()
  {
    // The splash type must resolve to a BKioskSplash subclass; the property's targetType facet
    // limits choices to that type.
    BKioskSplash splash = (BKioskSplash)getSplash().getResolvedType().getInstance();
    UiEnv.get().setKiosk(splash);
    splash.open();
    splash.relayout();
  }
  
  boolean autoLogin()
  {
    try
    {
      // An empty or unknown username gives a null user, which means auto-login is off and the
      // splash is shown instead.
      BUser user = ((BUserService)Sys.getService(BUserService.TYPE)).getUser(getAutoLoginUsername());
      if (user == null)
        return false;
      
      // Turn off auto-logoff and disable logoff since non-interactive
      BGeneralOptions.make().setAutoLogoffEnabled(false);
      // The logoff command is disabled because no one is at the kiosk to log back in.
      doLogin(user, getAutoLoginPassword()).commands.logoff.setEnabled(false);
      return true;
    }
    catch (Exception e)
    {
      // A failed auto-login falls back to the splash instead of stopping the service.
      e.printStackTrace();
      return false;
    }
  }

  public boolean login(String username, String password)
    throws Exception
  {
    BUser user = null;

    try
    {
      BUserService service = (BUserService)Sys.getService(BUserService.TYPE);

      // Get the user
      user = (BUser)service.get(username);
      // Unknown user, a user barred from login, and a wrong password all return false the same
      // way, so the splash cannot tell them apart.
      if (user == null) return false;

      // Validate the user state
      if (!service.canLogin(user)) return false;

      // Validate the password
      if (!user.getPassword().validate(password)) return false;
    }
    catch(AuthenticationException e)
    {
      // An authentication failure during lookup or validation counts as a rejected login, not an
      // error for the caller.
      return false;
    }

    // Set the auto logoff option
    BGeneralOptions go = BGeneralOptions.make();
    // Interactive logins use the service's auto-logoff settings; auto-login turns auto-logoff off
    // instead.
    go.setAutoLogoffEnabled(getAutoLogoffEnabled());
    go.setAutoLogoffPeriod(getAutoLogoffPeriod());
    
    // Do the login
    doLogin(user, BPassword.make(password));

    return true;
  }

  BNiagaraWbShell doLogin(BUser user, BPassword pw)
    throws Exception
  {
    // Set the locale for the current thread
    String locale = user.getLanguage();
    // An empty language leaves the current default locale unchanged.
    if (locale.length() > 0)
      Nre.setDefaultLocale(locale);

    // Create the credentials
    BUsernameAndPassword cred =
      new BUsernameAndPassword(user.getUsername(), pw);

    BFoxService fox = (BFoxService)Sys.getService(BFoxService.TYPE);

    // Get the port
    int port = -1; boolean foxs = false;
    if (fox.getFoxEnabled())
      port = fox.getFoxPort();
    // When both are enabled, the secure foxs port wins over plain fox because it is checked
    // second.
    if (fox.getFoxsEnabled())
      { port = fox.getFoxsPort(); foxs = true; }

    // Make sure we're listening
    if (port == -1)
      throw new BajaException("Fox not enabled.");

    // Authenticate to the local host
    BFoxSession session =
      BFoxSession.make(BLocalHost.INSTANCE, port, foxs);
    // Disconnects any earlier session first so the new credentials are the ones used on connect.
    session.disconnect();
    session.setCredentials(cred);
    session.connect();

    // Get the kiosk profile
    BKioskProfileConfig config = BKioskProfileConfig.get(user);
    Type type = config.getTypeSpec().getResolvedType();

    // Stores the credentials and registers this service so logoff() is called back when the
    // workbench logs off.
    WbMain.kioskCredentials = cred;
    BWbApplication.logOffListener = this;
    // The frame opens at the user's home page, resolved under this session's nav ord, using the
    // view type from the user's kiosk profile.
    return WbMain.openFrame(null, BOrd.make(session.getNavOrd(), user.getHomePage()), type);
  }

  public void logoff()
  {
    // Clears the credentials and listener first so the closing frames do not call back into this
    // logoff.
    WbMain.kioskCredentials = null;
    BWbApplication.logOffListener = null;
    // The splash is shown before the frames close so the screen always has a kiosk window.
    openSplash();
    BWbApplication app = (BWbApplication)BWidget.getApplication();
    BWidgetShell[] shells = app.getShells();
    for (int i=0; i<shells.length; i++)
    {
      BWidgetShell shell = shells[i];
      // Only workbench frames are closed; other shells, such as the splash, stay open.
      if (shell instanceof BNiagaraWbFrame)
        ((BNiagaraWbFrame)shell).close();
    }
  }

//endregion Lifecycle

//region BIcon

  public BIcon getIcon() { return icon; }

//endregion BIcon

}
