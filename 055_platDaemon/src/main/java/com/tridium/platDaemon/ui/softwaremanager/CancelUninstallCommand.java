package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.platform.install.BVersionRelation;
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

/**
 * Command that takes modules out of the pending uninstall list, also cancelling uninstalls of
 * modules the kept ones depend on, so that no kept module loses a dependency.
 */
class CancelUninstallCommand extends AsyncCommand
{
  public CancelUninstallCommand(final BWidget widget,
                                final InstallerTableModel model)
  {
    super(widget, lex, "SoftwareManager.command.cancelUninstallSelected");
    tableModel = model;
  }

  @Override
  public void doInvokeAsync()
  {
    BWbShell wbShell = BWbShell.getWbShell(getOwner());

    try
    {
      if (wbShell != null)
        wbShell.enterBusy();

      // The rows are read when the command runs, not when it is built.
      final int[] nSelectedRows = tableModel.getTable().getSelection().getRows();

      // modules currently scheduled for uninstall; the selected ones are removed by cascade
      final Set alsoCancel = new TreeSet();
      // Starts with every scheduled uninstall; the cascade removes names from it, and whatever
      // remains becomes the new uninstall list.
      final Set uninstallNames = new TreeSet();
      final InstallScenario scenario = tableModel.getScenario();
      final String modulesToUninstall[] = scenario.getModulesToUninstall();
      for (int i = 0; i < modulesToUninstall.length; i++)
      {
        uninstallNames.add(modulesToUninstall[i]);
      }
      for (int i = 0; i < nSelectedRows.length; i++)
      {
        cascade(tableModel.getCurrentPartAt(nSelectedRows[i]),
                scenario.getTargetPlatform(),
                uninstallNames,
                alsoCancel);
      }

      // Are we going to cancel more modules than those the user directly requested?
      if (alsoCancel.size() != 0)
      {
        // If the user doesn't want to cancel the additional ones, just return
        // from this method and nothing will be canceled.
        final int result =
          BDialog.confirm(getOwner(),
                          lex.getText("CancelUninstallCommand.alsoCancel.title"),
                          makeAlsoCancelDetailsPane(alsoCancel),
                          3);
        // Anything but 1 aborts, and the scenario stays as it was.
        if (!(1 == result)) return;
      }

      // re-solve, cancelling the uninstalls but re-including any install installables
      // from the previous scenario
      final String[] newUninstallChoices = new String[uninstallNames.size()];
      uninstallNames.toArray(newUninstallChoices);
      // The install list is passed through unchanged, so only the uninstall side changes.
      tableModel.setScenario(InstallScenario.solve(scenario.getTargetPlatform(),
                                                   null,
                                                   newUninstallChoices,
                                                   null,
                                                   scenario.getToInstall(),
                                                   LocalInstallableRegistry.getInstance()));

    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
    finally
    {
      if (wbShell != null)
        wbShell.exitBusy();
    }
  }

  /**
   * Recursively search for additional modules whose uninstall must be cancelled
   * because the uninstall of a module they depend on is being cancelled.
   *
   * @param moduleThatIsBeingUninstalled the module whose uninstall is cancelled
   * @param phn       the daemon that has the modules
   * @param set       the Set of modules that are selected for uninstall
   * @param alsoCancel the modules that were removed from set
   *                  because of a module they depend on
   * @throws Exception
   */
  private void cascade(final BPart moduleThatIsBeingUninstalled,
                       final BDaemonPlatform phn,
                       Set set,
                       Set alsoCancel)
    throws Exception
  {

    // Removing the name first means a later visit finds it missing from set and does not recurse,
    // which ends cycles.
    set.remove(moduleThatIsBeingUninstalled.getPartName());

    // Try to find the installable that corresponds to this installed module, and then find all
    // dependencies of that installable, checking to see whether any of those dependencies are
    // on other modules that we're trying to uninstall
    BInstallable correspondingInstallable =
      LocalInstallableRegistry.getInstance().findInstallable(
                  BDependency.forPart(moduleThatIsBeingUninstalled, BVersionRelation.exact),
                  null);

    // If that didn't work try again, but this time with no version information.
    if (correspondingInstallable == null)
    {
      correspondingInstallable =
        LocalInstallableRegistry.getInstance().findInstallable(
                    BDependency.forModule(moduleThatIsBeingUninstalled.getPartName()),
                    null);
    }

    // With no matching installable, the module's dependencies are unknown and no cascade happens
    // from it.
    if (correspondingInstallable != null)
    {
      BDependency[] dependencies = correspondingInstallable.getAllDependencies();
      for (int j = 0; j < dependencies.length; j++)
      {
        // Only module-type dependencies are matched, because set holds module names only.
        if (dependencies[j].getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec()) &&
            set.contains(dependencies[j].getPartName()))
        {
          String parentName = dependencies[j].getPartName();
          alsoCancel.add(parentName);
          // phn.getPart must find the module on the target platform, otherwise the recursive call
          // fails on a null part.
          cascade(phn.getPart(parentName, BModulePart.TYPE.getTypeSpec()), phn, set, alsoCancel);
        }
      }
    }

  }

  private BWidget makeAlsoCancelDetailsPane(Set alsoCancelModuleNames)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("platDaemon", "CancelUninstallCommand.alsoCancel.heading"));
    pane.indent();
    for (Iterator i = alsoCancelModuleNames.iterator(); i.hasNext(); )
    {
      pane.add((String)i.next());
    }
    pane.unindent();
    BScrollPane sPane = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    final BConstrainedPane constrainedPane = new BConstrainedPane(sPane);
    constrainedPane.setFixedSize(285, 160);
    return new BEdgePane(null, null, null, null, constrainedPane);
  }

  private InstallerTableModel tableModel;
  private static Lexicon lex = Lexicon.make("platDaemon");

}
