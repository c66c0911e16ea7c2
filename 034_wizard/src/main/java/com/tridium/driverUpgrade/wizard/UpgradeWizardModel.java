package com.tridium.driverUpgrade.wizard;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.license.LicenseInfo;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.gx.Size;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbShell;

/**
 * The model for the driver upgrade wizard.
 */
public class UpgradeWizardModel 
     extends WizardModel
     implements ICancelHint
{

///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////
 
  /**
   * Constant for default platform port in wizard
   */
  private static final int DEFAULT_PLATFORM_PORT = 3011;

  /**
   * Constant for default station port in wizard
   */
  private static final int DEFAULT_STATION_PORT = 1911;

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  /**
   * Corresponding language pack
   */
  public static final Lexicon LEX = Lexicon.make("driverUpgrade");
  
  /**
   * Minimum Niagara version required of a security license.
   */
  public static final Version NIAGARA_VERSION = new Version("3.6");
  
  /**
   * Owner widget
   */
  public BWidget owner;
  
  /**
   * Wizard context
   */
  public Context cx;

  /**
   * True if the wizard was canceled
   */
  public boolean canceled;
  
  /**
   * Current step
   */
  public BUpgradeWizardStep currentStep;
  
  /**
   * Target host
   */
  public BIpHost host;

  /**
   * Platform username and password
   */
  public BUsernameAndPassword platformCredentials;
  
  /**
   * Station username and password
   */
  public BUsernameAndPassword stationCredentials;
  
  /**
   * Platform port
   */
  public BInteger platformPort;
  
  /**
   * Station port
   */
  public BInteger stationPort;
  
  /**
   * Platform object
   */
  public BDaemonPlatform platform;
  
  /**
   * Backup path
   */
  public FilePath backupPath;
  
  /**
   * List of upgrades
   */
  public Array upgrades;
  
  /**
   * Install solution.
   */
  public InstallScenario solution;

  /**
   * Install solution for the upgrade.
   */
  public InstallScenario upgradeSolution;

  /**
   * Directory for stations
   */
  public BDirectory[] stationDirs;
  
  /**
   * Selected station
   */
  public int selectedStation;
  
  /**
   * Bog file
   */
  public BBogFile bogFile;
  
  /**
   * Daemon session.
   */
  public BDaemonSession daemonSession;
  
  /**
   * Brand id
   */
  String brandId;
  
  /**
   * An array of current licenses
   */
  Array currentLicenses;

  /**
   * Version of the current licenses
   */
  Version currentLicenseVersion;
  
  /**
   * true to skip security license check.
   */
  boolean skipLicense;
  
  /**
   * True if the user can choose to skip the security license
   * check.
   */
  boolean canSkipLicense;
  
  /**
   * Ord of the conversion job.
   */
  public BOrd conversionJobOrd;

///////////////////////////////////////////////////////////////
// Overrides
///////////////////////////////////////////////////////////////

  /**
   * Get wizard context
   */
  public Context getContext()
  {
    return cx;
  }
  
  /**
   * Get owner widget
   */
  public BWidget getOwner()
  {
    return owner;
  }
  
  /**
   * Get current step
   */
  public BUpgradeWizardStep getCurrentStep()
  {
    return currentStep;
  }
  
  /**
   * If possible, move one step back
   */
  public void back()
  {
    try
    {
      if(!getCurrentStep().checkBack()) return;  // cancel this event
      
      BUpgradeWizardStep next = getCurrentStep().priorStep;
      if(next != null && getCurrentStep().exit(1))
      {
        // skip over steps that are marked as skipped
        while(next!=null && next.isSkipped()) next = next.priorStep;

        if(next!=null)
        {
          this.update(next);
          next.enter();
        }
      }
    }
    catch(Throwable e)
    {
      BDialog.error(this.getWizard(), LEX.getText("UpgradeWizard.error.dlgTitle"), LEX.getText("UpgradeWizard.error.dlgMessage"), e);
    }
  }
  
  /**
   * Get wizard's title
   */
  public String getTitle()
  {
    return LEX.getText("UpgradeWizard.title");
  }
  
  /**
   * Initialize this wizard.
   */
  public void init()
  {
    BUpgradeWizardStep cur;
    // Starts from the first step, which the constructor set, and moves past any skipped steps.
    // This throws if every step is skipped, because cur ends as null.
    for(cur = this.currentStep; cur!=null && cur.isSkipped(); cur = cur.nextStep) {}

    this.update(cur);
    cur.enter();
  }
  
  /**
   * If possible, move one step forward
   */
  public void next()
  {
   if(!getCurrentStep().checkNext()) return; // cancel this event

   // The step change runs off the calling thread, so next() returns before the step is entered.
   // Busy state is always cleared in the finally block, even when exit or enter throws.
   new Thread()
   {
     public final void run()
     {
      try
      {
        if(owner!=null) owner.enterBusy();
        
        BUpgradeWizardStep next = getCurrentStep().nextStep;
        // Exit code 2 marks a forward move. back() uses 1 and finish() uses 4.
        if(next != null && getCurrentStep().exit(2))
        {
          // skip over steps that are marked as skipped
          while(next!=null && next.isSkipped()) next = next.nextStep;
    
          if(next!=null)
          {
            // Unlike back(), this enters the next step before making it current. During enter(),
            // getCurrentStep() still returns the step being left.
            next.enter();
            update(next);
          }
        }
      }
      catch(Throwable e)
      {
        e.printStackTrace();
        BDialog.error(getWizard(), LEX.getText("UpgradeWizard.error.dlgTitle"), LEX.getText("UpgradeWizard.error.dlgMessage"), e);
      }
      finally
      {
        if(owner!=null) owner.exitBusy();
      }
    }
   }.start();
  }

  /**
   * Cancel this wizard
   */
  public boolean cancel()
  {
    if(getCurrentStep().showCancelPrompt())
    {
      int result = BDialog.confirm(this.getWizard(), LEX.getText("UpgradeWizard.cancel.title"), LEX.getText("UpgradeWizard.cancel.message"));

      // 4 is the "yes" answer
      if(result != 4) return false;
    }
    return getCurrentStep().cancel();
  }

///////////////////////////////////////////////////////////////
// Defaults
///////////////////////////////////////////////////////////////

  /**
   * Get a fox session using the station port, default
   * host, and station credentials
   */
  public BFoxSession foxSession()
  {
    return foxSession(
      this.host,
      this.stationPort.getInt(),
      this.stationCredentials.getUsername(), 
      this.stationCredentials.getPassword().getString()
    );
  }
  
  /**
   * Get a fox session using the station port, default
   * host, and supplied username/password
   */
  public BFoxSession foxSession(String newUser, String newPass)
  {
    return foxSession(
      this.host,
      this.stationPort.getInt(),
      newUser, newPass
    );
  }
  
  /**
   * Get a fox session for the default host, specified port
   * and supplied username/password
   */
  public BFoxSession foxSession(int port, String newUser, String newPass)
  {
    return foxSession(this.host, port, newUser, newPass);
  }
  
  /**
   * Get a fox session to specified host/port and for
   * supplied username/password
   */
  public BFoxSession foxSession(
    BIpHost host,
    int port,
    String newUser,
    String newPass
  )
  {
    return
      (BFoxSession)BFoxProxySession.make(
      host,
      port,
      newUser,
      newPass
    );
  }
  
  /**
   * Check to see if both entSecurity and intrusion licenses are valid
   * from the current daemon platform and vendor license.
   */
  public boolean isValidSecurityLicense(LicenseInfo li)
  {
    // Uses the connected platform's host id, so this throws if no platform has been set.
    return isValidSecurityLicense(li, platform.getHostId());  
  }

  /**
   * Check to see if both entSecurity and intrusion licenses are valid
   * for the given host id and vendor license.
   */
  public static boolean isValidSecurityLicense(LicenseInfo li, String platHost)
  {
    boolean isValid = false;
    // Every condition must hold. The vendor must be tridium, ignoring case; the license version
    // must be at least 3.6; both the entSecurity and intrusion features must be present; and the
    // host id must match exactly. A null license is invalid.
    if
    (
      li != null &&
      li.vendorLicense.getVendor().equalsIgnoreCase("tridium")   &&
      li.vendorLicense.getVersion().compareTo(NIAGARA_VERSION) >= 0 &&
      li.vendorLicense.getFeature("entSecurity") != null &&
      li.vendorLicense.getFeature("intrusion") != null &&
      li.vendorLicense.getHostId().equals(platHost)
    )
    {
      isValid = true;
    }
    return isValid;
  }
  
  /**
   * Finish this wizard
   */
  public boolean finish()
  {
    // The last step can refuse to finish. The conversion job prompt appears only after it agrees.
    if(this.getCurrentStep().exit(4) == false) return false;
    if(conversionJobOrd!=null)
    {
      BWbShell shell = BWbShell.getWbShell(owner);
      // 12 offers "yes" and "no"; 4 is the "yes" answer
      int response = BDialog.confirm(owner,
        LEX.getText("UpgradeWizard.conversionJob.dlgTitle"),
        LEX.getText("UpgradeWizard.conversionJob.dlgMessage"), 
        12);
        
      // Opens the conversion job only on a yes answer. The wizard finishes either way.
      if(response==4)
      {
        shell.hyperlink(conversionJobOrd);
      }
    }
    
    return true;
  }

  /**
   * Update to specified step
   */
  public void update(BUpgradeWizardStep newStep)
  {
    // update the current step.  This must happen before any updating of
    // the wizard screen through update(BUpgradeWizardStep, int).
    this.currentStep = newStep;

    // now update the screen through update(BUpgradeWizardStep, int)
    update(newStep, newStep.getMode());
  }
  
  /**
   * Get preferred size for steps.
   */
  public Size getPreferredSizeOfSteps()
  {
    // Fixed step size: 680 wide by 480 high.
    return new Size(680, 480);
  }
  
  /**
   * Get default platform port
   */
  public int getDefaultPlatformPort()
  {
    return DEFAULT_PLATFORM_PORT;  
  }

  /**
   * Get default station port
   */
  public int getDefaultStationPort()
  {
    return DEFAULT_STATION_PORT;  
  }
  
  /**
   * Returns true if the wizard was cancelled.
   */
  public boolean isCanceled()
  {
    return this.canceled;
  }
  
  /**
   * Get directory to use for upgrade purposes
   */
  public BDirectory getDirToUpgrade()
  {
    // Depends on stationDirs having been filled in, and on selectedStation being within its range.
    return stationDirs[selectedStation];
  }
  
  /**
   * Utility class loader, which returns an object class
   * based on a string name.
   *@param asArray true to return the named array class, or false to
   *return its component class.
   */
  static Class loadClass(String classname, boolean asArray)
  {
    try
    {
      // Loads the array type by name. With asArray false it returns the element type, so
      // "[Ljava.lang.String;" yields String.
      Class classType = Class.forName(classname);
      
      //return array class, or simple parameter class
      return (asArray ? classType : classType.getComponentType());
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is rethrown as an unchecked error, since these names are expected to
      // always resolve.
      throw new NoClassDefFoundError(msg);
    }
  }
  
  /**
   * Cached element classes for the upgrades and license arrays
   */
  static Class stringClass;
  static Class licenseInfoClass;
  
///////////////////////////////////////////////////////////////
// Initialization
///////////////////////////////////////////////////////////////

  /**
   * Initialize defaults
   */
  private final void initDefaults()
  {
    this.canceled = false;

    // clear out fields
    this.platformCredentials = new BUsernameAndPassword();
    this.stationCredentials  = new BUsernameAndPassword();
    this.platformPort = BInteger.make(DEFAULT_PLATFORM_PORT);
    this.stationPort  = BInteger.make(DEFAULT_STATION_PORT);
    this.platform = null;
    this.backupPath = null;
    // The element class is loaded once and cached in a static field that later models reuse.
    this.upgrades = new Array((stringClass == null ? stringClass = loadClass("[Ljava.lang.String;",false) : stringClass));
    this.solution = null;
    this.upgradeSolution = null;
    this.stationDirs = null;
    this.selectedStation = 0;
    this.bogFile = null;
    this.daemonSession = null;
    this.brandId = null;
    this.currentLicenses = new Array((licenseInfoClass == null ? licenseInfoClass = loadClass("[Lcom.tridium.platform.license.LicenseInfo;",false) : licenseInfoClass));
    this.currentLicenseVersion = null;
    this.skipLicense = false;
    // By default the user may skip the security license check, but skipping is not selected.
    this.canSkipLicense = true;
    this.conversionJobOrd = null;
  }
  
  /**
   * Initialize this wizard
   */
  public UpgradeWizardModel(BWidget owner, Context cx)
    throws Exception
  {
    // Initialize the defaults
    initDefaults();

    // Set some critical properties.
    this.owner = owner;
    this.cx = cx;

    // create the steps and their ordering
    BFirstStep firstStep    = new BFirstStep(this);
    // Steps are chained forward from the first step, which becomes current. init() later moves
    // past any skipped steps at the start.
    this.currentStep = firstStep;
    BConnectStep connectStep  = new BConnectStep(this);
    firstStep.setStepAfterSection(connectStep);
    BChooseBackupFilenameStep backupStep  = new BChooseBackupFilenameStep(this);
    connectStep.setStepAfterSection(backupStep);
    BProcessBogStep processBogStep   = new BProcessBogStep(this);
    backupStep.setStepAfterSection(processBogStep);
    BUpgradeReviewStep reviewStep  = new BUpgradeReviewStep(this);
    processBogStep.setStepAfterSection(reviewStep);
    BFinishStep finishStep   = new BFinishStep(this);
    reviewStep.setStepAfterSection(finishStep);
  }

}
