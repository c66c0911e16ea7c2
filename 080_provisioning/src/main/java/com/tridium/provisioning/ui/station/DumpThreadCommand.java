/*
 * A command that asks a station to dump its threads. It is enabled only while the loaded station
 * is starting, running or stopping. The one-argument constructor leaves it disabled until
 * loadStation supplies a station; the two-argument one does both steps.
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
 * DumpThreadCommand
 */
public class DumpThreadCommand
    extends Command
{

  /**
   * Constructor.
   */
  public DumpThreadCommand(BWidget owner, BStationProxy station)
  {
    this(owner);
    loadStation(station);
  }

  /**
   * Constructor.
   */
  public DumpThreadCommand(BWidget owner)
  {
    super(owner, Lexicon.make("provisioning"), "ProvisioningStationDirector.command.dumpThread");
    setEnabled(false);
  }

  /**
   * Set the station context.
   */
  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  /**
   * Check if enabled.
   */
  public void checkEnabled()
  {
    // Requires a non-null station, so loadStation must run before this is called.
    setEnabled(station.getStationStatus() == BStationStatus.running
      || station.getStationStatus() == BStationStatus.stopping
      || station.getStationStatus() == BStationStatus.starting);
  }

  /**
   * Invoke the command.
   */
  public CommandArtifact doInvoke()
  {
    // The owner's shell may be absent. When present, it shows a busy state for the duration of
    // dumpThreads and is always released in finally, even on failure.
    BWidgetShell tShell = getOwner().getShell();
    try
    {
      if (tShell != null)
        tShell.enterBusy();
      station.dumpThreads();
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
    finally
    {
      if (tShell != null)
        tShell.exitBusy();
    }
    return null;
  }

  private BStationProxy station;
}
