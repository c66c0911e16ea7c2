/*
 * Offers a command that kills an app on the daemon after the user confirms. The owning view calls
 * setApp whenever the selected surrogate changes. setApp stores the surrogate and enables the
 * command only while the app status is running, starting or stopping. doInvoke asks a yes/no
 * warning question naming the app, then calls killAppAsync while the shell shows busy. Any error,
 * including one from an unset app, goes to CommandUtil.error, and the method always returns null.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 *  KillCommand sends the kill runtime command to the daemon.
 *  
 *
 */
public class KillCommand
  extends Command
{
  public KillCommand(BWidget owner)
  {
    super(owner, BAppSurrogateView.myModule, "AppSurrogateView.command.killApp");
    // Stays disabled until setApp supplies an app in a killable state.
    setEnabled(false);
  }

  public void setApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    setEnabled(app != null && (app.getAppStatus() == BStationStatus.running ||
                               app.getAppStatus() == BStationStatus.starting ||
                               app.getAppStatus() == BStationStatus.stopping));
  }
  
  public CommandArtifact doInvoke()
  {
    try
    {
      String question = lex.getText("AppSurrogateView.command.killApp.optionTitle", 
                                    new String[] {app.toString(null)});
      String msg      = lex.getText("AppSurrogateView.command.killApp.optionMessage", 
                                    new String[] {app.toString(null)});
      
      if(BDialog.open(getOwner(), question, msg, 
                      BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String)null) == BDialog.YES)
      {
        BWidgetShell shell = getOwner().getShell();
        
        try
        {
          // The owner may not be in a shell, so busy state is entered and left only when one
          // exists; the finally block makes exitBusy run even if killAppAsync throws.
          if (shell != null)
            shell.enterBusy();

          app.killAppAsync();          
        }
        finally
        {
          if (shell != null)
            shell.exitBusy();
        }

      }
      
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate app;
  private static Lexicon lex = BAppSurrogateView.myModule.getLexicon();
}
