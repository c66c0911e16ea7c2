/*
 * Drives the R2 commissioning or decommissioning wizard against one daemon session, holding the
 * chain of steps and the choices those steps share. The constructor builds either a fixed install
 * chain, linked through setStepAfterSection, or a single decommissioning start step. init and back
 * move currentStep along the priorStep/nextStep links and pass over any step whose isSkipped is
 * true. The package-visible fields are the shared record that steps read and write about what to
 * install or delete. next hands the forward move to a closure, and cancel lets the current step
 * veto before all session tasks are cancelled.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BR2StationSurrogate;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.Size;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class R2CommissioningWizardModel extends WizardModel implements ICancelHint
{

  /**
   * Constructor
   */
  public R2CommissioningWizardModel(BWidget owner, BDaemonSession daemonSession, boolean install) throws Exception
  {
    this.owner = owner;
    // The shell is looked up from the original owner and kept even after setWizard replaces owner;
    // finish only hyperlinks when it is non-null.
    shell = BWbShell.getWbShell(this.owner);
    sessionTaskHandler = new DaemonSessionTaskHandler(this.owner);

    this.daemonSession = daemonSession;
    this.install = install;
    
    if (install)
    {
      FilePath r2Path = new FilePath("/niagara/niagaraR2");
      BDaemonDirectoryStore r2Store = null;
      try
      {
        r2Store =
          BDaemonDirectoryStore.make(daemonSession.getFileSpace(), r2Path, false, false, false, null);
      }
      catch (Exception ex) { }
      // Any exception from make leaves r2Store null, so a failing lookup is recorded the same as
      // no R2 dist on the target.
      remoteNiagaraR2Exists = (r2Store != null);

      // Determine whether the clean step can be skipped
      skipCleanInstall = canSkipCleanStep();
          
      // Install chain order is first, clean, dist, local install, station, software, license,
      // lexicon, review; each setStepAfterSection call sets the section's last step's nextStep and
      // the new step's priorStep, so this order is what back and the skip walks follow.
      R2FirstStep first = new R2FirstStep(this);
      currentStep = first;

      R2CleanStep clean = new R2CleanStep(this);
      first.setStepAfterSection(clean);
      R2DistStep dist = new R2DistStep(this);
      clean.setStepAfterSection(dist);
      R2LocalInstallStep localInstall = new R2LocalInstallStep(this);
      dist.setStepAfterSection(localInstall);
      R2StationStep station = new R2StationStep(this);
      localInstall.setStepAfterSection(station);
      R2SoftwareStep software = new R2SoftwareStep(this);
      station.setStepAfterSection(software);
      R2LicenseStep license = new R2LicenseStep(this);
      software.setStepAfterSection(license);
      R2LexiconStep lexicon = new R2LexiconStep(this);
      license.setStepAfterSection(lexicon);
      lexicon.setStepAfterSection(new R2ReviewStep(this));
    }
    else
    {
      // Decommissioning builds no chain here; only this step is set as the starting point.
      currentStep = new R2DecommissioningFirstStep(this);
    }
  }

  /**
   * Gets the current step.
   */
  public R2CommissioningWizardStep getCurrentStep()
  {
    return currentStep;
  }

  /**
   * Updates the view to show the specified step.
   */
  public void update(R2CommissioningWizardStep newStep)
  {
    currentStep = newStep;
    // The wizard buttons come from the step's getMode bits (1 back, 2 next, 4 finish), so
    // currentStep is set before the view is refreshed.
    update(newStep.getWidget(), newStep.getMode());
  }

  public BAppSurrogate[] getSurrogates()
  {
    // Surrogates are fetched once and cached; if getAll throws, the field stays null and a later
    // call tries again.
    if (surrogates == null)
    {
      try
      {
        surrogates = (new SessionSurrogates(daemonSession)).getAll();
        
        // anyAppHalted and anyAppRunning are only set on the fetch that fills the cache and are
        // never cleared; a failed or halted app counts as halted and is not then checked for
        // running.
        for (int i=0; i< surrogates.length;  i++)
        {
          // Check to see if any app is halted and any is running
          if (surrogates[i].getAppStatus() == BStationStatus.failed ||
              surrogates[i].getAppStatus() == BStationStatus.halted)
            anyAppHalted = true;
          else if (surrogates[i].isAppRunning())
            anyAppRunning = true;
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        // Unchecked exceptions pass through unchanged while checked ones are wrapped, since the
        // method declares none.
        throw new BajaRuntimeException(e);
      }
    }

    return surrogates;
  }

  public BRemoteDaemonPlatform getPlatform()
    throws Exception
  {
    // A new platform object is made on every call, tied to this session and the shared task
    // handler.
    return BRemoteDaemonPlatform.make(daemonSession, sessionTaskHandler);
  }

  public void setWizard(BWizard wizard)
  {
    super.setWizard(wizard);

    // Retargeting the task handler and owner to the wizard makes later uses of them parent to the
    // wizard rather than the widget passed to the constructor.
    sessionTaskHandler.setOwner(wizard);

    owner = wizard;
  }
  
  /**
   * @return true if there are no steps.
   */
  public boolean hasNoSteps()
  {
    // Starts at currentStep, not the first step, and passes every step reporting isSkipped; true
    // means nothing unskipped remains ahead.
    R2CommissioningWizardStep cur = currentStep;
    while (cur != null && cur.isSkipped())
      cur = cur.nextStep;
    return cur == null;
  }

  /**
   * Determine whether the pre-clean step can be skipped.
   */
  private boolean canSkipCleanStep()
  {
    // Both directories must be empty for the clean step to be skippable, except that the modules
    // directory may still hold the three jar names allowed below, compared without case.
    BDaemonDirectoryStore ffs0nspace = null;
    BDaemonDirectoryStore ffs0njar = null;
    
    try
    {
      ffs0nspace = BDaemonDirectoryStore.make(daemonSession.getFileSpace(),
        REMOTE_AX_STATIONS_PATH, false, false, false, null);
      ffs0njar = BDaemonDirectoryStore.make(daemonSession.getFileSpace(),
        REMOTE_AX_MODULES_PATH, false, false, false, null);
    }
    catch (ConnectException cex)
    {
    }
    
    // A ConnectException leaves a store null, which is counted as empty; other exceptions from
    // make propagate out to the constructor.
    boolean ffs0nspaceEmpty, ffs0njarEmpty;
    
    if (ffs0nspace == null)
      ffs0nspaceEmpty = true;
    else
      ffs0nspaceEmpty = (new BDirectory(ffs0nspace).listFiles().length == 0);
    
    if (ffs0njar == null)
      ffs0njarEmpty = true;
    else
    {
      BIFile[] files = new BDirectory(ffs0njar).listFiles();
      if (files.length == 0)
        ffs0njarEmpty = true;
      else
      {
        // allow cryptoCore.jar, TridiumProvider.jar, or daemonCrypto.jar
        ffs0njarEmpty = true;
        String checkName = null;
        // Example: modules holding cryptoCore.jar and daemonCrypto.jar count as empty; adding
        // foo.jar sets false at that file and stops the scan.
        for (int i=0; i<files.length; ++i)
        {
          checkName = files[i].getFileName();
          if (!checkName.equalsIgnoreCase("cryptoCore.jar") &&
              !checkName.equalsIgnoreCase("TridiumProvider.jar") &&
              !checkName.equalsIgnoreCase("daemonCrypto.jar"))
          {
            ffs0njarEmpty = false;
            break;
          }
        }
      }
    }
    
    return ffs0njarEmpty && ffs0nspaceEmpty;
  }

  /**
   * Gets whether the operation was canceled.
   */
  public boolean isCanceled()
  {
    return canceled;
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#init
   */
  public void init()
  {
    R2CommissioningWizardStep cur = currentStep;
    while (cur != null && cur.isSkipped())
      cur = cur.nextStep;
    update(cur);
    // The first unskipped step from the start is shown with update before enter runs, the same
    // order back uses.
    cur.enter();
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#getTitle
   */
  public String getTitle()
  {
    // Picks R2CommissioningWizard.title or R2CommissioningWizard.delete.title and passes the
    // remote host's display name as the first argument.
    return lex.getText("R2CommissioningWizard." + ( install ? "" : "delete." ) + "title", new Object[] { daemonSession.getRemoteHost().getNavDisplayName(null) });
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#getPreferredSizeOfSteps
   */
  public Size getPreferredSizeOfSteps()
  {
    return new Size(680, 480);
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#back
   */
  public void back()
  {
    try
    {
      // checkBack can veto before anything changes; exit(1) then lets the step refuse, and only
      // after both pass does the walk through priorStep links pass over skipped steps.
      if (!getCurrentStep().checkBack())
        return;

      R2CommissioningWizardStep pv = getCurrentStep().priorStep;
      if (pv == null || !getCurrentStep().exit(1))
        return;

      R2CommissioningWizardStep cur = pv;
      while (cur != null && cur.isSkipped())
        cur = cur.priorStep;

      if (cur == null)
        return;

      update(cur);
      cur.enter();
    }
    catch (Throwable e)
    {
      // Any throwable from the step hooks is reported in an error dialog instead of propagating
      // out of the back action.
      BDialog.error(getWizard(), lex.getText("R2CommissioningWizard.error.dlgTitle"), lex.getText("R2CommissioningWizard.error.dlgMessage"), e);
    }
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#next
   */
  public void next()
  {
    if (!getCurrentStep().checkNext())
      return;

    // After checkNext passes, the forward move is handed to a closure started with this model
    // rather than done inline.
    new R2CommissioningWizardModelClosure(this).start();
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#finish
   */
  public boolean finish()
  {
    // exit(4) signals leaving by finish; a false result keeps the wizard open.
    if (!getCurrentStep().exit(4))
      return false;

    if ( install )
    {
      // An install with noChanges set closes without the finish pane, while decommissioning always
      // shows its own pane.
      if (!noChanges)
        R2FinishPane.openDialog(this);
    }
    else
    {
      R2DecommissioningFinishPane.openDialog(this);
    }

    // When reconnectOnFinish is set, the shell opens the PlatformAdministration view on this same
    // daemon session's ord.
    if (reconnectOnFinish && shell != null)
      shell.hyperlink(BOrd.make(daemonSession.getAbsoluteOrd(), "view:platDaemon:PlatformAdministration"));

    return true;
  }

  /**
   * @see javax.baja.ui.wizard.WizardModel#cancel
   */
  public boolean cancel()
  {
    // The confirm dialog is shown only when the step asks for it; any result other than 4 aborts
    // the cancel.
    if (getCurrentStep().showCancelPrompt())
    {
      if (BDialog.confirm(
        getWizard(),
        lex.getText("R2CommissioningWizard.cancel.title"),
        lex.getText("R2CommissioningWizard.cancel.message")) != 4)
      {
        return false;
      }
    }

    if (!getCurrentStep().cancel())
      return false;

    // Tasks are cancelled only after the step's own cancel agrees, so a vetoing step leaves
    // running tasks alone.
    sessionTaskHandler.cancelAllTasks();
    return true;
  }
  
  /***************************************************************************
   * Attributes
   **************************************************************************/

  BWidget owner = null;

  BWbShell shell = null;

  BDaemonSession daemonSession = null;

  /**
   * When true, finish skips the install finish pane.
   */
  boolean noChanges = false;
  
  DaemonSessionTaskHandler sessionTaskHandler = null;

  /**
   * Read by finish to decide whether to open the platform administration view.
   */
  boolean reconnectOnFinish = false;

  //Whether there is an existing Niagara R2 dist on the target
  boolean remoteNiagaraR2Exists = false;

  //The install scenario
  InstallScenario installScenario = null;

  //Whether the clean steps can be skipped
  boolean skipCleanInstall = false;

  //Files to be deleted
  Array filesToDelete = new Array(BIFile.class);

  //The install scenario for the distribution
  InstallScenario distSolution = null;

  //Whether the selected distribution is skipped
  boolean skipR2DistInstall = false;

  //Whether to show skip local install options
  boolean skipSelectLocalInstall = false;

  //Whether to skip software installation
  boolean skipSoftwareInstall = false;

  //Modules to be installed
  Array modulesToInstall = new Array(BDirectory.class);
  
  //Whether to skip installation of the station
  boolean skipStationInstall = false;

  //Directory to install station content from
  BDirectory r2StationDir = null;

  //Name of station to create during install
  String targetR2StationName = null;

  //Whether to auto start on finish
  boolean autoStart = true;
  
  //Whether to restart on failure
  boolean restartOnFailure = true;

  //The parent directory where targetR2StationName directory will be created
  BDirectory targetR2StationsRoot = null;

  BR2StationSurrogate r2StationSurrogate = null;
  
  //Stations to be deleted
  Array stationsToDelete = new Array(BR2StationSurrogate.class);

  //Whether to skip license installation
  boolean skipLicenseInstall = true;
  /**
   * Paired with skipLicenseInstall above, which starts true, so R2FirstStep.enter shows the
   * license box unchecked until the user changes it.
   */
  Array licensesToInstall = new Array(BIFile.class);

  //Whether to skip lexicon installation
  boolean skipLexiconInstall = false;
  Array lexiconsToInstall = new Array(BDirectory.class);

  //Whether or not the install was canceled
  boolean canceled = false;

  /**
   * Chooses the step chain, title key and finish pane; fixed at construction.
   */
  private boolean install = false;
  
  /**
   * Cache filled by getSurrogates.
   */
  private BAppSurrogate[] surrogates = null;

  /**
   * Step whose widget the wizard shows; changed only through update.
   */
  private R2CommissioningWizardStep currentStep = null;

  /**
   * Set by getSurrogates when any app is failed or halted.
   */
  public boolean anyAppHalted = false;

  /**
   * Set by getSurrogates when an app that is not failed or halted is running.
   */
  public boolean anyAppRunning = false;

  /** The AX stations directory */
  public static FilePath REMOTE_AX_STATIONS_PATH =
    new FilePath("/ffs0/niagara/stations");

  /** The AX modules directory */
  public static FilePath REMOTE_AX_MODULES_PATH =
    new FilePath("/ffs0/niagara/modules");
  
  /* Lexicon */
  public static Lexicon lex = Lexicon.make("platDaemon");

  /**
   * Message to set the niagaraR2Enabled property of the daemon
   *
   */
  static class SetR2EnabledMessage extends XmlResponseMessage
  {
    boolean value = false;

    public SetR2EnabledMessage(boolean value)
    {
      super();
     
      this.value = value;
    }

    public String getMessageString()
    {
      // The boolean is appended as the literal true or false, e.g.
      // updatedaemon?niagaraR2Enabled=true.
      return "updatedaemon?niagaraR2Enabled=" + value;
    }
  }

}
