/*
 * A command that opens a new output window for the loaded station, enabled whenever the station's
 * status is known.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class OutputDialogCommand
    extends Command
{

  /**
   * Constructor.
   */
  public OutputDialogCommand(BWidget owner)
  {
    super(owner, Lexicon.make("provisioning"), "ProvisioningStationDirector.command.outputDialog");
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
    // The station must be set through loadStation first; the field starts null.
    setEnabled(station.getStationStatus() != BStationStatus.unknown);
  }

  /**
   * Invoke the command.
   */
  public CommandArtifact doInvoke()
  {
    try
    {
      // Each invoke opens a separate dialog with no capture file. Connection or authentication
      // failures from the dialog constructor are caught below and reported.
      new BStationProxyOutputDialog(getOwner(), station).open();
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
    return null;
  }

  private BStationProxy station = null;
}
