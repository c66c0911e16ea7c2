/*
 * Reboots the host behind a daemon session view after stopping its apps. checkEnabled allows the
 * command only with a session that has full access, supports the reboot servlet, and has a host id
 * different from Nre.getHostId(). doInvokeAsync confirms with the user and, on R2-enabled hosts,
 * saves the first running R2 station with credentials the user enters. It then calls doReboot,
 * which stops all apps and tries a graceful reboot. If that is refused, doReboot falls back to a
 * forced reboot only on the user's consent, then stops the view's refresh timer and shows a notice
 * naming the remote address.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.IDaemonSessionView;
import com.tridium.platDaemon.ui.r2tools.BR2CredentialsDialog;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BR2StationSurrogate;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.sys.Nre;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 *  RebootCommand sends the reboot command to the daemon.
 *  
 *
 */
public class RebootCommand
  extends AsyncCommand
{
  public RebootCommand(IDaemonSessionView view)
  {
    // The view is cast to BWidget to become the command owner, so it must be one; getView casts
    // the owner back to the view interface.
    super((BWidget)view, lex, "PlatformAdministration.command.reboot");
  }
  
  public IDaemonSessionView getView()
  {
    return (IDaemonSessionView)getOwner();
  }
  
  public void checkEnabled()
  {
    // Every check reads the session's host properties. For example, a session whose host id equals
    // Nre.getHostId() leaves the command disabled even with full access.
    setEnabled(getView().getDaemonSession() != null && 
               getView().getDaemonSession().getHostProperties().hasFullAccess() &&
               getView().getDaemonSession().getHostProperties().supportsServlet("reboot") &&
               !getView().getDaemonSession().getHostProperties().getHostId().equals(Nre.getHostId()));
  }
  
  public void doReboot()
    throws Exception
  {
    // The shell is looked up before anything else so the closing notice has a parent; if there is
    // none, the notice is skipped.
    BWbShell wbShell = BWbShell.getWbShell(getOwner());

    try
    {
      // Apps are stopped before any reboot request. A CanceledException raised in this block is
      // caught below, where the user is offered a forced reboot.
      BAppSurrogate.stopAllApps(getView().getDaemonSession(), null, 
                                getView().getAppSurrogates(), getView(), getView());

      // Attempt a graceful reboot
      if (!getView().getDaemonSession().sendRebootRequest())
      {
        // A refused graceful reboot is not retried. The user chooses between a forced reboot and
        // leaving the host running.
        if (BDialog.YES != BDialog.open(getOwner(), 
                                        lex.getText("PlatformAdministration.command.reboot.forceTitle"), 
                                        lex.getText("PlatformAdministration.command.reboot.forceMessage.gracefulDenied"), 
                                        BDialog.YES | BDialog.NO, BDialog.WARNING_ICON))
        {
          // Declining returns before the refresh timer is stopped or the notice is shown.
          return;
        }

        // If the daemon would not let us gracefully reboot, issue
        // a forced reboot.
        getView().getDaemonSession().sendForceRebootRequest();
      }
    }
    catch (ICancelHint.CanceledException e)
    {
      // A canceled wait gets the same force prompt with its own message; declining returns without
      // a reboot.
      if (BDialog.YES != BDialog.open(getOwner(),
                          lex.getText("PlatformAdministration.command.reboot.forceTitle"),
                          lex.getText("PlatformAdministration.command.reboot.forceMessage.waitCanceled"),
                          BDialog.YES | BDialog.NO, BDialog.WARNING_ICON))
      {
        return;
      }

      getView().getDaemonSession().sendForceRebootRequest();
    }

    // Only a BDaemonSessionView has a refresh timer to stop. Other IDaemonSessionView owners skip
    // this step.
    if (getView() instanceof BDaemonSessionView)
      ((BDaemonSessionView)getView()).stopRefreshTimer();
    
    if(wbShell != null)
    {
      BDialog.message(wbShell, 
                      lex.getText("DaemonSessionView.reboot.notifyTitle", 
                                  new Object[] {getView().getDaemonSession().getRemoteAddressString()}),
                      lex.getText("DaemonSessionView.reboot.notifyMessage", 
                                  new Object[] {getView().getDaemonSession().getRemoteAddressString()}));
    }
  }
  
  public void doInvokeAsync()
  {
    try
    {
      // Without a session there is nothing to reboot, so the method returns before asking
      // anything.
      if(getView().getDaemonSession() == null) 
        return;

      String question = lex.getText("PlatformAdministration.command.reboot.optionTitle");
      String msg      = lex.getText("PlatformAdministration.command.reboot.optionMessage");
      
      if(BDialog.open(getOwner(), question, msg, 
                      BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, null) == BDialog.YES)
      {
        // If no R2 station is running, no credentials are asked and the reboot proceeds directly.
        if(getView().getDaemonSession().getHostProperties().getNiagaraR2Enabled())
        {
          // Attempt to save a station if enabled/running
          BR2StationSurrogate[] surrogates = (BR2StationSurrogate[])BAppSurrogate.makeAll(BR2StationSurrogate.TYPE, 
                                                                                          getView().getDaemonSession());
          BR2StationSurrogate surrogate = null;
          
          // The search stops at the first running station, so only one station is saved even if
          // several are running.
          for(int i = 0; i < surrogates.length; i++)
          {            
            if(surrogates[i] instanceof BR2StationSurrogate && 
               surrogates[i].getR2StationStatus().equals(BStationStatus.running))
            {
              surrogate = surrogates[i];
              break;
            }
          }
      
          if(surrogate != null)
          {          
            String username;
            String password;
            
            try
            {
              BR2CredentialsDialog dialog = new BR2CredentialsDialog(getOwner());
              dialog.computePreferredSize();
              dialog.setBoundsCenteredOnOwner();
              dialog.open();
              
              // Canceling the credentials dialog, or any exception while showing it, aborts the
              // whole reboot, not just the save.
              if(dialog.getResult() != BDialog.OK) 
                return;
                        
              username = dialog.getUsernameText();
              password = dialog.getPasswordText();
            }
            catch(Exception e)
            {
              return;
            }

            surrogate.saveStation(new BUsernameAndPassword(username, password));
            
            final Lexicon r2Lexicon = surrogate.getLexicon();
            
            // The success notice is shown from a separate thread, so doReboot starts without
            // waiting for the user to dismiss it.
            Thread thread = new Thread(new Runnable()
                                       {
                                         public void run()
                                          {

                                            BDialog.info(getOwner(), r2Lexicon.getText("R2StationSurrogate.command.saveStation.success"));    
                                          }
                                        });
            thread.start();
            
          }          
        }

        doReboot();
      }
    }
    catch(Throwable t)
    {
      // Failures from the save, the station lookup or doReboot are reported through
      // CommandUtil.error instead of being thrown.
      CommandUtil.error(this, t);
    }
  }

  private final static Lexicon lex = Lexicon.make("platDaemon");
}
