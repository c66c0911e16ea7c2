/*
 * Installs one specific version of an installable, chosen when the command is built. doInvokeAsync
 * merges that installable into the current scenario by part spec and solves again with latestOnly
 * turned off. It then follows the same excluded, unmet and also-install handling as
 * InstallCommand, reusing that class's dialog builders. Before a scenario is stored on the table
 * model, its latestOnly flag is set back to true, so later solves started from the stored scenario
 * get latestOnly true again.
 */
package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.InstallScenario;
import com.tridium.install.SolutionParameters;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.TreeMap;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class InstallVersionCommand extends AsyncCommand
{
  /**
   * The label is the lexicon's SoftwareManager.status.install text with the installable's version
   * filled in. The owner is the model's table, and the other super arguments are null.
   */
  public InstallVersionCommand(final InstallerTableModel tableModel,
                               final BInstallable installable)
  {
    super(tableModel.getTable(),
          lex.getText("SoftwareManager.status.install", new Object[] { installable.getVersion() }),
          null, null, null);
    this.tableModel = tableModel;
    this.installable = installable;
  }

  public void doInvokeAsync()
  {
    try
    {
      // Fetched inside the outer try, so a failure here is reported too. The inner finally leaves
      // busy mode before the outer catch shows any error.
      BWbShell wbShell = BWbShell.getWbShell(getOwner());
      try
      {
        if (wbShell != null)
          wbShell.enterBusy();
  
        final boolean showDialogs = true;
  
        // Add the installables from the current scenario
        final TreeMap installablesBySpec = new TreeMap();
        final BInstallable[] currentInstallables = tableModel.getScenario().getToInstall();
        for (int i = 0; i < currentInstallables.length; i++)
        {
          installablesBySpec.put(currentInstallables[i].getPart().getPartSpec(), currentInstallables[i]);
        }
  
        // Add the installable that was passed to the constructor
        installablesBySpec.put(installable.getPart().getPartSpec(), installable);
  
        // do the dependency-solving
        final BInstallable[] toInstall = new BInstallable[installablesBySpec.size()];
        installablesBySpec.values().toArray(toInstall);
        final SolutionParameters oldParameters = tableModel.getScenario().getSolutionParameters();
        // The solve uses parameters from newCopy with latestOnly set to false. The current
        // scenario's parameters object is only read here.
        final SolutionParameters newParameters = oldParameters.newCopy();
        newParameters.latestOnly = false;
        InstallScenario scenario = InstallScenario.solve(tableModel.getScenario().getTargetPlatform(),
                                                         tableModel.getScenario().getModulesToUninstall(),
                                                         null,
                                                         toInstall,
                                                         newParameters,
                                                         LocalInstallableRegistry.getInstance());
        // As in InstallCommand, excluded installables take precedence over unmet dependencies, and
        // nothing is stored on the table.
        if (scenario.getExcludedInstallables().length > 0)
        {
          // Excluded installables can't be worked around here, so just tell the user.
          if (showDialogs)
            BDialog.error(getOwner(),
                          lex.getText("InstallCommand.excluded.title"),
                          lex.getText("InstallCommand.excluded.message"));
        }
        else if (scenario.getUnmeetableDependencies().length > 0)
        {
          // Is among those unmeetable dependencies an "unsolvable" one, such that
          // the user will have to commission the device to get the software installed?
          boolean mustCommission = false;
          UnmeetableDependency[] unsolvableDeps = scenario.getUnmeetableDependencies();
          for (int i = 0; i < unsolvableDeps.length; i++)
          {
            if (unsolvableDeps[i].isUnsolvable)
            {
              mustCommission = true;
              break;
            }
          }
  
          if (showDialogs)
          {
            if (mustCommission)
            {
              // Some of the dependencies can't be met without the user running the
              // commissioning wizard, so offer to open it.
              if (4 == BDialog.confirm(getOwner(),
                                       lex.getText("InstallCommand.mustCommission.title"),
                                       lex.getText("InstallCommand.mustCommission.prompt"),
                                       12))
                BWizard.open(getOwner(), new CommissioningWizardModel(getOwner(),
                                                                      tableModel.getScenario().getTargetPlatform().getDaemonSession(),
                                                                      true));
  
              // In any case, don't allow the result of this dependency solution to be used for installing modules.
              return;
            }
            else
            {
              // No commissioning is needed on this branch, so the shared builder lists every
              // unmeetable dependency.
              BDialog.error(getOwner(),
                            lex.getText("InstallCommand.unmet.title"),
                            InstallCommand.makeUnmetDialog(scenario));
              return;
            }
          }
          else
          {
            // Without dialogs, the scenario is only kept when commissioning is required.
            if (mustCommission)
            {
              scenario.getSolutionParameters().latestOnly = true;
              tableModel.setScenario(scenario);
            }
            return;
          }
        }
        else if (showDialogs)
        {
          // If we added anything to the scenario because of dependencies, ask the user first
          BWidget alsoInstallDialog = InstallCommand.makeAlsoInstallDialog(installablesBySpec, scenario);
          // The scenario is stored only when the dialog is null, meaning the solver added nothing,
          // or when confirm returns 1.
          if (alsoInstallDialog == null || 1 == BDialog.confirm(getOwner(),
                                                                lex.getText("InstallCommand.alsoInstall.title"),
                                                                alsoInstallDialog,
                                                                3))
          {
            // Set back to true on the new scenario's parameters before storing, so the relaxed
            // setting used for this one solve is not carried into the table's scenario.
            scenario.getSolutionParameters().latestOnly = true;
            tableModel.setScenario(scenario);
          }
        }
        else
        {
          scenario.getSolutionParameters().latestOnly = true;
          tableModel.setScenario(scenario);
        }
      }
      finally
      {
        if (wbShell != null)
          wbShell.exitBusy();
      }
    }
    catch(Throwable t)
    {
      // Errors from any step, including the solver, are reported through CommandUtil.error after
      // busy mode has ended.
      CommandUtil.error(this, t);
    }
  }

  protected InstallerTableModel tableModel;
  protected BInstallable installable;
  public static Lexicon lex = Lexicon.make("platDaemon");

}
