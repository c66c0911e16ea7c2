/*
 * Saves a running station through its proxy, handing the caller's daemon session task listener to
 * saveStation.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class SaveCommand
  extends AsyncCommand
{
  public SaveCommand(BWidget owner, DaemonSessionTaskListener listener)
  {
    super(owner,
          Lexicon.make("provisioning"),
          "ProvisioningStationDirector.command.saveStation");

    this.taskListener = listener;
    this.setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
    // Unlike the other station commands here, this does not refresh the enabled state, so
    // checkEnabled must be called afterwards; calling checkEnabled before any station is loaded
    // dereferences a null station.
    this.station = station;
  }

  public void checkEnabled()
  {
    this.setEnabled(station.getStationStatus() == BStationStatus.running);
  }

  public void doInvokeAsync()
  {
    try
    {
      station.saveStation(taskListener);
    }
    catch(Throwable err)
    {
      CommandUtil.error(this, err);
    }
  }

  private BStationProxy station;
  private DaemonSessionTaskListener taskListener;

}
