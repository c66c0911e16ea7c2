/*
 * Opens a BOutputDialog for the loaded app on the current daemon session. loadApp enables the
 * command and clear disables it, while setSession supplies the session separately. doInvoke does
 * nothing while no session is set.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BOutputDialog;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 *  OutputDialogCommand opens a dialog showing the output 
 *  of an app from the daemon.
 *  
 *
 */
public class OutputDialogCommand
  extends Command
{
  public OutputDialogCommand(BWidget owner)
  {
    super(owner, BAppSurrogateView.myModule, "AppSurrogateView.command.outputDialog");
    setEnabled(false);
  }
  
  public void clear()
  {
    app = null;
    setEnabled(false);
  }
  
  public void loadApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    setEnabled(true);
  }
  
  public void setSession(BDaemonSession daemonSession)
  {
    session = daemonSession;
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      // Enabling depends only on loadApp, so the command can be enabled with no session; in that
      // case it quietly returns null instead of opening a dialog.
      if(session == null)
        return null;
        
      BOutputDialog dlg = new BOutputDialog(getOwner(), session, app);
      dlg.open();
      
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate   app     = null;
  private BDaemonSession  session = null;
}
