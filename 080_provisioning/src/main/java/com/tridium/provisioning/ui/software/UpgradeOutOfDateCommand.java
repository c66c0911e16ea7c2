/*
 * Gathers every out-of-date row of the software table into one install request, starting from the
 * model's pending install list. Each out-of-date row's installable that is not already in the list
 * is tried alone: a scenario is solved for the list plus that item, and the list is replaced by
 * the scenario's install set only if no dependency is left unmet. A candidate that cannot be
 * satisfied is skipped, and the others still go ahead. Any failure is reported through
 * CommandUtil.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

public class UpgradeOutOfDateCommand
    extends AsyncCommand
{
  public UpgradeOutOfDateCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    super(owner, Lexicon.make("provisioning"), "StationSoftwareView.command.upgradeOOD");
    this.tableModel = tableModel;
  }

  public void doInvokeAsync()
  {
    try
    {
      tableModel.getTable().getSelection().deselectAll();
      // The Array is typed by the BInstallable class, which the cast of trim() before install
      // relies on; the class is loaded by name once and cached in the static field.
      Array toInstall = new Array(bInstallableClass == null ? (bInstallableClass = loadClass("com.tridium.install.installable.BInstallable")) : bInstallableClass);
      toInstall.addAll(tableModel.getToInstall());

      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
        switch (tableModel.getStatusAt(i))
        {
          // out-of-date rows
          case 8:
          case 16:
          {
            BInstallable installable = tableModel.getInstallableAt(i);
            if (!toInstall.contains(installable))
            {
              // solve takes an array, so the current list is copied and the candidate is appended
              // as its last element.
              BInstallable[] installables = new BInstallable[toInstall.size()+1];
              System.arraycopy(toInstall.array(),0,installables,0,toInstall.size());
              installables[toInstall.size()] = installable;
              InstallScenario scenario = InstallScenario.solve(tableModel.getTargetPlatform(), null, tableModel.getToUninstall(), null, installables, tableModel.getInstallableRegistry());
              // On success the list becomes the solved set, so anything it brought in is found by
              // contains for later rows and is not solved again.
              if (scenario.getUnmetDependencies().length == 0)
                toInstall = new Array(scenario.getToInstall());
            }
          }
        }
      }
      // With nothing gathered, install is not called.
      if (toInstall.size() > 0)
        tableModel.install((BInstallable[])toInstall.trim());

    }
    catch (Throwable t)
    {
      // This catches Throwable, so a NoClassDefFoundError from loadClass is reported here as well.
      CommandUtil.error(this, t);
    }
  }

  ////////////////////////////////////////////////////////////////
  //Attributes
  ////////////////////////////////////////////////////////////////
  private SoftwareTableModel tableModel;

  static Class bInstallableClass;

  /**
   * Turns a missing class into NoClassDefFoundError, an Error that callers need not declare.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
