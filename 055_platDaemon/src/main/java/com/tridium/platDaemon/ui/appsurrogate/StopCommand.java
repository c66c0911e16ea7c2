/*
 * Asks the daemon to stop an app after a yes/no warning question that names the app. setApp
 * enables the command only for a non-null app that is accepting messages and running. doInvoke
 * calls stopAppAsync on YES and reports any error through CommandUtil.error.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 *  StopCommand sends the stop command to the daemon.
 *  
 *
 */
public class StopCommand
  extends Command
{
  public StopCommand(BWidget owner)
  {
    super(owner, BAppSurrogateView.myModule, "AppSurrogateView.command.stopApp");
    setEnabled(false);
  }

  public void setApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    // Unlike KillCommand, an app that is starting or stopping does not enable this command; only
    // running with messages accepted does.
    setEnabled(app != null && 
               app.getIsAcceptingMessages() && 
               app.getAppStatus() == BStationStatus.running);
  }
  
  public CommandArtifact doInvoke()
  {
    try
    {
      String question = lex.getText("AppSurrogateView.command.stopApp.optionTitle", 
                                    new String[] {app.toString(null)});
      String msg      = lex.getText("AppSurrogateView.command.stopApp.optionMessage", 
                                    new String[] {app.toString(null)});
      
      if(BDialog.open(getOwner(), question, msg, 
                      BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String)null) == BDialog.YES)
      {
        // Stopping is only requested here; the call returns without waiting for the app to stop.
        app.stopAppAsync();
      }      
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate app = null;
  private static Lexicon lex = BAppSurrogateView.myModule.getLexicon();
}
