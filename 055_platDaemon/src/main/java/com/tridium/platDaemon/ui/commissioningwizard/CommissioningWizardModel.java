/*
 * Holds the shared state and the chain of steps for a wizard that commissions a remote platform
 * over a daemon session. The constructor checks the host's access level, OS, architecture, system
 * properties, TCP/IP readonly flag and system-password status to set skip, enable and require
 * flags. It then links the steps into a chain through nextStep and priorStep. Navigation walks
 * that chain past any step whose isSkipped() is true, calling update(0), then enter(), then
 * update(step). The chosen license source yields a new license version and a maximum core version,
 * both cached, which acceptInstallable uses to filter installables.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.InstallableFilter;
import com.tridium.install.SolutionParameters;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.nre.util.FileLock;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platDaemon.ui.acctmgt.WinNtAccount;
import com.tridium.platDaemon.ui.stationtransfer.BStationContentEnum;
import com.tridium.platDaemon.ui.stationtransfer.BStationDispositionEnum;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessageAX;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.ui.util.BDirectoryTree;
import com.tridium.sys.license.dom.Feature;

import java.io.InputStream;
import java.util.Properties;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Each step is built with this model, and this model also serves as the ICancelHint and the
 * InstallableFilter for installation work.
 */
public class CommissioningWizardModel
  extends WizardModel
  implements ICancelHint, InstallableFilter
{
  ///////////////////////////////////////////////////////////////////////////
  // Fields                                                                //
  ///////////////////////////////////////////////////////////////////////////

  BWidget owner;
  BWbShell shell;
  BDaemonSession daemonSession;
  /**
   * When true, finish() skips opening the FinishPane dialog.
   */
  boolean noChanges = false;

  DaemonSessionTaskHandler sessionTaskHandler;
  SolutionParameters solutionParms;

  /**
   * finish() reconnects to the platform administration view only when this is true and a shell was
   * found for the owner.
   */
  boolean reconnectOnFinish = false;

  // Misc. Fields
  boolean isAdmin = false;
  boolean isNpsdk = false;
  InstallScenario distSolution = null;
  boolean skipDistInstall = false;

  // TcpIpStep Fields
  boolean updateTcpIpSettings = false;
  BTcpIpHostSettings tcpIpSettings = null;
  BTcpIpHostSettings originalTcpIpSettings = null;
  boolean hostFileDirty = false;
  /**
   * The constructor sets enableTcp false together with skipTcp for two cases: non-admin non-Linux
   * hosts and Windows hosts with an old or missing NRE. A readonly TCP/IP configuration, or any
   * Linux host, sets only skipTcp.
   */
  boolean skipTcp = false;
  boolean enableTcp = true;

  // SystemPasswordStep fields:
  boolean skipSystemPassword = false;
  BPassword newSystemPassword = null;
  BPassword oldSystemPassword = null;
  //set when the host still uses the default password
  boolean requireSystemPassword = false;
  /**
   * False when the host still uses the default password, so the step cannot be skipped, or when
   * the host lacks the system password servlet.
   */
  boolean enableSystemPassword = true;

  // AuthenticationStep Fields
  String authMethod;
  WinNtAccount userGroup = null;
  WinNtAccount adminGroup = null;
  /**
   * Default name, replaced in init() when the host's auth info includes a user element.
   */
  String adminUser = "tridium";
  BPassword adminPassword = null;
  XElem authInfo = null;
  boolean authChanged = false;
  BUsernameAndPassword newCredentials = null;
  boolean stationIsAdmin = true;

  // whether the host supports native authentication
  boolean nativeAuthSupported = false;
  boolean skipAuth = false;
  // set in init()
  boolean usingDefaultDigestCredentials = false;

  // StationStep Fields
  BDirectoryTree.DirectoryTreeModel directoryTreeModel = null;
  BDirectory stationDir = null;
  String targetStationName = null;
  boolean startStation = false;
  boolean autoStart = true;
  boolean autoRestart = true;
  BStationContentEnum stationContent = BStationContentEnum.everything;
  BStationDispositionEnum stationDisposition = BStationDispositionEnum.replaceDuplicates;
  FileLock localStationBogLock = null;
  BDirectory targetStationsRoot = null;
  BStationSurrogate stationSurrogate = null;
  Array<BStationSurrogate> stationsToDelete = new Array(BStationSurrogate.class);
  boolean skipStation = false;


  BModuleContent moduleContent = null;
  boolean moduleContentChanged = false;
  //this is used to skip the ModuleContent step.
  boolean skipModuleContent = false;

  // LexiconStep Fields
  Array<LexiconSourceModel> lexLocalesToInstall = new Array(LexiconSourceModel.class);
  /**
   * Starts true, unlike the other skip flags, which start false.
   */
  boolean skipLexicon = true;

  // LicenseStep Fields
  LicenseStep licenseStep;
  String brandId = null;
  boolean portalAvailable = false;

  Array<LicenseInfo> currentLicenses = new Array(LicenseInfo.class);
  LicenseSync portalLicenseSync = null;
  private LicenseSync fileLicenseSync = null;
  LicenseSync dbLicenseSync = null;
  Version currentLicenseVersion = null;
  private Version newLicenseVersion = null;
  private Version maxCoreVersion = null;
  /**
   * Holds one of the four action constants below; change it only through setLicenseAction so that
   * the dependent caches are cleared.
   */
  private int licenseAction = 0;
  boolean skipLicense = false;
  boolean canSkipLicense = true;
  boolean failedVMLicenseCheck = false;
  /**
   * These values select which LicenseSync getNewLicenseVersion and acceptInstallable read: the
   * file, portal or database sync, or none.
   */
  static final int NO_LICENSE_ACTION          = 0;
  static final int INSTALL_FROM_FILE_ACTION   = 1;
  static final int INSTALL_FROM_ONLINE_ACTION = 2;
  static final int INSTALL_FROM_DB_ACTION     = 3;

  //CertificateStep fields.
  Array certsToInstall = new Array(CertificateInfo.class);

  // ModuleStep Fields
  InstallScenario initialScenario = null;
  InstallScenario moduleScenario = null;
  boolean moduleScenarioHasDists = false;
  boolean syncLocalTime = false;
  boolean requireSyncLocalTime = false;
  InstallScenario solution = null;

  // Steps
  boolean canceled;
  /**
   * Starts at FirstStep and is replaced by each update(step) call during navigation.
   */
  private CommissioningWizardStep currentStep = null;

  // Surrogates
  private BAppSurrogate[] surrogates;
  public boolean restartEnabled = true;

  /**
   * Set only inside getSurrogates and never cleared there, so the flag reflects the first load.
   */
  public boolean anyAppHalted = false;

  public boolean anyAppRunning = false;

  public boolean requireDistStep = false;

  public static Lexicon lex = Lexicon.make("platDaemon");
  static final Log log = Log.getLog("platDaemon");

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public CommissioningWizardModel(BWidget owner, BDaemonSession daemonSession, boolean forceDistStep)
    throws Exception
  {
    // The widget given here is the owner only until setWizard replaces it with the wizard.
    this.owner = owner;
    shell = BWbShell.getWbShell(this.owner);
    sessionTaskHandler = new DaemonSessionTaskHandler(this.owner);
    // The parameters get this model, so solution building can reach the wizard's choices.
    solutionParms = new CommissioningParameters(sessionTaskHandler, this);

    this.daemonSession = daemonSession;

    // getPlatform may throw, and the constructor declares Exception, so a failed platform lookup
    // aborts construction.
    moduleContent = getPlatform().getModuleContent();

    BTimeZone[] localTimeZones = DaemonTimeUtil.getLocalTimeZones(daemonSession);
    isAdmin = daemonSession.getHostProperties().hasFullAccess();
    restartEnabled = daemonSession.getHostProperties().getAllowStationRestart();
    isNpsdk = daemonSession.getHostProperties().getIsNpsdk();

    startStation = restartEnabled;
    // A host that reports no local time zones always gets the dist step.
    requireDistStep = forceDistStep || (localTimeZones.length == 0);

    // This check applies only to non-npsdk hosts with a ppc architecture that are not already
    // forced. The dist step is required when the NRE part is null or its vendor version is below
    // 3.8.300.
    if (!requireDistStep && !daemonSession.getHostProperties().getIsNpsdk() && "ppc".equals(daemonSession.getHostProperties().getHostArch()))
    {
      // force the dist step if the nre is missing or older than 3.8.300
      if (getPlatform().getNrePart().isNull() || getPlatform().getNrePart().getVersion().getVendorVersion().compareTo(new Version("3.8.300")) < 0)
      {
        requireDistStep = true;
      }
    }

    if (isAdmin)
    {
      // The presence of this file on the host decides whether time zone sync and the dist step are
      // forced.
      BIFile systemPropertiesFile = daemonSession.getFileSpace().findFile(new FilePath("!lib/system.properties"));
      if (systemPropertiesFile == null)
      {
        // With no system.properties file, local time sync is both chosen and required, and the
        // dist step is also forced.
        requireSyncLocalTime = true;
        syncLocalTime = true;
        requireDistStep = true;
      }
      else
      {
        Properties systemProps = new Properties();
        InputStream systemPropertiesStream = systemPropertiesFile.getInputStream();
        systemProps.load(systemPropertiesStream);
        // If the file exists but has no niagara.timezone entry, only time sync is forced, not the
        // dist step.
        String timeZone = systemProps.getProperty("niagara.timezone", null);

        if (timeZone == null)
        {
          requireSyncLocalTime = true;
          syncLocalTime = true;
        }
      }
    }

    //determine if TcpIpStep can/should be skipped
    if (!daemonSession.getHostProperties().getOsName().equalsIgnoreCase("linux"))
    {
      // On non-Linux hosts, a session without full access skips and disables the TCP/IP step and
      // also skips authentication.
      if (!isAdmin)
      {
        skipTcp = true;
        enableTcp = false;

        skipAuth = true;
      }

      //skip the TcpIpStep on Windows hosts with a missing or pre-3.4 nre
      if (getPlatform().getOsPart().getPartName().startsWith("win"))
      {
        if (getPlatform().getNrePart().isNull() || getPlatform().getNrePart().getVersion().getVendorVersion().compareTo(new Version("3.4")) < 0)
        {
          skipTcp = true;
          enableTcp = false;
        }
      }
    }
    else
    {
      // Linux hosts always skip the TCP/IP step. Whether authentication is skipped depends only on
      // the access level below.
      skipTcp = true;

      //auth changes need full or restricted access
      BDaemonAccessLevel accessLevel = daemonSession.getHostProperties().getAccessLevel();
      if (accessLevel != BDaemonAccessLevel.restricted && accessLevel != BDaemonAccessLevel.full)
      {
        skipAuth = true;
      }
      else
      {
        skipAuth = false;
      }
    }

    //read tcp settings so can check if they are readonly
    BTcpIpHostSettings tcpSettings = new BTcpIpHostSettings();
    // The host's current settings are loaded here only so that the readonly flag can be checked.
    TcpUtil.loadFromSession(tcpSettings, daemonSession);

    // A readonly configuration skips the TCP/IP step on any OS but leaves enableTcp unchanged.
    if (tcpSettings.getIsReadonly())
    {
      skipTcp = true;
    }

    if (daemonSession.getHostProperties().supportsServlet("systempwax"))
    {
      // skipSystemPassword still holds its initial false at this point, so every host that
      // supports the servlet is queried.
      if (!skipSystemPassword)
      {
        InputStream is = daemonSession.getInputStream(new SystemPasswordMessageAX(), "text/xml");
        XParser xp = XParser.make(is);

        XElem elem = xp.parse();

        // A missing "default" attribute is read as false, which leaves the step optional.
        boolean usingDefault = elem.getb("default", false);

        if (usingDefault)
        {
          //require that they enter a new SysPassword
          skipSystemPassword = false;
          enableSystemPassword = false;
          requireSystemPassword = true;
        }
        else
        {
          //make systemPassword step skippable
          enableSystemPassword = true;
          requireSystemPassword = false;
        }
      }
    }
    else
    {
      // Without the servlet, the step is skipped, disabled and not required.
      skipSystemPassword = true;
      requireSystemPassword = false;
      enableSystemPassword = false;

    }

    // The resulting order is First, License, Certificate, ModuleContent, Station, Lexicon, Module,
    // Dist, TcpIp, SystemPassword, Auth, Review. Each link is made either directly through
    // nextStep and priorStep or through setStepAfterSection on the preceding step.
    licenseStep = new LicenseStep(this);
    FirstStep firstStep = new FirstStep(this);
    currentStep = firstStep;
    firstStep.nextStep = licenseStep;
    licenseStep.priorStep = firstStep;

    CertificateStep certStep = new CertificateStep(this);
    licenseStep.setStepAfterSection(certStep);

    ModuleContentStep moduleContentStep = new ModuleContentStep(this);
    certStep.setStepAfterSection(moduleContentStep);

    StationStep stationStep = new StationStep(this);
    moduleContentStep.nextStep = stationStep;
    stationStep.priorStep = moduleContentStep;

    LexiconStep lexiconStep = new LexiconStep(this);
    stationStep.setStepAfterSection(lexiconStep);

    ModuleStep moduleStep = new ModuleStep(this);
    lexiconStep.setStepAfterSection(moduleStep);

    DistStep distStep = new DistStep(this);
    moduleStep.setStepAfterSection(distStep);

    TcpIpStep tcpIpStep = new TcpIpStep(this);
    distStep.nextStep = tcpIpStep;
    tcpIpStep.priorStep = distStep;

    SystemPasswordStep sysPassStep = new SystemPasswordStep(this);
    tcpIpStep.nextStep = sysPassStep;
    sysPassStep.priorStep = tcpIpStep;

    AuthStep authStep = new AuthStep(this);
    sysPassStep.nextStep = authStep;
    authStep.priorStep = sysPassStep;

    ReviewStep reviewStep = new ReviewStep(this);
    authStep.setStepAfterSection(reviewStep);
  }

  public boolean isCanceled()
  {
    // Reports the canceled flag to code that takes this model as an ICancelHint.
    return canceled;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @return the wizard title.
   */
  @Override
  public String getTitle()
  {
    // The title text is formatted with the remote host's display name as its only argument.
    return lex.getText("CommissioningWizard.title", new Object[] { daemonSession.getRemoteHost().getNavDisplayName(null) });
  }

  public boolean cancel()
  {
    // ask user to confirm if the current step wants a prompt
    if (getCurrentStep().showCancelPrompt())
    {
      // Cancel the Wizard? (4 is the yes result)
      if (BDialog.confirm(getWizard(),
                        lex.getText("CommissioningWizard.cancel.title"),
                        lex.getText("CommissioningWizard.cancel.message")) != 4)
      {
        // A declined confirmation leaves the wizard open without asking the step.
        return false;
      }
    }

    // the current step may refuse the cancel
   if (getCurrentStep().cancel())
   {
     // cancel any outstanding session tasks
     sessionTaskHandler.cancelAllTasks();
     // Outstanding session tasks are cancelled only after the current step agrees to cancel.
     return true;
   }
   else
   {
     return false;
   }
  }

  @Override
  public void setWizard(BWizard wizard)
  {
    // The task handler and the owner are re-pointed from the constructor's widget to the wizard
    // itself.
    super.setWizard(wizard);

    this.sessionTaskHandler.setOwner(wizard);

    this.owner = wizard;
  }

  //
  // hasNoSteps
  //
  @Override
  public boolean hasNoSteps()
  {
    // Returns true when the current step and every step after it report isSkipped(). A null
    // current step also gives true.
    CommissioningWizardStep cur = currentStep;
    while (cur != null && cur.isSkipped())
      cur = cur.nextStep;
    return (cur == null);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Operations
  ///////////////////////////////////////////////////////////////////////////

  public void init()
  {
    // read the host's auth info
    try
    {
      // The nested AuthServlet message asks the host's "auth" servlet for XML auth info.
      InputStream is = daemonSession.getInputStream(new CommissioningWizardModel.AuthServlet(), "text/xml");
      XParser xp     = XParser.make(is);
      authInfo                = xp.parse();
    }
    catch (Exception ex)
    {
      // Any read or parse failure is rethrown unchecked, so init() declares no checked exceptions.
      throw new BajaRuntimeException(ex);
    }

    XElem authEl = authInfo.elem("auth");
    authMethod = authEl.get("type");
    stationIsAdmin = authEl.getb("stationIsAdmin", true);

    //if not reported, native auth defaults to supported on Windows hosts
    try
    {
      // If the platform lookup throws, native auth is treated as unsupported.
      nativeAuthSupported = authEl.getb("nativeAuthSupported", getPlatform().getOsPart().getPartName().toLowerCase().startsWith("win"));
    }
    catch (Exception e)
    {
      nativeAuthSupported = false;
    }

    XElem group = authEl.elem("usergroup");
    if (group != null)
    {
      // The sid attribute is optional; a missing sid is passed as null.
      userGroup = new WinNtAccount(group.get("name"), group.get("sid", null));
    }

    group = authEl.elem("admingroup");
    if (group != null)
    {
      adminGroup = new WinNtAccount(group.get("name"), group.get("sid", null));
    }

    XElem user = authEl.elem("user");
    if (user != null)
    {
      {
        adminUser = user.get("name");
      }

      // Records whether the host still reports default credentials for this user; a missing
      // attribute means false.
      usingDefaultDigestCredentials = user.getb("default", false);
    }

    // start at the first step that isn't skipped
    CommissioningWizardStep nonSkippedStep = currentStep;
    while (nonSkippedStep != null && nonSkippedStep.isSkipped())
      nonSkippedStep = nonSkippedStep.nextStep;

    // back() and next() use the same update(0), enter(), update(step) order. The step is made
    // current with its widget and mode only after enter() has run.
    update(0);
    nonSkippedStep.enter();
    update(nonSkippedStep);
  }

  @Override
  public void back()
  {
    // Any failure while going back, including from checkBack or exit, is shown in an error dialog
    // rather than thrown.
    try
    {
      if (!getCurrentStep().checkBack())
        return;

      // Example: if the prior step is skipped, the walk continues to its own priorStep. If every
      // earlier step is skipped, lastStep ends null and the current step remains shown.
      CommissioningWizardStep lastStep = getCurrentStep().priorStep;
      // 1 is the back action
      if (lastStep != null && getCurrentStep().exit(1))
      {
        // skip over steps
        while (lastStep != null && lastStep.isSkipped())
          lastStep = lastStep.priorStep;

        if (lastStep != null)
        {
          update(0);
          lastStep.enter();
          update(lastStep);
        }
      }
    }
    catch (Throwable e)
    {
      BDialog.error(getWizard(), lex.getText("CommissioningWizard.error.dlgTitle"),
                                 lex.getText("CommissioningWizard.error.dlgMessage"),
                                 e);
    }
  }

  @Override
  public void next()
  {
    if (!getCurrentStep().checkNext())
      return;

    // checkNext runs on the calling thread. Leaving the old step and entering the new one run on a
    // separate thread, so slow step work does not hold the caller.
    new Thread("CommissioningWizard-next")
    {
      public void run()
      {
        // exit(2) runs before the skip walk. If every later step is skipped, the current step has
        // already been exited but stays current.
        CommissioningWizardStep newStep = getCurrentStep().nextStep;

        // 2 is the next action
        if (newStep != null && getCurrentStep().exit(2))
        {
          // skip over steps which are not needed
          while (newStep != null && newStep.isSkipped())
            newStep = newStep.nextStep;

          if (newStep != null)
          {
            update(0);
            newStep.enter();
            update(newStep);
          }
        }
      }
    }.start();
  }

  /**
   * Finish the wizard
   * @return true if should exit
   */
  public boolean finish()
  {
    // 4 is the finish action
    if (getCurrentStep().exit(4))
    {
      // Unless noChanges is set, the finish dialog opens before any reconnect.
      if (!noChanges)
        FinishPane.openDialog(this);

      // reconnect to the daemon
      if (reconnectOnFinish && shell != null)
        shell.hyperlink(BOrd.make(daemonSession.getAbsoluteOrd(), "view:platDaemon:PlatformAdministration"));
      // Returning true tells the caller the wizard should close; false means the current step
      // refused to exit.
      return true;
    }
    return false;
  }

  public CommissioningWizardStep getCurrentStep()
  {
    return currentStep;
  }

  public void update(CommissioningWizardStep step)
  {
    // Setting the current step here is what makes later back(), next() and cancel() act on this
    // step.
    currentStep = step;
    update(step.getWidget(), step.getMode());
  }

  @Override
  public Size getPreferredSizeOfSteps()
  {
    // Every step is sized at a fixed 680 by 480.
    return new Size(680, 480);
  }

  public BAppSurrogate[] getSurrogates()
  {
    // Surrogates are fetched once; later calls return the same array without refreshing status.
    if (surrogates == null)
    {
      try
      {
        surrogates = new SessionSurrogates(daemonSession).getAll();

        for (int i = 0; i < surrogates.length; ++i)
        {
          // Failed and halted both count as halted. A surrogate is checked for running only when
          // it is neither failed nor halted.
          if (surrogates[i].getAppStatus() == BStationStatus.failed || surrogates[i].getAppStatus() == BStationStatus.halted)
            anyAppHalted = true;
          else if (surrogates[i].isAppRunning())
            anyAppRunning = true;
        }
      }
      catch (RuntimeException e)
      {
        // Runtime exceptions pass through unchanged, while checked ones are wrapped in
        // BajaRuntimeException.
        throw e;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    return surrogates;
  }

  /**
   * Get the remote daemon platform
   */
  public BRemoteDaemonPlatform getPlatform() throws Exception
  {
    // BRemoteDaemonPlatform.make is called on every invocation, with the session and this model's
    // task handler.
    return BRemoteDaemonPlatform.make(daemonSession, sessionTaskHandler);
  }

  public int getLicenseAction()
  {
    return licenseAction;
  }

  public void setLicenseAction(int action)
  {
    // Setting the same action again keeps the caches. Example: switching from file to online
    // clears the license versions, both module scenarios and the solution so they are rebuilt from
    // the portal sync.
    if (licenseAction != action)
    {
      licenseAction = action;
      //invalidate any cached fields that rely on the licenseAction
      newLicenseVersion = null;
      maxCoreVersion = null;

      initialScenario = null;
      moduleScenario = null;
      moduleScenarioHasDists = false;

      solution = null;
    }
  }

  public LicenseSync getFileLicenseSync()
  {
    return fileLicenseSync;
  }

  public void setFileLicenseSync(LicenseSync sync)
  {
    // Replacing the file sync clears only the two version caches. The module scenarios and
    // solution are left as they were.
    fileLicenseSync = sync;
    //invalidate any cached fields that rely on the FileLicenseSync
    newLicenseVersion = null;
    maxCoreVersion = null;
  }

  public Version getNewLicenseVersion()
  {
    // For the file, online and database actions, the chosen sync's toAdd list is searched first,
    // then toUpdate. The first license whose vendor matches the name compared below gives the
    // version. Any other action returns currentLicenseVersion.
    if (newLicenseVersion == null)
    {
      LicenseSync actionSync;
      switch (licenseAction)
      {
        case INSTALL_FROM_FILE_ACTION:
          actionSync = fileLicenseSync;
          break;
        case INSTALL_FROM_ONLINE_ACTION:
          actionSync = portalLicenseSync;
          break;
        case INSTALL_FROM_DB_ACTION:
          actionSync = dbLicenseSync;
          break;
        default:
          return currentLicenseVersion;
      }

      // The action's sync is dereferenced without a null check, so a sync must be set before its
      // action is chosen.
      for (int i = 0; i < actionSync.toAdd.size(); i++)
      {
        LicenseInfo info = (LicenseInfo)actionSync.toAdd.get(i);
        if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium"))
          return info.vendorLicense.getVersion();
      }
      for (int i = 0; i < actionSync.toUpdate.size(); i++)
      {
        LicenseInfo info = (LicenseInfo)actionSync.toUpdate.get(i);
        if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium"))
          return info.vendorLicense.getVersion();
      }

      //no tridium license in the sync, fall back to the current version
      newLicenseVersion = currentLicenseVersion;
    }

    return newLicenseVersion;
  }

  public boolean acceptInstallable(BInstallable inst)
  {
    //a system property bypasses the license version check
    if ("true".equals(System.getProperty("niagara.commissioning.ignoreLicenseVersion")))
      return true;

    try
    {
      //queried in more than one branch; call once here
      Version maxCoreVersion = getMaxCoreVersion();

      if (inst.getInstallableName().startsWith("nre-core") || inst.getInstallableName().equals("baja"))
      {
        //any version below the next minor version of the license is allowed,
        //example: if the license's core version is 3.6, nre-core-3.6.3.* and baja-3.6.8.*
        //are accepted because both are less than 3.7
        if (inst.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
        {
          // Example: with a 3.6 license, maxCoreVersion is 3.7, so nre-core 3.7.0 is rejected.
          return false;
        }
      }
      else if ("oracle-jre-compact3-qnx-ppc".equals(inst.getInstallableName()) && !daemonSession.getHostProperties().getIsNpsdk() && "ppc".equals(daemonSession.getHostProperties().getHostArch()))
      {
        // This branch applies only to the named JRE installable on non-npsdk ppc hosts.
        boolean foundJreLicense = false;

        //Check the new licenses if any are being installed, else the current ones
        Array infos = new Array(LicenseInfo.class);
        // With NO_LICENSE_ACTION no case matches, actionSync stays null, and the host's current
        // licenses are checked instead.
        LicenseSync actionSync = null;

        switch (licenseAction)
        {
          case INSTALL_FROM_FILE_ACTION:
            actionSync = fileLicenseSync;
            break;
          case INSTALL_FROM_ONLINE_ACTION:
            actionSync = portalLicenseSync;
            break;
          case INSTALL_FROM_DB_ACTION:
            actionSync = dbLicenseSync;
            break;
        }

        if (actionSync != null)
        {
          infos.addAll(actionSync.toAdd);
          infos.addAll(actionSync.toUpdate);
        }
        else
        {
          infos.addAll(currentLicenses);
        }


        for (int i = 0; i < infos.size(); i++)
        {
          LicenseInfo info = (LicenseInfo)infos.get(i);
          if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium"))
          {
            // A license qualifies only if its vendor matches and it has an unexpired jre8qnx
            // feature.
            Feature jreFeature = info.vendorLicense.getFeature("jre8qnx");
            if (jreFeature != null && !jreFeature.isExpired())
            {
              foundJreLicense = true;
              break;
            }
          }
        }

        if (!foundJreLicense)
        {
          // The flag stays set after later successful checks; this method never clears it.
          failedVMLicenseCheck = true;
          log.trace("Can not install installable '" + inst.getInstallableName() + "' with selected license, installable '" + inst.getInstallableName() + "' requires license feature 'jre8qnx'");
          return false;
        }

        // Once the license is found, this installable is accepted without the core version check.
        return true;
      }
      else if (inst instanceof BDistribution && BPart.matchesName(inst.getInstallableFileName(), getPlatform().getConfigDistFileName()))
      {
        // For a distribution matching the platform's config dist file name, only its NRE
        // dependency is checked against maxCoreVersion.
        BDependency[] deps = inst.getAllDependencies();
        BDependency nre = null;
        for (int i = 0; i < deps.length; i++)
        {
          if (deps[i].getPartType() == BNrePart.TYPE)
          {
            nre = deps[i];
            break;
          }
        }

        //If we don't find an NRE, assume it is fine and continue
        if (nre == null)
          return true;

        // Example: with a 3.8 license, maxCoreVersion is 3.9; an NRE dependency at 3.9.0 is
        // rejected, while one at 3.8.x is accepted.
        if (nre.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
        {
          return false;
        }
        else
        {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, such as a platform lookup error, rejects the installable.
      e.printStackTrace();
      return false;
    }

    // Installables matching none of the branches above are accepted.
    return true;
  }

  public Version getMaxCoreVersion()
  {
    if (maxCoreVersion == null)
    {
      // This goes through getNewLicenseVersion, so it follows the current licenseAction and sync.
      Version newLicenseVersion = getNewLicenseVersion();

      if (newLicenseVersion == null)
      {
        // With no license version, the limit is ZERO, so core installables whose version compares
        // at or above zero are rejected.
        maxCoreVersion = Version.ZERO;
      }
      else
      {
        // Only major and minor are kept and the minor is incremented. Example: license version
        // 3.8.38 gives a maximum of "3.9".
        maxCoreVersion = new Version(newLicenseVersion.major() + "." + (newLicenseVersion.minor() + 1));
      }
    }

    return maxCoreVersion;
  }

  /**
   * Message requesting the host's auth info.
   */
  class AuthServlet
    extends DaemonMessage
  {
    /**
     * The name sent with the message selects the host servlet that returns auth info as XML.
     */
    public String getServletName()
    {
      return "auth";
    }
  }
}
