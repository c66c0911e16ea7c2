/*
 * Asks the daemon to restart an app after a yes/no warning question that names the app. setApp
 * enables the command only for a non-null app that has restart enabled, is running, and is
 * accepting messages. doInvoke calls restartAppAsync only on YES and always returns null.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BOutputPane;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 *  RestartCommand sends the restart runtime command to the daemon.
 *  
 *
 */
public class RestartCommand
  extends Command
{
  public RestartCommand(BWidget owner, BOutputPane outputPane)
  {
    super(owner, BAppSurrogateView.myModule, "AppSurrogateView.command.restartApp");
    setEnabled(false);
  }

  public void setApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    // Unlike StartCommand, this check requires the app to be accepting messages. For example, a
    // running app that is not accepting messages leaves restart disabled.
    setEnabled(app != null && 
               app.isRestartEnabled() && 
               app.getAppStatus() == BStationStatus.running && 
               app.getIsAcceptingMessages());
  }
  
  public CommandArtifact doInvoke()
  {
    try
    {
      String question = lex.getText("AppSurrogateView.command.restartApp.optionTitle", 
                                     new String[] {app.toString(null)});
      String msg      = lex.getText("AppSurrogateView.command.restartApp.optionMessage", 
                                    new String[] {app.toString(null)});
      
      if(BDialog.open(getOwner(), question, msg, 
                      BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String)null) == BDialog.YES)
      {
        app.restartAppAsync();
      }      
    }
    catch(Throwable t)
    {
      // Errors from building the question text or from the restart call are reported here instead
      // of propagating.
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate app;
  private static Lexicon lex = BAppSurrogateView.myModule.getLexicon();
}
