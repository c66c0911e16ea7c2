/*
 * Adds the installables in the selected table rows to the pending install scenario and solves it
 * again against the target platform. install merges the current scenario's installables with the
 * selected ones by part spec and runs the solver. It then reports excluded installables, or
 * reports unmet dependencies or offers the commissioning wizard. If the solution is usable, it
 * confirms any extra installables the solver added before storing the scenario on the table model.
 * makeAlsoInstallDialog and makeUnmetDialog build those dialog bodies and are public, so
 * InstallVersionCommand reuses them.
 */
package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

public class InstallCommand
  extends AsyncCommand
{
  /**
   * The command identifier is looked up in the static platDaemon lexicon, so subclasses can supply
   * a different label key.
   */
  public InstallCommand(BWidget owner,
                        InstallerTableModel tableModel,
                        String sCmdIdent)
  {
    super(owner, lex, sCmdIdent);
    this.tableModel = tableModel;
  }

  public InstallCommand(BWidget owner, InstallerTableModel tableModel)
  {
    this(owner, tableModel, "SoftwareManager.command.installSelected");
  }

  /**
   * Always returns the newly solved scenario, even on the excluded and unmet paths where it is not
   * stored on the table model. A caller must check the scenario's excluded and unmeetable lists to
   * learn whether it was applied. With showDialogs false, no prompts appear and a clean solution
   * is stored directly.
   */
  public static InstallScenario install(BWidget wWidget,
                                        InstallerTableModel scenarioTableModel,
                                        int[] nSelectedRows, boolean showDialogs) throws Exception
  {
    BWbShell wbShell = BWbShell.getWbShell(wWidget);
    try
    {
      if (wbShell != null)
        wbShell.enterBusy();

      // Add the installables from the current scenario
      final TreeMap installablesBySpec = new TreeMap();
      final BInstallable[] currentInstallables = scenarioTableModel.getScenario().getToInstall();
      for (int i = 0; i < currentInstallables.length; i++)
      {
        // Keyed by part spec, so at most one installable per spec is kept. The selected rows are
        // put in afterwards and replace any current entry with the same spec.
        installablesBySpec.put(currentInstallables[i].getPart().getPartSpec(), currentInstallables[i]);
      }

      // Add installables for the rows that are selected
      for (int i = 0; i < nSelectedRows.length; i++)
      {
        final BInstallable installableToAdd = scenarioTableModel.getInstallableAt(nSelectedRows[i]);
        installablesBySpec.put(installableToAdd.getPart().getPartSpec(), installableToAdd);
      }

      // do the dependency-solving
      final BInstallable[] toInstall = new BInstallable[installablesBySpec.size()];
      // The solver gets the merged values in the map's key order. For example, current A and B
      // plus selected B2 (same spec as B) and C give A, B2, C.
      installablesBySpec.values().toArray(toInstall);
      InstallScenario scenario = InstallScenario.solve(scenarioTableModel.getScenario().getTargetPlatform(),
                                                       scenarioTableModel.getScenario().getModulesToUninstall(),
                                                       null,
                                                       toInstall,
                                                       scenarioTableModel.getScenario().getSolutionParameters(),
                                                       LocalInstallableRegistry.getInstance());
                                                       
      // Excluded installables are checked first. A solution with both excluded installables and
      // unmet dependencies shows only the excluded error, and nothing is stored.
      if (scenario.getExcludedInstallables().length > 0)
      {
        // Excluded installables can't be worked around here, so just tell the user.
        if (showDialogs)
          BDialog.error(wWidget,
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
          // One unsolvable dependency is enough to require commissioning, so the scan stops at the
          // first one.
          if (unsolvableDeps[i].isUnsolvable)
          {
            mustCommission = true;
            break;
          }
        }

        if (showDialogs)
        {
          // Only a confirm result of 4 opens the wizard, which is built for the target platform's
          // daemon session.
          if (mustCommission)
          {
            // Some of the dependencies can't be met without the user running the
            // commissioning wizard, so offer to open it.
            if (4 == BDialog.confirm(wWidget,
                                     lex.getText("InstallCommand.mustCommission.title"),
                                     lex.getText("InstallCommand.mustCommission.prompt"),
                                     12))
              BWizard.open(wWidget, new CommissioningWizardModel(wWidget,
                                                                 scenarioTableModel.getScenario().getTargetPlatform().getDaemonSession(),
                                                                 true));

            // In any case, don't allow the result of this dependency solution to be used for installing modules.
            return scenario;
          }
          else
          {
            // Every unmeetable dependency is shown here, because mustCommission is false and so
            // none is flagged unsolvable.
            BDialog.error(wWidget,
                          lex.getText("InstallCommand.unmet.title"),
                          makeUnmetDialog(scenario));
            return scenario;
          }
        }
        else
        {
          // Without dialogs, as with them, a scenario with unmet dependencies is not kept.
          return scenario;
        }
      }
      else if (showDialogs)
      {
        // If we added anything to the scenario because of dependencies, ask the user first
        BWidget alsoInstallDialog = makeAlsoInstallDialog(installablesBySpec, scenario);
        // A null dialog means the solver added nothing beyond the requested specs, so the scenario
        // is stored without asking. Otherwise only a confirm result of 1 stores it.
        if (alsoInstallDialog == null || 1 == BDialog.confirm(wWidget,
                                                              lex.getText("InstallCommand.alsoInstall.title"),
                                                              alsoInstallDialog,
                                                              3))
          scenarioTableModel.setScenario(scenario);
      }
      else
        scenarioTableModel.setScenario(scenario);

      return scenario;
    }
    finally
    {
      // Runs on every exit path, including the early returns and exceptions. Exceptions then
      // propagate to the caller, since this method declares Exception.
      if (wbShell != null)
        wbShell.exitBusy();
    }
  }

  /**
   * Installs the installables of the selected table rows.
   */
  public void doInvokeAsync()
  {
    try
    {
      // Passing true makes install show its error and confirmation dialogs. The returned scenario
      // is not needed here, because install already stored it if it was usable.
      install(getOwner(), tableModel, tableModel.getTable().getSelection().getRows(), true);
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
  }

  /**
   * Compares the solution's installables with the requested map by part spec. Requested A and B
   * with solution A, B and C list only C's file name. The pane is created at the first extra, so
   * the method returns null when nothing was added, and callers treat that as no confirmation
   * needed.
   */
  public static BWidget makeAlsoInstallDialog(final Map installablesBySpec, final InstallScenario scenario)
  {
    // List the installables the solution added because of dependencies
    BIndentPane pane = null;
    final BInstallable[] solutionInstallables = scenario.getToInstall();
    for (int i = 0; i < solutionInstallables.length; i++)
    {
      if (!installablesBySpec.containsKey(solutionInstallables[i].getPart().getPartSpec()))
      {
        if (pane == null)
        {
          pane = new BIndentPane();
          pane.add(LexiconText.make("platDaemon", "InstallCommand.alsoInstall.toSatisfy"));
          pane.indent();
        }
        pane.add(solutionInstallables[i].getInstallableFileName());
      }
    }
    if (pane == null) return null;

    pane.unindent();
    BScrollPane sPane = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    final BConstrainedPane constrainedPane = new BConstrainedPane(sPane);
    constrainedPane.setFixedSize(275, 300);
    return new BEdgePane(null, null, null, null, constrainedPane);
  }

  /**
   * Skips unsolvable dependencies, which callers send down the commissioning path. The rest are
   * rendered with toString(null) under a heading, in a scroll area fixed at 275 by 160.
   */
  public static BWidget makeUnmetDialog(InstallScenario scenario)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("platDaemon", "InstallCommand.unmet.heading"));
    UnmeetableDependency[] unmetDeps = scenario.getUnmeetableDependencies();
    pane.indent();
    for (int i = 0; i < unmetDeps.length; i++)
    {
      if (!unmetDeps[i].isUnsolvable)
        pane.add(unmetDeps[i].toString(null));
    }
    pane.unindent();
    BScrollPane sPane = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    final BConstrainedPane constrainedPane = new BConstrainedPane(sPane);
    constrainedPane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, constrainedPane);
  }

  private InstallerTableModel tableModel;
  private static Lexicon lex = Lexicon.make("platDaemon");

}
