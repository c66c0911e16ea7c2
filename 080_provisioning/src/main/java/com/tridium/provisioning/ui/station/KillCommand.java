/*
 * An asynchronous command that forcibly kills a station after the user confirms. It is enabled for
 * stations that are starting, running or stopping. The kill is handed to the station proxy
 * together with a task listener supplied at construction, which receives the daemon task's
 * progress.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.Lexicon;

public class KillCommand
    extends AsyncCommand
{

  /**
   * Constructor.
   */
  public KillCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    super(owner, lex, "ProvisioningStationDirector.command.killStation");
    // The command starts disabled; loadStation must set a station before checkEnabled can evaluate
    // status.
    setEnabled(false);
    this.taskListener = taskListener;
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
    setEnabled(station.getStationStatus() == BStationStatus.running || station.getStationStatus() == BStationStatus.starting
      || station.getStationStatus() == BStationStatus.stopping);
  }

  /**
   * Invoke the command.
   */
  public void doInvokeAsync()
  {
    // Runs off the UI event thread as an AsyncCommand, so the modal confirmation and the kill call
    // do not block it. Both the dialog title and the message include the station name.
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.killStation.dlgTitle", new String[] {station.getStationName()} );
      String message = lex.getText("ProvisioningStationDirector.command.killStation.dlgMessage", new String[] {station.getStationName()} );
      int result = BDialog.open(getOwner(), title, message,
                                BDialog.YES | BDialog.NO,
                                BDialog.WARNING_ICON, (String) null);
      // Any answer other than YES leaves the station untouched.
      if (result == BDialog.YES)
      {
        BWidgetShell tShell = getOwner().getShell();
        try
        {
          // The busy state is shown only if the owner has a shell, and is cleared in finally
          // whether or not killStation throws.
          if (tShell != null)
            tShell.enterBusy();
          station.killStation(taskListener);
        }
        finally
        {
          if (tShell != null)
            tShell.exitBusy();
        }
      }
    }
    catch (Throwable t)
    {
      // Failures anywhere, including building the dialog text, are reported through CommandUtil
      // instead of escaping the async task.
      CommandUtil.error(this, t);
    }
  }

  private BStationProxy station;
  private DaemonSessionTaskListener taskListener;
  private static Lexicon lex = Lexicon.make("provisioning");
}
