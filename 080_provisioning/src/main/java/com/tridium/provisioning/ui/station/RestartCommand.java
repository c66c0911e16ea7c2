/*
 * Offers a confirmed restart of a station proxy from the UI. The command starts disabled;
 * loadStation binds a station and recomputes the enabled state through checkEnabled, and
 * doInvokeAsync asks the user to confirm before calling restartStation on that same proxy.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Restarts a station.  Pops up a dialog to confirm.
 *
 */
public class RestartCommand
  extends AsyncCommand
{
  public RestartCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner,
          lex,
          "ProvisioningStationDirector.command.restartStation");

    this.outputPane = outputPane;
    // Stays disabled until loadStation supplies a station, since checkEnabled reads from it.
    this.setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  public void checkEnabled()
  {
    // Enabled only when restart is allowed, the status is running and the station accepts
    // messages, so a single false condition, such as a stopping status, disables it.
    this.setEnabled(station.getIsRestartEnabled() &&
                    station.getStationStatus() == BStationStatus.running &&
                    station.getIsAcceptingMessages());
  }

  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.restartStation.dlgTitle", new String[]{station.getStationName()});
      String msg = lex.getText("ProvisioningStationDirector.command.restartStation.dlgMessage", new String[]{station.getStationName()});
      // 12 = yes/no buttons, 4 = yes
      int response = BDialog.open(getOwner(),
                                  title, msg,
                                  12, BDialog.WARNING_ICON,
                                  (String) null);

      // Any other response leaves the station untouched.
      if (response ==  4)
      {
        station.restartStation();
      }

    }
    catch(Throwable err)
    {
      // Failures from the dialog or from the restart call are reported through CommandUtil.error
      // rather than thrown out of the async invocation.
      CommandUtil.error(this, err);
    }
  }

  private BStationProxyOutputPane outputPane;
  private BStationProxy station;

  private static Lexicon lex = Lexicon.make("provisioning");

}
