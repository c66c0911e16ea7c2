/*
 * Chooses the install scenario that the commissioning wizard will use for a distribution and shows
 * the user what it found. enter() waits for pending daemon tasks, then either takes the model's
 * module scenario as is or tries each local distribution in turn, solving a scenario for it. From
 * the result it builds one of four content panels (summary, insufficient privileges, no
 * distributions, unmet dependencies) and sets the step's navigation mode. exit() copies the chosen
 * solution into the model's distSolution, or clears it. As a daemon task listener, the step keeps
 * the running cancelable task so that exit() and cancel() can stop it.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.install.BDependency;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BFlowPane;

public class DistStep extends CommissioningWizardStep implements DaemonSessionTaskListener
{

  public DistStep(CommissioningWizardModel p_model)
  {
    super(p_model);
  }

  public String getStepName()
  {
    return "dist";
  }

  public String getSectionName()
  {
    return "dist";
  }

  /**
   * Look for a distribution solution and show
   * the matching content.
   */
  public void enter()
  {
    // Waits for all of the handler's tasks before solving, so the search below reads the model's
    // scenarios only after those tasks have finished.
    wizardModel.sessionTaskHandler.waitAllTasks();

    // Resets the state of any earlier entry, because the step can be entered again after Back or
    // after the license step.
    cancelable = null;
    boolean acceptFound = false;
    BDistribution distUnlicensed = null;

    solution = null;

    try
    {
      // Use the module scenario as it is
      if (wizardModel.moduleScenarioHasDists && wizardModel.skipDistInstall)
      {
        solution = wizardModel.moduleScenario;
      }
      else // Have the user select the dist
      {
        // If the module scenario holds no distributions, it is used unchanged as the base for
        // solving each distribution.
        InstallScenario scenario = wizardModel.moduleScenario;
        if (wizardModel.moduleScenarioHasDists)
        {
          // Just keep the modules
          Array<BInstallable> a = new Array<>(BInstallable.class);
          a.addAll(scenario.getToInstall());
          // Keeps only BModuleInstallable entries, so the new scenario is rebuilt from modules
          // alone and each distribution can be solved against it.
          Array<BInstallable> toInstall = a.filter(new IFilter()
          {
            public boolean accept(Object o)
            {
              return o instanceof BModuleInstallable;
            }
          });
          scenario = new InstallScenario(scenario.getTargetPlatform(),
              null,
              scenario.getUnmetDependencies(),
              toInstall.trim(),
              null,
              null,
              scenario.getNewModuleContent(),
              scenario.getSolutionParameters(),
              LocalInstallableRegistry.getInstance());

          // if there are no installables excluded, then we can launch with
          // the module only scenario
          if (scenario.getExcludedInstallables().length > 0)
          {
            // If we had to exclude module installables, use the original scenario
            solution = wizardModel.moduleScenario;
          }
        }

        // If no installables were excluded from the module only scenario, perform
        // an install/update loop to find an acceptable distribution
        if (scenario.getExcludedInstallables().length == 0)
        {
          // Walks the local registry's installables; next(BDistribution.class) moves only to
          // distributions.
          Cursor distInstallables = LocalInstallableRegistry.getInstance().getInstallables(
            true,
            wizardModel.sessionTaskHandler,
            wizardModel.getPlatform().getConfigDistFileName()
          );

          // Get distributions
          while (distInstallables.next(BDistribution.class))
          {
            BDistribution dist = (BDistribution) distInstallables.get();
            // acceptFound is recomputed for each distribution, so when a candidate is judged below
            // it always belongs to the current dist.
            acceptFound = wizardModel.acceptInstallable(dist);
            // First solve adds the distribution itself to the base scenario.
            InstallScenario distScenario = scenario.solve(wizardModel.sessionTaskHandler,
                null,
                null,
                new BInstallable[]{dist},
                LocalInstallableRegistry.getInstance());

            if (distScenario.canCommit())
            {
              // If that commits, the scenario is solved again with the platform module
              // dependencies of this dist, so it must still commit with those added.
              distScenario = distScenario.solve(wizardModel.sessionTaskHandler,
                  null,
                  DependencyUtil.getPlatformModuleDependencies(wizardModel.getPlatform(), dist),
                  null,
                  LocalInstallableRegistry.getInstance());
            }

            // The first distribution that commits after both solves wins and ends the search.
            if (distScenario.canCommit())
            {
              solution = distScenario;
              break;
            }
            else if (distScenario.getExcludedInstallables().length == 0)
            {
              // For a scenario that does not commit and excludes nothing, a negative diff means
              // fewer unmeetable dependencies than the best so far. For example, 1 against 3 gives
              // -2 and it replaces the best; 3 against 3 gives 0 and it does not. With no best
              // yet, diff is 0 and the null test admits it.
              int diff = solution == null ? 0 : distScenario.getUnmeetableDependencies().length - solution.getUnmeetableDependencies().length;
              if (solution == null || diff < 0)
              {
                // Check for platform dependencies that can't be met
                boolean unmeetablePlatformDep = false;
                BDependency[] deps = distScenario.getUnmetDependencies();
                // A platform dependency rules out this candidate when the platform has no part for
                // it or that part cannot be installed.
                for (int i = 0; i < deps.length; i++)
                {
                  if (deps[i].isPlatformDependency())
                  {
                    BPart part = wizardModel.getPlatform().getPart(deps[i]);
                    if ((part == null) || (!part.isInstallable()))
                    {
                      unmeetablePlatformDep = true;
                      break;
                    }
                  }
                }

                if (!unmeetablePlatformDep)
                {
                  // Better than any previous option; take it if it can be licensed,
                  // otherwise remember the first unlicensed dist
                  if (acceptFound)
                  {
                    solution = distScenario;
                  }
                  else if (distUnlicensed == null)
                  {
                    // Only the first distribution rejected by acceptInstallable is kept; it
                    // selects the unlicensed texts and license button in the content panels.
                    distUnlicensed = dist;
                  }
                }
              }
            }
          }
        }
      }

      // With no solution, the step allows Back and Next (mode 3) unless the model requires the
      // distribution step, in which case only Back (mode 1).
      if (solution == null)
      {
        setContent(getNoDistsContent(distUnlicensed));
        if (!wizardModel.requireDistStep)
        {
          setMode(3);
        }
        else
        {
          setMode(1);
        }
      }
      else
      {
        try
        {
          if (solution.canCommit())
          {
            long flags = solution.getProcessingFlags();
            // A user who is not an admin cannot commit a solution whose processing flags have any
            // of these three bits set, so the privileges panel is shown instead of the summary.
            if (!wizardModel.isAdmin && ((flags & 0x10000L) > 0 || (flags & 0x80000L) > 0 || (flags & 0x20000L) > 0))
            {
              setContent(getInsufficientPrivilegesContent());
              // canCommitPrivileges is set only in this committable branch; exit() reads it to
              // decide whether to keep the solution.
              canCommitPrivileges = false;
              if (wizardModel.requireDistStep)
              {
                setMode(1);
              }
              else
              {
                setMode(3);
              }
            }
            else
            {
              setContent(getSummaryContent(distUnlicensed));
              canCommitPrivileges = true;
              // A committable solution with enough privileges always allows moving on, whatever
              // requireDistStep says.
              setMode(3);
            }
          }
          else
          {
            setContent(getUnmetDependenciesContent(distUnlicensed));
            if (wizardModel.requireDistStep)
            {
              setMode(1);
            }
            else
            {
              setMode(3);
            }
          }
        }
        catch (RuntimeException e)
        {
          throw e;
        }
        catch (Exception e)
        {
          throw e;
        }
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Wraps checked exceptions from solving and from the content builders, so enter() throws
      // only runtime exceptions.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Builds the summary for a committable solution. p_distInstallable is the first rejected
   * distribution, or null, and adds a warning and a license button.
   */
  private BWidget getSummaryContent(BDistribution p_distInstallable) throws Exception
  {
    BIndentPane pane = new BIndentPane();

    BInstallable[] toInstall = solution.getToInstall();
    boolean reinstall = false;
    for (int i = 0; i < toInstall.length; ++i)
    {
      if (toInstall[i] instanceof BDistribution)
      {
        BDistribution dist = ((BDistribution) toInstall[i]);
        // Passes this step as the task listener, so a cancelable task started while checking for
        // file updates is captured by taskStarted.
        if (dist.hasFileUpdates(wizardModel.getPlatform(), new StoreCache(), null, this))
        {
          reinstall = true;
          break;
        }
      }
    }

    // When no distribution in the solution has file updates, the panel offers a checkbox to force
    // the install. When updates exist, no checkbox is shown and forceDistInstall is set to null.
    if (!reinstall)
    {
      pane.add(getLexiconText("CommissioningWizard.dist.summary.reinstall.head"));
    }
    else
    {
      pane.add(getLexiconText("CommissioningWizard.dist.summary.head"));
    }

    pane.add(new BBox(0.0, 3.0));

    // The list of installables to install
    pane.indent();
    // Only distributions are listed here; the module installables in the solution are not shown.
    for (int i = 0; i < toInstall.length; ++i)
    {
      if (toInstall[i] instanceof BDistribution)
      {
        pane.add(new BLabel(BImage.make(toInstall[i].getIcon()), toInstall[i].toString()));
      }
    }
    pane.unindent();

    pane.add(new BBox(0.0, 6.0));
    if (!reinstall)
    {
      // Reinstall option
      pane.add(forceDistInstall = new BCheckBox(lex.getText("CommissioningWizard.dist.summary.reinstall.checkbox")));
      if (p_distInstallable != null)
      {
        //footer - no license
        pane.add(new BBox(0.0, 6.0));

        BLabel warnLabel = new BLabel(BImage.make(WARN_ICON),
            lex.getText("CommissioningWizard.dist.summary.reinstall.unlicensed",
                new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()}));
        warnLabel.setHalign(BHalign.left);
        pane.add(warnLabel);
        pane.add(new BBox(0.0, 6.0));

        // Footer - license button
        BFlowPane fp = new BFlowPane(BHalign.left);
        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.summary.reinstall.unlicensed.foot.part1")));

        BButton licenseButton = new BButton(new LicenseCommand(this), true, false);
        licenseButton.setFont(Theme.widget().getTextFont());
        licenseButton.setPadding(BInsets.make(3, 6, 3, 6));

        fp.add(null, licenseButton);

        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.summary.reinstall.unlicensed.foot.part2")));

        pane.add(fp);
      }
    }
    else
    {
      // Clearing the field keeps a checkbox from an earlier entry from affecting exit().
      forceDistInstall = null;
      if (p_distInstallable == null)
      {
        pane.add(getLexiconText("CommissioningWizard.dist.summary.foot"));
      }
      else
      {
        BLabel warnLabel = new BLabel(BImage.make(WARN_ICON),
            lex.getText("CommissioningWizard.dist.summary.unlicensed",
                new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()}));

        warnLabel.setHalign(BHalign.left);
        pane.add(warnLabel);
        pane.add(new BBox(0.0, 6.0));

        //footer
        BFlowPane fp = new BFlowPane(BHalign.left);
        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.summary.unlicensed.foot.part1")));

        BButton licenseButton = new BButton(new LicenseCommand(this), true, false);
        licenseButton.setFont(Theme.widget().getTextFont());
        licenseButton.setPadding(BInsets.make(3, 6, 3, 6));

        fp.add(null, licenseButton);

        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.summary.unlicensed.foot.part2")));

        pane.add(fp);
      }
    }

    return pane;
  }

  /**
   * Used when installable requires installs and user does not have sufficient
   * privileges.
   */
  private BWidget getInsufficientPrivilegesContent() throws Exception
  {
    BIndentPane pane = new BIndentPane();

    BInstallable[] toInstall = solution.getToInstall();
    // Unlike the summary, this lists every installable in the solution, modules included.
    pane.add(new BLabel(BImage.make(BIcon.std("warning.png")), lex.getText("CommissioningWizard.dist.noPrivs.head")));

    pane.add(new BBox(0.0, 3.0));

    // The list of installables to install
    pane.indent();
    for (int i = 0; i < toInstall.length; ++i)
    {
      pane.add(new BLabel(BImage.make(toInstall[i].getIcon()), toInstall[i].toString()));
    }
    pane.unindent();

    pane.add(new BBox(0.0, 6.0));
    // Footer
    if (wizardModel.requireDistStep)
    {
      pane.add(getLexiconText("CommissioningWizard.dist.noPrivs.foot.required"));
    }
    else
    {
      pane.add(getLexiconText("CommissioningWizard.dist.noPrivs.foot"));
    }
    return pane;
  }

  /**
   * There is no usable solution; either no dist was found
   * or the dist found is not licensed.
   */
  private BWidget getNoDistsContent(BDistribution p_distInstallable) throws Exception
  {
    BIndentPane pane = new BIndentPane();
    String head;
    String foot1;
    String foot2 = null;

    // With no rejected distribution, a single footer text is shown. Otherwise the head names the
    // distribution's vendor version and the model's new license version, and the footer is split
    // around a license button.
    if (p_distInstallable == null)
    {
      if (wizardModel.requireDistStep)
      {
        head = lex.getText("CommissioningWizard.dist.noDists.head.required");
        foot1 = lex.getText("CommissioningWizard.dist.noDists.foot.required");
      }
      else
      {
        head = lex.getText("CommissioningWizard.dist.noDists.head");
        foot1 = lex.getText("CommissioningWizard.dist.noDists.foot");
      }
    }
    else if (wizardModel.requireDistStep)
    {
      head = lex.getText("CommissioningWizard.dist.noLicensedDists.head.required",
          new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()});
      foot1 = lex.getText("CommissioningWizard.dist.noLicensedDists.foot.required.part1");
      foot2 = lex.getText("CommissioningWizard.dist.noLicensedDists.foot.required.part2");
    }
    else
    {
      head = lex.getText("CommissioningWizard.dist.noLicensedDists.head",
          new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()});
      foot1 = lex.getText("CommissioningWizard.dist.noLicensedDists.foot.part1");
      foot2 = lex.getText("CommissioningWizard.dist.noLicensedDists.foot.part2");
    }

    // Head
    BLabel label = new BLabel(BImage.make(WARN_ICON), head);
    label.setHalign(BHalign.left);
    pane.add(label);

    pane.add(new BBox(0.0, 3.0));

    // Foot
    if (foot2 == null)
    {
      // foot2 is set only in the branches that have a rejected distribution, so a null foot2 means
      // no license button.
      pane.add(foot1);
    }
    else
    {
      BFlowPane footerFlowPane = new BFlowPane(BHalign.left);
      footerFlowPane.add(null, new BLabel(foot1));

      BButton licenseButton = new BButton(new LicenseCommand(this), true, false);
      licenseButton.setFont(Theme.widget().getTextFont());
      licenseButton.setPadding(BInsets.make(3, 6, 3, 6));

      footerFlowPane.add(null, licenseButton);

      footerFlowPane.add(null, new BLabel(foot2));

      pane.add(footerFlowPane);
    }

    return pane;
  }

  /**
   * The solution has dependencies that can't be met.
   */
  private BWidget getUnmetDependenciesContent(BDistribution p_distInstallable) throws Exception
  {
    BIndentPane pane = new BIndentPane();

    pane.add(new BLabel(BImage.make(BIcon.std("warning.png")),
        lex.getText("CommissioningWizard.dist.unmetDeps.head")));

    pane.add(new BBox(0.0, 3.0));

    // The list of unmetDependencies
    pane.indent();

    // Unmeetable dependencies are listed when there are any. Only when there are none, or the
    // array is null, does the panel fall back to listing the unmet dependencies.
    UnmeetableDependency[] unmeetables = solution.getUnmeetableDependencies();
    if (unmeetables != null && unmeetables.length > 0)
    {
      for (int i = 0; i < unmeetables.length; ++i)
      {
        pane.add(new BLabel(unmeetables[i].getIcon(), unmeetables[i].toString(null)));
      }
    }

    if (unmeetables == null || unmeetables.length == 0)
    {
      BDependency[] unmetDependencies = solution.getUnmetDependencies();

      for (int i = 0; i < unmetDependencies.length; ++i)
      {
        pane.add(new BLabel(BImage.make(unmetDependencies[i].getIcon()), unmetDependencies[i].toString(null)));
      }
    }
    pane.unindent();

    pane.add(new BBox(0.0, 6.0));
    // Footer
    if (wizardModel.requireDistStep)
    {
      // The plain footer is shown only when no distribution was rejected and the model's
      // failedVMLicenseCheck is not set. Otherwise a warning follows, about the rejected
      // distribution if there is one, else about the VM check.
      if (p_distInstallable == null && !wizardModel.failedVMLicenseCheck)
      {
        pane.add(getLexiconText("CommissioningWizard.dist.unmetDeps.foot.required"));
      }
      else
      {
        BLabel warnLabel = null;
        if (p_distInstallable != null)
        {
          warnLabel = new BLabel(BImage.make(WARN_ICON),
              lex.getText("CommissioningWizard.dist.unmetDeps.requiredUnlicensed",
                  new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()}));
        }
        else  //failed the VM check
        {
          warnLabel = new BLabel(BImage.make(WARN_ICON),
              lex.getText("CommissioningWizard.dist.unmetDeps.requiredUnlicensedVM",
                  new Object[]{"jre8qnx"}));
        }
        warnLabel.setHalign(BHalign.left);
        pane.add(warnLabel);
        pane.add(new BBox(0.0, 6.0));

        BFlowPane fp = new BFlowPane(BHalign.left);
        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.unmetDeps.requiredUnlicensed.foot.part1")));

        BButton licenseButton = new BButton(new LicenseCommand(this), true, false);
        licenseButton.setFont(Theme.widget().getTextFont());
        licenseButton.setPadding(BInsets.make(3, 6, 3, 6));

        fp.add(null, licenseButton);

        fp.add(null, new BLabel(lex.getText("CommissioningWizard.dist.unmetDeps.requiredUnlicensed.foot.part2")));

        pane.add(fp);
      }
    }
    else
    {
      if (p_distInstallable == null && !wizardModel.failedVMLicenseCheck)
      {
        pane.add(getLexiconText("CommissioningWizard.dist.unmetDeps.foot"));
      }
      else
      {
        BLabel warnLabel = null;
        if (p_distInstallable != null)
        {
          warnLabel = new BLabel(BImage.make(WARN_ICON),
              lex.getText("CommissioningWizard.dist.unmetDeps.unlicensed",
                  new Object[]{p_distInstallable.getVersion().getVendorVersionString(), wizardModel.getNewLicenseVersion()}));
        }
        else  //failed the VM check
        {
          warnLabel = new BLabel(BImage.make(WARN_ICON),
              lex.getText("CommissioningWizard.dist.unmetDeps.unlicensedVM",
                  new Object[]{"jre8qnx"}));
        }

        warnLabel.setHalign(BHalign.left);
        pane.add(warnLabel);
        pane.add(new BBox(0.0, 6.0));

        // In the optional case the license button is added under the footer text rather than
        // placed inside a flow pane.
        pane.add(getLexiconText("CommissioningWizard.dist.unmetDeps.unlicensed.foot"));

        BButton licenseButton = new BButton(new LicenseCommand(this), true, false);
        licenseButton.setFont(Theme.widget().getTextFont());
        licenseButton.setPadding(BInsets.make(3, 6, 3, 6));
        pane.add(licenseButton);
      }
    }

    return pane;
  }

  /**
   * Goes to the license step.
   */
  private static class LicenseCommand
      extends Command
  {
    /**
     * The command is owned by the model's owner widget, so it uses that widget as the UI context
     * of its invocation.
     */
    public LicenseCommand(DistStep ws)
    {
      super(ws.wizardModel.owner, CommissioningWizardStep.lex.getText("CommissioningWizard.dist.goLicense"), null, null, null);
      this.ws = ws;
    }

    public CommandArtifact doInvoke()
    {
      // Calls exit(1) first so the step records its solution in the model and cancels its running
      // task before the wizard switches to the license step.
      if (ws.exit(1))
      {
        ws.wizardModel.licenseStep.enter();
        ws.wizardModel.update(ws.wizardModel.licenseStep);
      }
      return null;
    }

    private final DistStep ws;
  }

  public boolean exit(int ui)
  {
    // Stops any daemon task still running for this step, such as one started while checking for
    // file updates.
    if (cancelable != null)
    {
      cancelable.cancel();
    }

    // Keep the dist solution unless the reinstall option was left
    // unchecked or the user lacks the privileges to commit it.
    if (!(forceDistInstall != null && !forceDistInstall.isSelected()) &&
        canCommitPrivileges)
    {
      wizardModel.distSolution = solution;
    }
    else
    {
      wizardModel.distSolution = null;
    }

    return true;
  }

  public int getMode()
  {
    // Returns the mode chosen in enter() or abort() instead of working it out from neighbouring
    // steps as the base class does; 0 until one of them sets it.
    return mode;
  }

  public boolean isSkipped()
  {
    // The step is skipped only when the model asks to skip the distribution install and the module
    // scenario contains no distributions.
    return wizardModel.skipDistInstall && !wizardModel.moduleScenarioHasDists;
  }

  public boolean cancel()
  {
    if (cancelable != null)
    {
      cancelable.cancel();
    }
    return true;
  }

  /**
   * Shows the abort message in messageLabel as the step content.
   */
  public void abort()
  {
    // The label is kept in messageLabel; mode 1 leaves only Back enabled.
    messageLabel = new BLabel(lex.getText("CommissioningWizard.dist.abort"));
    setContent(messageLabel);
    setMode(1);
  }

  /**
   * Set the step that appears after dist
   */
  public void setStepAfterSection(CommissioningWizardStep p_next)
  {
    stepAfterSection = p_next;
    lastStep.nextStep = p_next;
    // Unlike the base class, the following step is linked back to this step itself rather than to
    // lastStep.
    if (p_next != null) p_next.priorStep = this;
  }

  ////////////////////////////////////////////////////////////////
  //
  //  Daemon Task listener
  //
  ////////////////////////////////////////////////////////////////

  public void taskStarted(DaemonSessionTask p_task)
  {
    if (p_task instanceof CancelableDaemonSessionTask)
    {
      // Only cancelable tasks are tracked; a later cancelable task replaces the one held before.
      cancelable = (CancelableDaemonSessionTask) p_task;
    }
  }

  public void taskUpdated(DaemonSessionTask p_task)
  {
  }

  public void taskFinished(DaemonSessionTask p_task)
  {
    // Releases the reference only if the finished task is the one being tracked, so an unrelated
    // task finishing leaves it in place.
    if (p_task == cancelable)
    {
      cancelable = null;
    }
  }

  public boolean isCancelEnabled()
  {
    return true;
  }

  private void setMode(int p_mode)
  {
    // Notifies the model only on a real change and only while this step is current.
    if (mode != p_mode)
    {
      mode = p_mode;
      if (wizardModel.getCurrentStep() == this)
      {
        wizardModel.update(mode);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final BIcon WARN_ICON = BIcon.std("warning.png");

  /**
   * The scenario chosen by the latest enter(), or null when none was found.
   */
  private InstallScenario solution;
  /**
   * Navigation mode in the base class's getMode bits: 1 for Back and 2 for Next, so 3 allows both.
   */
  private int mode = 0;
  private BLabel messageLabel;
  /**
   * The force-install checkbox from the summary panel, or null when that panel did not show one.
   */
  private BCheckBox forceDistInstall = null;
  private boolean canCommitPrivileges;
  /**
   * The running cancelable daemon task, or null; it is set and cleared by the listener callbacks.
   */
  private CancelableDaemonSessionTask cancelable = null;

}
