/*
 * Model for the distribution install wizard. It holds the state that steps read and write
 * (distribution, scenarios, flags, owner, task handler) and moves through a linked chain of
 * DistInstallWizardStep objects. Construction builds the DependenciesStep, whose constructor runs
 * the dependency analysis and links the later steps. init, next and back each advance past skipped
 * steps before calling update and enter. finish opens FinishDistInstall once the current step
 * exits and canFinish is true.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;

public class DistInstallWizardModel extends WizardModel
{
  public DistInstallWizardModel(BWidget owner, BDistribution dist, BDaemonSession session)
    throws Exception
  {
    // Owner, session, task handler and distribution must all be set before DependenciesStep is
    // built, because its constructor calls getOwner, getDistribution, getTaskHandler and
    // getPlatform.
    this.owner = owner;
    this.session = session;
    surrogates = new SessionSurrogates(session);
    sessionTaskHandler = new DaemonSessionTaskHandler(this.owner);
    setDistribution(dist);
    depStep = new DependenciesStep(this);
    currentStep = depStep;
  }

  public String getTitle()
  {
    return BDaemonSessionView.lexicon.getText("DistInstallerWizard.title");
  }

  public boolean cancel()
  {
    // && short-circuits, so the step's cancel runs only after the user answers yes, and the result
    // is also stored for isCanceled.
    isCanceled = BDialog.confirm(getWizard(),
               BDaemonSessionView.lexicon.getText("DistInstallerWizard.cancel.title"),
               BDaemonSessionView.lexicon.getText("DistInstallerWizard.cancel.message")) == BDialog.yes
               && getCurrentStep().cancel();

    return isCanceled;
  }

  public boolean hasNoSteps()
  {
    // Returns true when the current step and every step after it are skipped, for example when the
    // dependencies step is skipped and nothing is linked after it.
    DistInstallWizardStep step = currentStep;
    while (step != null && step.isSkipped())
    {
      step = step.getNextStep();
    }
    return (step == null);
  }

  public void init()
  {
    try
    {
      // The registry is initialised with the task handler before the first visible step is
      // entered.
      LocalInstallableRegistry.getInstance().init(sessionTaskHandler);
      
      DistInstallWizardStep step = currentStep;
      while (step != null && step.isSkipped())
      {
        step = step.getNextStep();
      }
      update(step);
      step.enter();
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void back()
  {
    DistInstallWizardStep step = getCurrentStep().getPriorStep();
    // exit is called on the current step only when a prior step exists, and a false result keeps
    // the wizard where it is.
    if (step != null && getCurrentStep().exit())
    {
      while (step != null && step.isSkipped())
      {
        step = step.getPriorStep();
      }
      if (step != null)
      {
        update(step);
        step.enter();
      }
    }
  }

  public void next()
  {
    DistInstallWizardStep step = getCurrentStep().getNextStep();
    // Forward counterpart of back, following next links instead of prior ones.
    if (step != null && getCurrentStep().exit())
    {
      while (step != null && step.isSkipped())
      {
        step = step.getNextStep();
      }
      if (step != null)
      {
        update(step);
        step.enter();
      }
    }
  }

  public boolean finish()
  {
    // exit runs first, and canFinish is consulted only when exit returns true.
    if (getCurrentStep().exit() && canFinish())
    {
      try
      {
        new FinishDistInstall(this).open();
      }
      catch(RuntimeException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    return true;
  }

  private DistInstallWizardStep getCurrentStep()
  {
    return currentStep;
  }

  public void update(DistInstallWizardStep step)
  {
    // currentStep is updated before the widget and mode are passed on, so getMode is evaluated
    // afresh at each transition.
    this.currentStep = step;
    update(step.getWidget(), step.getMode());
  }

  public Size getPreferredSizeOfSteps()
  {
    return new Size(450, 300);
  }

  public void setWizard(BWizard wizard)
  {
    // From here on, the task handler and owner point at the wizard, while earlier code such as
    // DependenciesStep used the widget given to the constructor.
    super.setWizard(wizard);
    sessionTaskHandler.setOwner(wizard);
    owner = wizard;
  }

  public BWidget getOwner()
  {
    return owner;
  }

  public DependenciesStep getDependenciesStep()
  {
    return depStep;
  }

  public DaemonSessionTaskHandler getTaskHandler()
  {
    return sessionTaskHandler;
  }

  public BDaemonSession getSession()
  {
    return session;
  }

  public BDaemonPlatform getPlatform()
  {
    try
    {
      // A new remote platform is made on each call from the session and the task handler, and
      // checked exceptions are wrapped.
      BDaemonPlatform retval = BRemoteDaemonPlatform.make(session, getTaskHandler());
      return retval;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public BDirectory getDistDir()
  {
    return distDir;
  }

  public void setDistDir(BDirectory dir)
  {
    distDir = dir;
  }

  public boolean useWorkbenchPaths()
  {
    return useWorkbenchPaths;
  }

  public void setUseWorkbenchPaths(boolean useWorkbenchPaths)
  {
    this.useWorkbenchPaths = useWorkbenchPaths;
  }

  public BDistribution getDistribution()
  {
    return dist;
  }

  public void setDistribution(BDistribution dist)
  {
    this.dist = dist;
  }

  public void setRequiredScenario(InstallScenario requiredScenario)
  {
    this.requiredScenario = requiredScenario;
  }

  public InstallScenario getRequiredScenario()
  {
    return requiredScenario;
  }

  public void setUpgradeScenario(InstallScenario scenario)
  {
    this.upgradeScenario = scenario;
  }

  public void setAvailableUpgrades(BInstallable[] upgrades)
  {
    this.availableUpgrades = upgrades;
  }

  public BInstallable[] getAvailableUpgrades()
  {
    return availableUpgrades;
  }

  public InstallScenario getUpgradeScenario()
  {
    return upgradeScenario;
  }

  public InstallScenario getInstallScenario()
  {
    // Picks the upgrade scenario when installUpgrades is set and the required scenario otherwise.
    return installUpgrades() ? getUpgradeScenario() : getRequiredScenario();
  }

  public void setInstallUpgrades(boolean install)
  {
    installUpgrades = install;
  }

  public boolean installUpgrades()
  {
    return installUpgrades;
  }

  public boolean isCanceled()
  {
    return isCanceled;
  }

  public void setUpdateTcpIp(boolean updateTcp)
  {
    this.updateTcpIp = updateTcp;
  }

  public boolean updateTcpIp()
  {
    return updateTcpIp;
  }

  public long getProcessingFlags()
  {
    // Reads from whichever scenario getInstallScenario selects.
    return getInstallScenario().getProcessingFlags();
  }

  public void setCanFinish(boolean finish)
  {
    this.canFinish = finish;
  }

  public boolean canFinish()
  {
    return canFinish;
  }

  public BAppSurrogate[] getAppSurrogates()
    throws AuthenticationException
  {
    try
    {
      // A ConnectException yields null rather than an array, while AuthenticationException
      // propagates to the caller.
      return surrogates.getAll();
    }
    catch(ConnectException e)
    {
      return null;
    }
  }

  public static final FilePath DEFAULT_MODULE_PATH = new FilePath("!modules");
  public static final FilePath DEFAULT_DIST_PATH = new FilePath("!sw");

  private DistInstallWizardStep currentStep;
  private DependenciesStep depStep;
  /**
   * Stays false until DependenciesStep finds a scenario that can be committed.
   */
  private boolean canFinish = false;

  private BDaemonSession session;
  private BDistribution dist;
  private InstallScenario requiredScenario;
  private InstallScenario upgradeScenario;
  private BInstallable[] availableUpgrades;
  private boolean installUpgrades = false;
  private SessionSurrogates surrogates;
  private BWidget owner;
  private BDirectory distDir = null;
  private boolean useWorkbenchPaths = true;

  private DaemonSessionTaskHandler sessionTaskHandler;
  private boolean updateTcpIp = false;
  private boolean isCanceled = false;

  public static final BImage wizImage = BImage.make("module://icons/x32/modules.png");
}
