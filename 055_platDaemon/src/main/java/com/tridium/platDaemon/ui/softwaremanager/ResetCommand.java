package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;

/**
 * ResetCommand drops every change of the install scenario of the table.
 */
public class ResetCommand
  extends AsyncCommand
{
  public ResetCommand(BWidget owner, InstallerTableModel tableModel)
  {
    super(owner, BDaemonSessionView.lexicon, "SoftwareManager.command.reset");
    this.tableModel = tableModel;
  }

  /**
   * Every failure, errors included, is reported through the command, so it is not lost on the
   * async thread.
   */
  public void doInvokeAsync()
  {
    try
    {
      tableModel.resetScenario();
    }
    catch (Throwable e)
    {
      CommandUtil.error(this, e);
    }
  }

  private final InstallerTableModel tableModel;
}
