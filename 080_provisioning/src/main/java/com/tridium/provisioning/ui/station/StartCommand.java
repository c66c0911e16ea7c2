/*
 * Starts a station synchronously in doInvoke. It marks the owner's shell busy, pauses the optional
 * output pane, starts the station and then reloads the pane; loadStation must run first to bind
 * the proxy and recompute the enabled state.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * Starts a station.
 *
 */
public class StartCommand
  extends Command
{
  public StartCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner,
          Lexicon.make("provisioning"),
          "ProvisioningStationDirector.command.startStation");

    this.outputPane = outputPane;
    this.setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  public void checkEnabled()
  {
    // When restart is enabled, halted and failed stations may be started again; otherwise halted
    // and failed are excluded along with running, starting and stopping. For example, a failed
    // station with restart disabled leaves the command disabled.
    if (station.getIsRestartEnabled())
    {
      this.setEnabled(station.getStationStatus() != BStationStatus.running &&
                      station.getStationStatus() != BStationStatus.starting &&
                      station.getStationStatus() != BStationStatus.stopping);
    }
    else
    {
      this.setEnabled(station.getStationStatus() != BStationStatus.running &&
                      station.getStationStatus() != BStationStatus.halted &&
                      station.getStationStatus() != BStationStatus.failed &&
                      station.getStationStatus() != BStationStatus.starting &&
                      station.getStationStatus() != BStationStatus.stopping);
    }
  }

  public CommandArtifact doInvoke()
  {
    BWidgetShell shell = getOwner().getShell();
    try
    {
      // The shell may be null, so busy state is entered only when one exists, and the finally
      // block makes sure exitBusy runs even after an error.
      if (shell != null)
        shell.enterBusy();

      if (outputPane != null)
      {
        // Updates are paused before the start and the pane is reloaded after it; if startStation
        // throws, load is skipped and the error goes to CommandUtil.error.
        outputPane.stopUpdates();
        station.startStation();
        outputPane.load();
      }
      else
        station.startStation();
    }
    catch(Throwable err)
    {
      CommandUtil.error(this, err);
    }
    finally
    {
      if (shell != null)
        shell.exitBusy();
    }
    return null;
  }

  private BStationProxyOutputPane outputPane;
  private BStationProxy station = null;

}
