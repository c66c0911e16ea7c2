package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * UpgradeOutOfDateCommand adds to the table's install scenario the latest version this machine
 * has of every module of the platform that is older.
 */
public class UpgradeOutOfDateCommand
  extends AsyncCommand
{
  public UpgradeOutOfDateCommand(BWidget owner, InstallerTableModel tableModel)
  {
    super(owner, BDaemonSessionView.lexicon, "SoftwareManager.command.upgradeOOD");
    this.tableModel = tableModel;
  }

  public void doInvokeAsync()
  {
    try
    {
      InstallScenario s = InstallScenario.upgradeOutOfDate(tableModel.getScenario(), LocalInstallableRegistry.getInstance());
      // The table keeps its scenario when the upgrade cannot be committed. The user sees the unmet
      // dependencies instead.
      if (s.canCommit()) tableModel.setScenario(s);
      else BDialog.error(getOwner(), BDaemonSessionView.lexicon.getText("InstallCommand.unmet.title"), InstallCommand.makeUnmetDialog(s));
    }
    catch (Throwable e)
    {
      // Every failure, errors included, is reported through the command rather than lost on the
      // async thread.
      CommandUtil.error(this, e);
    }
  }

  private final InstallerTableModel tableModel;
}
