/*
 * Saves the station loaded by the owning view. A regular station is saved with saveStationAsync,
 * and an R2 station is saved after the user enters credentials. The constructor's r2 flag only
 * selects the lexicon key for the command text. setStation and setR2Station each store their
 * surrogate and set enabling from that surrogate alone, so the later call decides. doInvoke
 * handles whichever fields are non-null, so both kinds can be saved in one invocation.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.r2tools.BR2CredentialsDialog;
import com.tridium.platform.daemon.BR2StationSurrogate;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * SaveCommand saves a station.
 */
public class SaveCommand
  extends Command
{
  public SaveCommand(BWidget owner, boolean r2)
  {
    super(owner, BAppSurrogateView.myModule, r2?"R2StationSurrogateView.command.saveStation" : "StationSurrogateView.command.saveStation");
    setEnabled(false);
  }

  /**
   * Set station.
   */
  public void setStation(BStationSurrogate s)
  {
    station = s;
    // Enabled only while the station is running; a null station disables the command.
    setEnabled(station != null && station.getStationStatus() == BStationStatus.running);
  }

  /**
   * Set R2Station.
   */
  public void setR2Station(BR2StationSurrogate s)
  {
    r2station = s;
    // Uses the R2 status getter rather than getStationStatus; enabled only when it reports
    // running.
    setEnabled(r2station != null && r2station.getR2StationStatus() == BStationStatus.running);
  }

  /**
   * Do invoke.  An R2 station is saved with credentials asked from the user.
   */
  public CommandArtifact doInvoke()
  {
    try
    {
      if(station != null)
      {
        // The regular save is asynchronous and needs no credentials, and the R2 branch below still
        // runs if r2station is also set.
        station.saveStationAsync();
      }

      if(r2station != null)
      {
        String username;
        String password;
        try
        {
          BR2CredentialsDialog dialog = new BR2CredentialsDialog(getOwner());
          dialog.computePreferredSize();
          dialog.setBoundsCenteredOnOwner();
          dialog.open();
          // Any result other than OK, or an exception while showing the dialog, ends the command
          // without saving the R2 station.
          if(dialog.getResult() != BDialog.OK) return null;
          username = dialog.getUsernameText();
          password = dialog.getPasswordText();
        }
        catch(Exception e)
        {
          return null;
        }

        BWidgetShell shell = getOwner().getShell();
        try
        {
          // Busy state covers only the blocking save, and the finally block leaves it even if the
          // save throws.
          if (shell != null) shell.enterBusy();
          r2station.saveStation(new BUsernameAndPassword(username, password));
        }
        finally
        {
          if (shell != null) shell.exitBusy();
        } 

        // The success notice appears only when saveStation returns normally; a thrown error skips
        // it and reaches CommandUtil.error.
        BDialog.info(getOwner(), r2station.getLexicon().getText("R2StationSurrogate.command.saveStation.success"));
      }
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    return null;
  }


///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private BStationSurrogate station = null;
  private BR2StationSurrogate r2station = null;
  
}
