/*
 * Works out what else a distribution install needs and builds the rest of the install wizard's
 * step chain. All of the work runs in the constructor while an "analyzing" dialog is open and the
 * shell is busy. The constructor picks the base platform dependencies, solves an InstallScenario,
 * and then either shows why the scenario cannot be committed or stores it on the model and links
 * StopAppsStep and TcpIpStep after itself. The mode field set along the way is what getMode
 * reports to the wizard. isSkipped hides the step when only the distribution itself would be
 * installed.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;
import java.util.Iterator;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.xml.XElem;

public class DependenciesStep extends DistInstallWizardStep
{
  // wizard mode reported by getMode(): 0, 2 or 4
  private int mode = 0;
  /**
   * Set only when the scenario installs exactly one item, and the wizard model walks past skipped
   * steps.
   */
  private boolean skipped = false;

  public DependenciesStep(DistInstallWizardModel wizModel)
  {
    super(wizModel);

    // Opened before the analysis and closed in the finally block, so it goes away on success, on
    // an early return or on a throw.
    BDialog dialog = new BDialog(wizModel.getOwner(),
                                 getLexicon().getText("DependenciesStep.analyzing.title"),
                                 false,
          new BBorderPane(new BLabel(getLexicon().getText("DependenciesStep.analyzing.message"),
                                     BHalign.left), 10, 10, 10, 10));

    BWidgetShell shell = wizModel.getOwner().getShell();
    try
    {
      mode = 0;

      if (shell != null) shell.enterBusy();
      dialog.setBoundsCenteredOnOwner();
      dialog.open();

      BDistribution dist = getWizardModel().getDistribution();

      BDaemonPlatform platform = wizModel.getPlatform();
      // The distribution's new module content is used when it updates module content, and the
      // platform's current content otherwise. Only the current-platform dependency branch uses it.
      BModuleContent content = dist.getUpdateModuleContent() ?
        dist.getNewModuleContent() : platform.getModuleContent();

      BDependency[] basePlatformDeps;

      if (dist.getIsStandalone()) // standalone distributions carry no platform dependencies
      {
        basePlatformDeps = new BDependency[]{};
      }
      else
      {
        XElem updatedPlatformBog = dist.getUpdatedPlatformBog(platform);

        if (updatedPlatformBog == null) // no updated platform bog, depend on the current platform
        {
          basePlatformDeps = DependencyUtil.getPlatformDependencies(platform, content);
        }
        else  // otherwise depend on the modules of the updated platform bog
        {
          basePlatformDeps = DependencyUtil.getBogModuleDeps(updatedPlatformBog);
        }
      }

      // The solver receives the platform, the model's task handler, null, the base dependencies, a
      // one-element array holding the distribution, and the local registry.
      InstallScenario scenario =
        InstallScenario.solve(platform,
                              wizModel.getTaskHandler(),
                              null,
                              basePlatformDeps,
                              new BInstallable[]{wizModel.getDistribution()},
                              LocalInstallableRegistry.getInstance());

      if (!scenario.canCommit())
      {
        // Excluded installables take precedence over unmeetable dependencies. Either way finish is
        // disabled, and returning here leaves the model's required scenario unset.
        if (scenario.getExcludedInstallables().length > 0)
        {
          formatExcluded(scenario);
          mode = 0;
          wizModel.setCanFinish(false);
        }
        else
        {
          formatUnavailable(scenario);
          mode = 0;
          wizModel.setCanFinish(false);
        }
        return;
      }

      wizModel.setRequiredScenario(scenario);

      // priorStep is the tail of the chain. Each added step is linked both ways and becomes the
      // new tail, so StopAppsStep comes before TcpIpStep when both are added.
      DistInstallWizardStep priorStep = this;
      // 4 is kept unless a follow-on step is linked below, which switches it to 2.
      mode = 4;
      wizModel.setCanFinish(true);

      // If there's only 1 thing to install (i.e. the distribution itself) don't show the dep step.
      if (scenario.getToInstall().length == 1)
      {
        skipped = true;
      }
      else
      {
        formatRequiredSoftware(scenario);
      }

      // Look for things that require an App to be stopped from running.

      final long processingFlags = scenario.getProcessingFlags();
      // The flags are read once. Bit 0x80000 selects the TCP/IP branch, any of the three lowest
      // bits adds a StopAppsStep, and StopAppsStep's second argument is whether bit value 1 is
      // set.
      final boolean hasRequiredTcpIpChanges = (processingFlags & 0x80000L) > 0;

      if ((processingFlags & 1L) > 0 ||
          (processingFlags & 2L) > 0 ||
          (processingFlags & 4L) > 0)
      {
        StopAppsStep stopAppsStep =
          new StopAppsStep(wizModel,
                           (processingFlags & 1L) > 0);
        priorStep.setNextStep(stopAppsStep);
        stopAppsStep.setPriorStep(priorStep);
        priorStep = stopAppsStep;

        mode = 2;
      }

      // If the scenario changes TCP/IP settings, let the user check them.
      if (hasRequiredTcpIpChanges)
      {
        BTcpIpHostSettings tcpIpSet = wizModel.getDistribution().getTcpIpChanges();
        if (tcpIpSet != null && !tcpIpSet.getIsReadonly())
        {
          // Only display the Tcp/Ip step if we can actually modify anything.
          TcpIpStep tcpIpStep = new TcpIpStep(wizModel);
          // The model flag is reset to false whenever the TCP/IP step is added.
          wizModel.setUpdateTcpIp(false);
          priorStep.setNextStep(tcpIpStep);
          tcpIpStep.setPriorStep(priorStep);
          priorStep = tcpIpStep;

          mode = 2;
        }
      }
    }
    catch(Throwable e)
    {
      // Any throwable, including one from the solver, replaces the content with its text and
      // resets mode to 0.
      setContent(new BTextOutputPane(e));
      mode = 0;
    }
    finally
    {
      if (shell != null) shell.exitBusy();
      dialog.close();
    }
  }

  public String getStepName()
  {
    return "DependenciesStep";
  }

  public boolean isSkipped()
  {
    return skipped;
  }

  public void enter()
  {
  }

  public boolean exit()
  {
    return true;
  }

  /**
   * Mode 2 becomes 4 when no unskipped step follows. For example, if StopAppsStep is linked but
   * skipped and nothing comes after it, the result is 4. Other values are returned unchanged.
   */
  public int getMode()
  {
    if (mode == 2)
    {
      DistInstallWizardStep next = getNextStep();
      while (next != null && next.isSkipped())
      {
        next = next.getNextStep();
      }
      if (next == null)
      {
        return 4;
      }
    }

    return mode;
  }

  /**
   * Shows only the header text, in the same scroll layout the other two format methods use.
   */
  private void formatExcluded(InstallScenario scenario)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(getLexiconText("DependenciesStep.excludedHeader"));
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    setContent(scroll);
  }

  private void formatUnavailable(InstallScenario scenario)
  {
    // Each unmeetable dependency is listed with its icon and text, indented between the header and
    // the footer.
    UnmeetableDependency[] deps = scenario.getUnmeetableDependencies();
    BIndentPane pane = new BIndentPane();
    pane.add(getLexiconText("DependenciesStep.unavailableHeader"));
    pane.indent();

    for (int i = 0; i < deps.length; i++)
    {
      if (deps[i].isUnsolvable)
      {
        pane.add(new BLabel(deps[i].getIcon(), deps[i].toString(null)));
      }
      else
      {
        pane.add(new BLabel(deps[i].getIcon(), deps[i].toString(null)));
      }
    }

    pane.unindent();
    pane.add(getLexiconText("DependenciesStep.unavailableFooter"));
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    setContent(scroll);
  }

  private void formatRequiredSoftware(InstallScenario scenario)
  {
    // Sort the scenario nodes based on the Installable's Name, then format them all

    Array array = new Array(scenario.getToInstall());
    // Sorted by installable name, and the distribution is then left out by identity comparison.
    array.sort(new InstallableNameComparator());

    BIndentPane pane = new BIndentPane();
    pane.add(getLexiconText("DependenciesStep.requiredHeader"));
    pane.indent();
    Iterator i = array.iterator();
    while (i.hasNext())
    {
      BInstallable current = (BInstallable) i.next();
      if (current == getWizardModel().getDistribution()) continue; // Don't show the distribution itself
      pane.add(new BLabel(BImage.make(current.getIcon()), current.toString(null)));
    }
    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    setContent(scroll);
  }

  private static class InstallableNameComparator
    implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      BInstallable a = (BInstallable)o1;
      BInstallable b = (BInstallable)o2;

      // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
      return a.getInstallableName().compareTo(b.getInstallableName());
    }
  }
}
