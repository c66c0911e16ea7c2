/*
 * An asynchronous command that reboots the host of the loaded station after a YES/NO confirmation.
 * When the reboot request returns, it tells the user which station and remote host were affected.
 * Enablement follows the station proxy's reboot flag.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class RebootCommand
    extends AsyncCommand
{

  /**
   * Constructor.
   */
  public RebootCommand(BWidget owner)
  {
    super(owner, lex, "ProvisioningStationDirector.command.reboot");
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
    // Requires loadStation to have set the station first.
    setEnabled(station.getIsRebootEnabled());
  }

  /**
   * Invoke the command.
   */
  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.reboot.dlgTitle");
      String message = lex.getText("ProvisioningStationDirector.command.reboot.dlgMessage");
      // The workbench shell is looked up from the owner before the dialog and is used as the
      // parent of the notification.
      BWbShell shell = BWbShell.getWbShell(getOwner());
      int result = BDialog.open(getOwner(), title, message,
                                BDialog.YES | BDialog.NO,
                                BDialog.WARNING_ICON, (String) null);
      // Only YES sends the reboot; any other answer does nothing.
      if (result == BDialog.YES)
      {
        // The notification appears only if rebootHost returns without throwing. A failure goes to
        // the catch block instead.
        station.rebootHost();
        BDialog.message(shell, 
          lex.getText("ProvisioningStationDirector.command.reboot.notifyTitle", new Object[] {station.getStationName()}), 
          lex.getText("ProvisioningStationDirector.command.reboot.notifyMessage", new Object[] {station.getNiagaraStation().getRemoteHost()}));
      }
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
  }

  private BStationProxy station;
  private static final Lexicon lex = Lexicon.make("provisioning");
}
