/*
 * Removes the selected installables from the table's pending install scenario and solves the
 * scenario again. cancelInstall indexes every installable in the current scenario by part spec and
 * records which specs depend on which parts. cascadeDepCancels then works outward from each
 * selected part and also cancels any dependent whose dependency the target platform would not meet
 * on its own. If this cascade adds installables, the user must confirm a list built by
 * makeAlsoCancelDetailsPane before anything changes. The remaining installables are solved again,
 * the result replaces the table model's scenario, and the workbench shell stays busy throughout.
 */
package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyMap;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

public class CancelInstallCommand extends AsyncCommand
{
  /**
   * Subclasses can pass their own command identifier. It is looked up in the static lex, which is
   * set when the class loads, so lex is ready before this super call.
   */
  protected CancelInstallCommand(BWidget wWidget,
                                 InstallerTableModel tableModel,
                                 String sCmdIdent)
  {
    super(wWidget, lex, sCmdIdent);
    this.tableModel = tableModel;
  }

  public CancelInstallCommand(BWidget wWidget, InstallerTableModel tableModel)
  {
    this(wWidget, tableModel, "SoftwareManager.command.cancelInstallSelected");
  }

  /**
   * Runs on the calling thread. The table's scenario is replaced only as the last step, so it is
   * left as it was if the user declines the confirmation or anything fails earlier.
   */
  public static void cancelInstall(BWidget wWidget,
                                   InstallerTableModel tableModel,
                                   int[] nSelectedRows)
  {
    BWbShell wbShell = BWbShell.getWbShell(wWidget);

    try
    {
      if (wbShell != null)
        wbShell.enterBusy();

      // Index the installables of the current scenario and
      // record their dependencies
      final BInstallable[] currentInstallables = tableModel.getScenario().getToInstall();
      // Gets one entry for each pair of installable spec and dependency. cascadeDepCancels reads
      // these back through getDependenciesOn to find the installables whose dependencies name a
      // given part.
      final DependencyMap affectedDependencies = new DependencyMap();
      final TreeMap installablesBySpec = new TreeMap();
      for (int i = 0; i < currentInstallables.length; i++)
      {
        installablesBySpec.put(currentInstallables[i].getPartSpec(), currentInstallables[i]);

        BDependency[] dependencies = currentInstallables[i].getAllDependencies();
        for (int j = 0; j < dependencies.length; j++)
        {
          affectedDependencies.addDependency(currentInstallables[i].getPartSpec(), dependencies[j]);
        }
      }

      // Mark the selected rows as cancelled
      final Set cancelled = new TreeSet();
      final Set alsoCancelled = new TreeSet(); // subset of cancelled - which ones are cancelled because of their dependency on one of the others
      for (int i = 0; i < nSelectedRows.length; i++)
      {
        // Every selected spec is added before any cascading starts. A selected installable that
        // depends on another selected one is therefore skipped by the cascade and never reported
        // as an extra cancellation.
        cancelled.add(tableModel.getInstallableAt(nSelectedRows[i]).getPartSpec());
      }

      // Walk through the canceled rows and cascade to any depending installables
      for (int i = 0; i < nSelectedRows.length; i++)
      {
        final BInstallable installableToCheck = tableModel.getInstallableAt(nSelectedRows[i]);
        final BPart currentPart = installableToCheck.getPart();
        // A row whose installable has no part gives nothing to cascade from, but its spec stays in
        // cancelled.
        if (currentPart == null) continue;
        cascadeDepCancels(affectedDependencies,
                          currentPart, tableModel.getScenario().getTargetPlatform(),
                          cancelled, alsoCancelled, installablesBySpec);
      }

      // Are we going to cancel more modules than those the user directly requested?
      if (alsoCancelled.size() != 0)
      {
        // If the user doesn't want to cancel the additional ones, just return
        // from this method and nothing will be canceled.
        final int result =
          BDialog.confirm(wWidget,
                          lex.getText("CancelInstallCommand.alsoCancel.title"),
                          makeAlsoCancelDetailsPane(alsoCancelled, installablesBySpec),
                          3);
        // Only a result of 1 lets the cancellation go on. Any other answer returns here, and the
        // finally block still leaves busy mode.
        if (!(1 == result)) return;
      }

      // Remove from the scenario and re-solve
      final BInstallable[] newInstallables = new BInstallable[currentInstallables.length - cancelled.size()];
      int destIndex = 0;
      for (int i = 0; i < currentInstallables.length; i++)
      {
        if (!cancelled.contains(currentInstallables[i].getPartSpec()))
        {
          newInstallables[destIndex++] = currentInstallables[i];
        }
      }
      // Solves against the same target platform and uninstall list, with the reduced install list.
      // The result replaces the model's scenario only once the confirmation above was accepted or
      // was not needed.
      tableModel.setScenario(InstallScenario.solve(tableModel.getScenario().getTargetPlatform(),
                                                   null,
                                                   tableModel.getScenario().getModulesToUninstall(),
                                                   null,
                                                   newInstallables,
                                                   LocalInstallableRegistry.getInstance()));
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged. Checked ones from the solver or the lookups are
      // wrapped in BajaRuntimeException, because this method declares none.
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    finally
    {
      if (wbShell != null)
        wbShell.exitBusy();
    }
  }

  @Override
  public void doInvokeAsync()
  {
    try
    {
      // Works on the table's current selection. Any failure, including a wrapped checked
      // exception, is reported through CommandUtil.error and does not propagate out of the
      // command.
      cancelInstall(getOwner(), tableModel, tableModel.getTable().getSelection().getRows());
    }
    catch (Throwable e)
    {
      CommandUtil.error(this, e);
    }

  }

  /**
   * Depth-first cascade over every installable spec that depends on currentPart and is not yet
   * cancelled. If the platform as it stands does not meet that dependency, the spec is cancelled,
   * recorded as an extra, and its own part is cascaded from in turn. A spec goes into cancelled
   * before the recursion, and cancelled specs are skipped, so each spec is expanded at most once
   * and dependency cycles end.
   */
  private static void cascadeDepCancels(final DependencyMap affectedDependencies,
                                        final BPart currentPart,
                                        final BDaemonPlatform phn,
                                        final Set cancelled,
                                        final Set alsoCancelled,
                                        final Map installablesBySpec)
  {
    if (currentPart == null) return;
    final Map dependenciesOnPart = affectedDependencies.getDependenciesOn(currentPart);
    if (dependenciesOnPart == null) return;
    final Iterator i = dependenciesOnPart.keySet().iterator();
    while (i.hasNext())
    {
      final PartSpec dependentSpec = (PartSpec)i.next();
      if (cancelled.contains(dependentSpec)) continue;
      BDependency dep = (BDependency)dependenciesOnPart.get(dependentSpec);
      // Example: B depends on part A, and A's install is cancelled. If the platform already meets
      // B's dependency, B stays; B is cancelled with A only when phn.meets returns false.
      if (!phn.meets(dep))
      {
        cancelled.add(dependentSpec);
        alsoCancelled.add(dependentSpec);
        // Dependent specs were recorded only from the current installables, which are also the
        // keys of installablesBySpec, so this lookup finds the dependent's installable.
        cascadeDepCancels(affectedDependencies,
                          ((BInstallable)installablesBySpec.get(dependentSpec)).getPart(), phn,
                          cancelled, alsoCancelled, installablesBySpec);
      }
    }
  }

  /**
   * Lists the extra cancellations by installable file name under a heading, in the set's sorted
   * order. The list sits in a scroll pane whose constrained size is fixed at 300 by 300.
   */
  private static BWidget makeAlsoCancelDetailsPane(Set alsoCancelled, Map installablesBySpec)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("platDaemon", "CancelInstallCommand.alsoCancel.heading"));
    pane.indent();
    for (Iterator i = alsoCancelled.iterator(); i.hasNext(); )
    {
      pane.add(((BInstallable)installablesBySpec.get(i.next())).getInstallableFileName());
    }
    pane.unindent();
    BScrollPane sPane = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    final BConstrainedPane constrainedPane = new BConstrainedPane(sPane);
    constrainedPane.setFixedSize(300, 300);
    return new BEdgePane(null, null, null, null, constrainedPane);
  }

  private InstallerTableModel tableModel;
  private static Lexicon lex = Lexicon.make("platDaemon");

}
