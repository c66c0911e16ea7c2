/*
 * Stops a running station after a yes/no confirmation. loadStation binds the proxy and recomputes
 * the enabled state; doInvokeAsync builds the dialog text from the station name and, on a yes,
 * calls stopStation with the listener given at construction.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Stops a station.
 *
 */
public class StopCommand
  extends AsyncCommand
{

  public StopCommand(BWidget owner, DaemonSessionTaskListener listener)
  {
    super(owner,
          lex,
          "ProvisioningStationDirector.command.stopStation");
    this.setEnabled(false);
    this.taskListener = listener;
  }

  public void loadStation( BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  public void checkEnabled()
  {
    // Requires both that the station accepts messages and that its status is running, so a running
    // station that is not accepting messages cannot be stopped from here.
    this.setEnabled(station.getIsAcceptingMessages() &&
                    station.getStationStatus() == BStationStatus.running);
  }

  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.stopStation.dlgTitle", new String[]{station.getStationName()});
      String msg = lex.getText("ProvisioningStationDirector.command.stopStation.dlgMessage", new String[]{station.getStationName()});
      // 12 = yes/no buttons, 4 = yes
      int response = BDialog.open(getOwner(),
                                  title, msg,
                                  12, BDialog.WARNING_ICON,
                                  (String) null);

      // Any response other than yes returns without stopping the station.
      if (response ==  4)
      {
        station.stopStation(taskListener);
      }

    }
    catch(Throwable err)
    {
      // Errors from building the dialog or from stopping are reported through CommandUtil.error
      // instead of escaping the async invocation.
      CommandUtil.error(this, err);
    }
  }

  private BStationProxy station = null;
  private DaemonSessionTaskListener taskListener;

  private static Lexicon lex = Lexicon.make("provisioning");

}
