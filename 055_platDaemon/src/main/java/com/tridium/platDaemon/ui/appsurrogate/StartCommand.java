/*
 * Asks the daemon to start an app without a confirmation, keeping the shell busy while it does.
 * setApp decides enabling from the app's status and whether restart is enabled for it. When an
 * output pane was given, doInvoke pauses its updates around the start call and reloads it
 * afterward.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BOutputPane;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 *  StartCommand sends the start runtime command to the daemon.
 *  
 *
 */
public class StartCommand
  extends Command
{
  public StartCommand(BWidget owner, BOutputPane outputPane)
  {
    super(owner, BAppSurrogateView.myModule, "AppSurrogateView.command.startApp");

    this.outputPane = outputPane;

    // Stays disabled until setApp is given a startable app.
    setEnabled(false);
  }

  public void setApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    if(app == null)
    {
      setEnabled(false);
    }
    else if (app.isRestartEnabled())
    {      
      // With restart enabled, a halted or failed app may be started again. Without it, the command
      // is enabled only for statuses other than running, halted, failed, starting and stopping.
      setEnabled(app.getAppStatus() != BStationStatus.running && 
                 app.getAppStatus() != BStationStatus.starting &&
                 app.getAppStatus() != BStationStatus.stopping);
    }
    else
    {
      setEnabled(app.getAppStatus() != BStationStatus.running && 
                 app.getAppStatus() != BStationStatus.halted &&
                 app.getAppStatus() != BStationStatus.failed &&
                 app.getAppStatus() != BStationStatus.starting &&
                 app.getAppStatus() != BStationStatus.stopping);
    }
  }
  
  public CommandArtifact doInvoke()
  {
    BWidgetShell shell = getOwner().getShell();
    
    try
    {
      if (shell != null)
        shell.enterBusy();

      if(outputPane != null)
      {
        // Pane updates are stopped before startAppAsync, and load is called only after it returns
        // without throwing.
        outputPane.stopUpdates();
        app.startAppAsync();
        outputPane.load();
      }
      else
      {
        app.startAppAsync();
      }
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    finally
    {
      // Busy state is left whether the start succeeded or failed, and only when a shell exists.
      if (shell != null)
        shell.exitBusy();
    }
    
    return null;
  }
  
  private BOutputPane outputPane = null;
  private BAppSurrogate app = null;
}
