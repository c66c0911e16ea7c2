/*
 * Builds and runs the ordered list of steps that applies the commissioning wizard's choices to a
 * remote daemon session. makeTaskItems reads the shared CommissioningWizardModel and stores the
 * chosen TaskItems in the items field. Those steps can include stopping apps, deleting stations,
 * installing, auth, system password, time, TCP/IP and OS install, and they end with a reboot, a
 * daemon binary refresh or an app start. run then walks those same items in a fixed order, testing
 * items.contains for each step. The class also listens to daemon tasks and file transfers, logging
 * each distinct message once through the shared lastText field. While reconnect waits for the
 * daemon to return with a new session timestamp, a Dots thread prints progress dots.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.net.HttpUtil;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platDaemon.ui.widget.DaemonCredentialsManager;
import com.tridium.platDaemon.ui.widget.TaskDetailDialog;
import com.tridium.platDaemon.ui.widget.TaskDetailPane.TaskItem;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.DeleteStationMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessageAX;
import com.tridium.platform.daemon.message.UpdateStationMessage;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.timezone.TimeZoneUtil;
import com.tridium.platform.ui.util.AuditUtil;
import com.tridium.sys.license.dom.LicenseDatabase;

import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * Executes all changes requested in the wizard.
 *
 */
public class FinishPane
  extends TaskDetailDialog
  implements DaemonSessionTaskListener
{
  
/////////////////////////////////////////////////////////////////////////// 
// Construction 
/////////////////////////////////////////////////////////////////////////// 

  /**
   * Private constructor
   */
  private FinishPane(CommissioningWizardModel wizardModel)
  {
    // The model is shared with the rest of the wizard, and run writes back into it (tcpIpSettings,
    // reconnectOnFinish).
    this.wizardModel = wizardModel;

    // create the possible task items
    stopAppsItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.stopApps"));
    // Every possible step is built here once. makeTaskItems picks from these same instances, and
    // run identifies each step by looking that instance up in items.
    deleteStationsItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.deleteStations"));
    installItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.install"));
    tcpItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.updateTcp"));
    osInstallItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.osInstall"));
    authChangeItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.updateAuth"));
    systemPasswordItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.updateSystemPassword"));
    dateTimeItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.dateTime"));
    rebootItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.reboot"));
    updateDaemonItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.updateDaemon"));
    startAppItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.startApp"));
    moveStagedWin32BinariesItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.moveStagedWin32Binaries"));
    reconnectItem = new TaskItem(lex.getText("CommissioningWizard.finish.item.reconnect"));

    // init runs only after every TaskItem field has been assigned, so anything it triggers sees
    // them all set.
    init(wizardModel.owner);
  }
  
/////////////////////////////////////////////////////////////////////////// 
// Attributes 
/////////////////////////////////////////////////////////////////////////// 

  private String lastText = null;
  /**
   * Holds the user's choices, the daemon session and the selected solution for every step below.
   */
  private CommissioningWizardModel wizardModel;
  private TaskItem stopAppsItem;
  private TaskItem deleteStationsItem;
  private TaskItem installItem;
  private TaskItem tcpItem;
  private TaskItem osInstallItem;
  private TaskItem dateTimeItem;
  private TaskItem systemPasswordItem;
  private TaskItem authChangeItem;
  private TaskItem rebootItem;
  private TaskItem updateDaemonItem;
  private TaskItem startAppItem;
  private TaskItem moveStagedWin32BinariesItem;
  private TaskItem reconnectItem;
  /**
   * Set by makeTaskItems and read by run, which finds each step by checking whether this list
   * contains its item.
   */
  private Array items = null;
  private static Lexicon lex = Lexicon.make("platDaemon");

/////////////////////////////////////////////////////////////////////////// 
// Access 
/////////////////////////////////////////////////////////////////////////// 

  /**
   * Open the dialog box.
   */
  public static void openDialog(CommissioningWizardModel wizardModel)
  {
    // The constructor is private, so this is the only way to create and show the pane.
    new FinishPane(wizardModel).open();
  }

/////////////////////////////////////////////////////////////////////////// 
// TaskDetailDialog overrides 
/////////////////////////////////////////////////////////////////////////// 

  /** @see TaskDetailDialog */
  public String getDialogTitle()
  {
    // The host's display name fills the placeholder in the lexicon title text.
    return lex.getText("CommissioningWizard.title",
      new Object[] {wizardModel.daemonSession.getRemoteHost().getNavDisplayName(null)});
  }

  /** @see TaskDetailDialog */
  public String getHeadingTitle()
  {
    return lex.getText("CommissioningWizard.finish.mainHeading");
  }

  /** @see TaskDetailDialog */
  public BImage getHeadingIcon()
  {
    return BImage.make(lex.getText("CommissioningWizard.wizard.sectionIcon"));
  }

  /** @see TaskDetailDialog */
  public String getItemListHeading()
  {
    return lex.getText("CommissioningWizard.finish.itemHeading");
  }

  /** @see TaskDetailDialog */
  public TaskItem[] makeTaskItems()
  {
    // needStop, needReboot, needOsInstall and daemonUpdate gather the requirements from each
    // choice, and the final steps are added from them at the end. Example: solution flags 0x40000
    // with TCP/IP changes on a Windows host gives stop, install, move binaries, reconnect, TCP,
    // reboot.
    boolean needReboot = false;
    boolean needStop = false;
    boolean needOsInstall = false;
    boolean daemonUpdate = false;

    // if any of the below actions caused a reboot, then we
    // don't need to restart the app

    items = new Array(TaskItem.class);

    // A delete step is added only when at least one station was selected for deletion.
    if (wizardModel.stationsToDelete.size() > 0)
      items.add(deleteStationsItem);

    // Installing changes always requires the running apps to be stopped first.
    if (wizardModel.solution.hasChanges())
    {
      items.add(installItem);
      needStop = true;

      // Flag bit 0x20000 adds the OS install item and also forces a reboot.
      if ((wizardModel.solution.getProcessingFlags() & 0x20000L) > 0)
      {
        // OS install, followed by a reboot
        needOsInstall = true;
        needReboot = true;
      }

      // Bit 0x40000 is checked only when bit 0x10000 is clear, so 0x10000 takes priority and
      // forces a reboot instead of a daemon update.
      if ((wizardModel.solution.getProcessingFlags() & 0x10000L) > 0)
        needReboot = true;
      else if ((wizardModel.solution.getProcessingFlags() & 0x40000L) > 0)
      {
        // The Windows check compares the lowercased OS name with "win", so a name such as
        // "Windows" matches. Moving the staged binaries and reconnecting happen only when TCP/IP
        // settings also change.
        daemonUpdate = true;
        if (wizardModel.updateTcpIpSettings)
        {
          // need to refresh Win32 binaries
          if (wizardModel.daemonSession.getHostProperties().getOsName().toLowerCase().startsWith("win"))
          {
            items.add(moveStagedWin32BinariesItem);
            items.add(reconnectItem);
          }
        }
      }
    }

    // The auth step depends only on the authChanged flag, not on the solution.
    if (wizardModel.authChanged)
      items.add(authChangeItem);

    // The system password step needs both the old and the new password and must not have been
    // skipped.
    if ((!wizardModel.skipSystemPassword) && (wizardModel.newSystemPassword != null) && (wizardModel.oldSystemPassword != null))
      items.add(systemPasswordItem);

    if (wizardModel.syncLocalTime)
      items.add(dateTimeItem);

    // Saving TCP/IP settings always requires stopping apps and a reboot.
    if (wizardModel.updateTcpIpSettings)
    {
      items.add(tcpItem);       
      needStop = true;
      needReboot = true;
    }

    // station changes need a reboot unless the station can be restarted
    if (!wizardModel.skipStation && (wizardModel.stationDir != null) && !wizardModel.restartEnabled)
      needReboot = true;

    // The OS install is added after TCP/IP so it runs late, just before the reboot item.
    if (needOsInstall)
      items.add(osInstallItem);

    // With a reboot, no start or daemon update item is added, because the reboot replaces them.
    if (needReboot)
      items.add(rebootItem);
    else
    {
      boolean startAppItemAdded = false;
      if (needStop)
      {
        // find out whether any app is still running
        try 
        {
          // The running apps are queried only when a stop is needed and no reboot has been chosen
          // yet. The first app still running decides the outcome: a start item if restart is
          // enabled, otherwise a reboot. The loop then breaks.
          BAppSurrogate[] appSurrogates = BAppSurrogate.makeAll(null, wizardModel.daemonSession);
          for (int i=0; i<appSurrogates.length; i++)
          {
            // a running app is restarted if restart is enabled,
            // otherwise the host is rebooted
            if (!appSurrogates[i].isAppStopped())
            {
              if (wizardModel.restartEnabled)
              {
                if (!startAppItemAdded)
                {
                  // add 'start' item
                  startAppItemAdded = true;
                  items.add(startAppItem);
                }
              }
              else if (!needReboot)
              {
                needReboot = true;
                items.add(rebootItem);
              }
              break;
            }
          }
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new BajaRuntimeException(e); }
      }

      // Without a reboot, a daemon update takes precedence. The start item is added for a target
      // station only if startStation is set and the item was not already added above.
      if (!needReboot)
      {
        if (daemonUpdate)
          items.add(updateDaemonItem);
        else if ((wizardModel.targetStationName != null) && wizardModel.startStation && !startAppItemAdded)
          items.add(startAppItem);
      }
    }

    // The stop item is inserted at index 0, so it is always the first step, however late needStop
    // was set.
    if (needStop)
      items.add(0, stopAppsItem);

    return (TaskItem[])items.trim();
  }

  /** @see DaemonSessionTaskListener */
  public void taskStarted(DaemonSessionTask task)
  {
    // Consecutive identical messages are logged once. lastText is shared with taskUpdated and
    // updateStatusMessage, so a repeat is suppressed whichever of them logged it.
    if ((lastText == null) || !task.getMessage().equals(lastText))
    {
      getLog().append(task.getMessage() + "\n");
      lastText = task.getMessage();
    }
  }

  /** @see DaemonSessionTaskListener */
  public void taskUpdated(DaemonSessionTask task)
  {
    if ((lastText == null) || !task.getMessage().equals(lastText))
    {
      getLog().append(task.getMessage() + "\n");
      lastText = task.getMessage();
    }

    // disable cancel once the task reports that it can no longer be canceled
    if (task instanceof CancelableDaemonSessionTask)
    {
      // Once a cancelable task reports that cancel is off, the dialog's cancel is disabled too.
      if (!((CancelableDaemonSessionTask)task).isCancelEnabled())
        setCancelEnabled(false);
    }
  }

  /** @see DaemonSessionTaskListener */
  public void taskFinished(DaemonSessionTask task)
  {
  }

  public void updateFileTransferStatus(FileTransferMessageElement currentFileInfo, int totalFiles, int totalFilesTransferred)
  {
    // File transfer progress is shown through the same duplicate-suppressing log as the other
    // status messages.
    updateStatusMessage(currentFileInfo.getProgressText());
  }

  public void updateStatusMessage(String message)
  {
    // don't log the same text twice in a row
    if ((lastText == null) || !message.equals(lastText))
    {
      getLog().append(message + "\n");
      lastText = message;
    }
  }

/////////////////////////////////////////////////////////////////////////// 
// Implementation
/////////////////////////////////////////////////////////////////////////// 

  public void run()
  {
    try
    {
      // Maps each app Type to the set of names stopped under it. Names are removed when their
      // station is deleted, and the start step reads the map to restart the rest.
      HashMap appsToStart = new HashMap();

      if (items.contains(stopAppsItem))
      {
        setCurrentItem(stopAppsItem, BJobState.running);
        getLog().append(lex.getText("CommissioningWizard.finish.stopApps"));
        getLog().append("\n");

        // Task progress from stopping the apps is reported through a handler bound to this dialog.
        BAppSurrogate[] stoppedApps = BAppSurrogate.stopAllApps(wizardModel.daemonSession, null, null, new DaemonSessionTaskHandler(getDialog()));

        if (stoppedApps.length == 0)
        {
          getLog().append(lex.getText("CommissioningWizard.installDist.stopApps.noneRunning"));
          getLog().append("\n");
        }
        else
        {
          for (int i=0; i<stoppedApps.length; i++)
          {
            // Stopped apps are grouped by type. For example, two stations A and B of the same type
            // give one set {A, B} under that type.
            HashSet startAppsForTag = (HashSet)appsToStart.get(stoppedApps[i].getType());
            if (startAppsForTag == null)
            {
              startAppsForTag = new HashSet();
              appsToStart.put(stoppedApps[i].getType(), startAppsForTag);
            }
            startAppsForTag.add(stoppedApps[i].getAppName());
  
            getLog().append(lex.getText("CommissioningWizard.finish.item.stopApps", new Object[]{stoppedApps[i].toString(null)}));
            getLog().append("\n");

          }

        }

        updateCurrentItemState(BJobState.success);
      }

      if (items.contains(deleteStationsItem))
      {
        setCurrentItem(deleteStationsItem, BJobState.running);
        // Before each cancelable step, checkCanceled throws CanceledException if the user
        // canceled, and the catch block at the bottom handles it.
        checkCanceled();
        getLog().append(lex.getText("CommissioningWizard.finish.deleteStations"));
        getLog().append("\n");

        // One transfer message collects a delete element for each station's folder under
        // "!stations/<name>", so all folders are removed in a single transfer.
        FileTransferMessage msg = new FileTransferMessage(wizardModel.daemonSession.getFileSpace());

        for (int i=0; i<wizardModel.stationsToDelete.size(); i++)
        {
          BStationSurrogate stationSurrogate = (BStationSurrogate)wizardModel.stationsToDelete.get(i);
          msg.addElement(new DeleteFileTransferMessageElement(new FilePath("!stations/" + stationSurrogate.getStationName()), wizardModel.daemonSession.getFileSpace()));

          // A station that is being deleted is dropped from the restart set so the start step does
          // not try to start it.
          HashSet startAppsForTag = (HashSet)appsToStart.get(stationSurrogate.getType());
          if (startAppsForTag != null)
            startAppsForTag.remove(stationSurrogate.getAppName());
        }

        // This pane serves as both the listener and the status sink, so transfer progress reaches
        // the log.
        DaemonFileUtil.transfer(wizardModel.daemonSession, msg, this, this);

        // then remove the stations from the daemon
        for (int i=0; i<wizardModel.stationsToDelete.size(); i++)
        {
          BStationSurrogate stationSurrogate = (BStationSurrogate)wizardModel.stationsToDelete.get(i);
          // Only after the files are removed is each station deleted from the daemon by name.
          wizardModel.daemonSession.sendMessage(new DeleteStationMessage(stationSurrogate.getStationName()));
        }

        updateCurrentItemState(BJobState.success);
      }

      if (items.contains(installItem))
      {
        setCurrentItem(installItem, BJobState.running);
        checkCanceled();
        // The solution's commit reports its progress back through this pane.
        wizardModel.solution.commit(this, this);

        if (!wizardModel.skipLicense)
        {
          LicenseSync ls = null;
          // apply the license sync to the local license database

          switch (wizardModel.getLicenseAction())
          {
            // License action 1 uses the file-based sync and 2 the portal sync. Any other value
            // leaves ls null, and nothing is added.
            case 1:    ls = wizardModel.getFileLicenseSync();    break;
            case 2:    ls = wizardModel.portalLicenseSync;
          }

          if (ls != null)
          {
            // Both new and updated licenses are written with add into
            // LicenseDatabase.LOCAL_INSTANCE.
            for (int i=0; i<ls.toAdd.size(); i++)
              LicenseDatabase.LOCAL_INSTANCE.add(((LicenseInfo)ls.toAdd.get(i)).vendorLicense);

            for (int i=0; i<ls.toUpdate.size(); i++)
              LicenseDatabase.LOCAL_INSTANCE.add(((LicenseInfo)ls.toUpdate.get(i)).vendorLicense);
          }
        }

        updateCurrentItemState(BJobState.success);
      }

      if (items.contains(moveStagedWin32BinariesItem))
      {
        setCurrentItem(moveStagedWin32BinariesItem, BJobState.running);
        getLog().append(lex.getText("CommissioningWizard.finish.moveStagedWin32Binaries"));
        getLog().append("\n");

        // startFlags records which apps had auto-start on. Those apps have auto-start turned off
        // before the binaries refresh and turned back on after reconnecting, with auto-restart
        // left as it was.
        BAppSurrogate[] appSurrogates = BAppSurrogate.makeAll(null, wizardModel.daemonSession);
        boolean[] startFlags = new boolean[appSurrogates.length];
        
        for (int i=0; i<appSurrogates.length; i++)
        {
          if (appSurrogates[i].getIsAutoStart())
          {
            startFlags[i] = true;
            appSurrogates[i].updateSettings(false, appSurrogates[i].getIsAutoRestart());
          }
          else
            startFlags[i] = false;
        }

        // A SocketException from this send is ignored. reconnect then polls until the daemon
        // reports a new session timestamp.
        try { wizardModel.daemonSession.sendMessage(RefreshDaemonBinariesMessage.getInstance()); }
        catch (SocketException e) {}

        // Cancel is re-enabled before reconnect because its wait loop ends when the user cancels.
        // The else branch enables it for the remaining steps.
        setCancelEnabled(true);

        reconnect();

        for (int i=0; i<appSurrogates.length; i++)
        {
          if (startFlags[i])
            appSurrogates[i].updateSettings(true, appSurrogates[i].getIsAutoRestart());
        }

        // Adapter names are refreshed from the reconnected session before the TCP/IP step saves
        // tcpIpSettings.
        wizardModel.tcpIpSettings = TcpUtil.updateAdapterNames(wizardModel.originalTcpIpSettings, wizardModel.daemonSession, wizardModel.tcpIpSettings);
      }
      else
        setCancelEnabled(true);

      if (items.contains(authChangeItem))
      {
        setCurrentItem(authChangeItem, BJobState.running);
        checkCanceled();
        getLog().append(lex.getText("CommissioningWizard.finish.updateAuth"));
        getLog().append("\n");
        // New credentials are stored for the session only after the auth update message has been
        // sent.
        wizardModel.daemonSession.sendMessage(new UpdateAuthMessage(this));
        DaemonCredentialsManager.setCredentials(wizardModel.daemonSession, wizardModel.newCredentials);
        updateCurrentItemState(BJobState.success);
      }

      // The station update messages are sent whenever a target station is set. They are not tied
      // to an item, so they get no item state and no cancel check.
      if (wizardModel.targetStationName != null)
      {
        wizardModel.daemonSession.sendMessage(new UpdateStationMessage());
        wizardModel.daemonSession.sendMessage(new UpdateStationMessage(wizardModel.targetStationName, false, wizardModel.autoStart, wizardModel.autoRestart, true));
      }

      if (items.contains(systemPasswordItem))
      {
        setCurrentItem(systemPasswordItem, BJobState.running);
        checkCanceled();
        getLog().append(lex.getText("CommissioningWizard.finish.updateSystemPassword"));
        getLog().append("\n");
        wizardModel.daemonSession.sendMessage(new SystemPasswordMessageAX(wizardModel.newSystemPassword, wizardModel.oldSystemPassword, false));
        updateCurrentItemState(BJobState.success);

        // Once the system password has changed, cancel stays disabled for the rest of the run,
        // unless the failure path re-enables it.
        setCancelEnabled(false);
      }

      if (items.contains(dateTimeItem))
      {
        setCurrentItem(dateTimeItem, BJobState.running);
        // The client's local zone is sent if the host supports it and UTC otherwise, then adjusted
        // to the host's day mode support. localName always keeps the client's original zone id,
        // even when UTC is substituted.
        BTimeZone local = BTimeZone.getLocal();
        String localName = local.getId();
        if (!TimeZoneUtil.isSupported(local, wizardModel.daemonSession.getHostProperties().getTimezoneDayModeSupport()))
          local = BTimeZone.UTC;
        local = TimeZoneUtil.makeCompatible(local, wizardModel.daemonSession.getHostProperties().getTimezoneDayModeSupport());
        wizardModel.daemonSession.sendMessage(new UpdateTimeMessage(BAbsTime.now(), localName, local));
        updateCurrentItemState(BJobState.success);
      }


      if (items.contains(tcpItem))
      {
        setCurrentItem(tcpItem, BJobState.running);
        checkCanceled();
        getLog().append(lex.getText("CommissioningWizard.finish.updateTcp"));
        getLog().append("\n");
        // Settings are saved with the host file dirty flag, then audited with the settings before
        // and after under "ipchanges".
        TcpUtil.saveToSession(wizardModel.tcpIpSettings, wizardModel.daemonSession, wizardModel.hostFileDirty);
        AuditUtil.audit("ipchanges", wizardModel.daemonSession.getHost(), "CommissioningWizard", wizardModel.originalTcpIpSettings, wizardModel.tcpIpSettings);
        updateCurrentItemState(BJobState.success);

        // After the network settings are saved, cancel is disabled.
        setCancelEnabled(false);
      }

      if (items.contains(osInstallItem))
      {
        setCurrentItem(osInstallItem, BJobState.running);
        getLog().append(lex.getText("CommissioningWizard.finish.osInstall"));
        getLog().append("\n");

        // longer timeout for the OS install
        wizardModel.daemonSession.sendMessage(OSUpdateMessage.getInstance(), 60000);
        // The OS update message is sent with a 60000 value, unlike the other sends.
        updateCurrentItemState(BJobState.success);
      }

      // At most one of three branches runs: reboot, daemon refresh, or license reload and app
      // start. Both reboot and refresh clear reconnectOnFinish.
      if (items.contains(rebootItem))
      {
        setCurrentItem(rebootItem, BJobState.running);
        getLog().append(lex.getText("CommissioningWizard.finish.reboot"));
        getLog().append("\n");
        wizardModel.daemonSession.sendRebootRequest();
        wizardModel.reconnectOnFinish = false;
        updateCurrentItemState(BJobState.success);
      }
      else if (items.contains(updateDaemonItem))
      {
        setCurrentItem(updateDaemonItem, BJobState.running);
        getLog().append(lex.getText("CommissioningWizard.finish.updateDaemon"));
        getLog().append("\n");
        // As with the Windows refresh, a SocketException from this send is ignored.
        try { wizardModel.daemonSession.sendMessage(RefreshDaemonBinariesMessage.getInstance()); }
        catch (SocketException e) {}
        wizardModel.reconnectOnFinish = false;
        updateCurrentItemState(BJobState.success);
      }
      else
      {
        // have the daemon reload its licenses
        if (wizardModel.getLicenseAction() != 0)
          wizardModel.daemonSession.sendMessage(new ReloadLicenseMessage(this));

        // The start step runs only in the branch with no reboot or daemon refresh, after the
        // license reload message has been sent if any license action was chosen.
        if (items.contains(startAppItem))
        {
          setCurrentItem(startAppItem, BJobState.running);
          checkCanceled();
          getLog().append(lex.getText("CommissioningWizard.finish.startApp.header"));
          getLog().append("\n");

          // get new surrogate vectors after any potential changes were made to the autostart info
          SessionSurrogates surrs = new SessionSurrogates(wizardModel.daemonSession);

          surrs.getVector(true);

          // Each app stopped earlier is looked up again by type and name in the fresh surrogates
          // and started asynchronously. Apps that are no longer found are skipped.
          for (Iterator tags = appsToStart.keySet().iterator(); tags.hasNext(); )
          {
            Type tag = (Type)tags.next();
            HashSet appNames = (HashSet)appsToStart.get(tag);
            for (Iterator apps = appNames.iterator(); apps.hasNext(); )
            {
              String appName = (String)apps.next();
              BAppSurrogate theTargetApp = surrs.get(tag, appName, false);
              if (theTargetApp != null)
              {
                theTargetApp.startAppAsync();
                getLog().append(lex.getText("CommissioningWizard.finish.startApp.item", new Object[]{theTargetApp.toString(null)}));
                getLog().append("\n");
              }
            }
            
          }

          if ((wizardModel.targetStationName != null) && wizardModel.startStation)
          {
            BStationSurrogate theTargetStation = (BStationSurrogate)surrs.get(BStationSurrogate.TYPE, wizardModel.targetStationName, false);
            // The target station is started only if it is found and its status is idle.
            if ((theTargetStation != null) && (theTargetStation.getAppStatus() == BStationStatus.idle))
            {
              theTargetStation.startAppAsync();
              getLog().append(lex.getText("CommissioningWizard.finish.startApp.item", new Object[]{theTargetStation.toString(null)}));
              getLog().append("\n");
            }
          }

          updateCurrentItemState(BJobState.success);
        }
      }

      // A final cancel check means a cancel during the last step ends as canceled rather than
      // done.
      checkCanceled();
      getLog().append(lex.getText("CommissioningWizard.finish.done"));
      getLog().append("\n");
      setBottomLabelText(lex.getText("CommissioningWizard.finish.done"));
    }
    catch (ICancelHint.CanceledException cce)
    {
      // On cancel, the current item is marked canceled and the remaining steps do not run.
      updateCurrentItemState(BJobState.canceled);
      getLog().append(lex.getText("CommissioningWizard.finish.canceled"));
      getLog().append("\n");
      setBottomLabelText(lex.getText("CommissioningWizard.finish.canceled"));
    }
    catch (Throwable e)
    {
      // On any other error, cancel is enabled and then cancel(false) is called. The current item
      // is marked failed and the throwable is written to the log.
      setCancelEnabled(true);
      cancel(false);
      updateCurrentItemState(BJobState.failed);
      e.printStackTrace();
      getLog().append(e);
      setBottomLabelText(lex.getText("CommissioningWizard.finish.failed"));
    }
  }

  /**
   * Completes the previous item, the Windows binaries move, and then polls the host properties
   * until the session timestamp changes. Socket errors are retried, and the loop also ends when
   * the user cancels; the item is marked success either way, and the cancel is acted on by a later
   * checkCanceled in run.
   */
  private void reconnect()
    throws Exception
  {
    // complete the previous item
    updateCurrentItemState(BJobState.success);

    // build reconnect item and reconnect
    setCurrentItem(reconnectItem, BJobState.running);
    getLog().append(lex.getText("CommissioningWizard.finish.reconnect"));
    getLog().append("\n");
    
    // The timestamp is captured before waiting so a change can be detected once the daemon
    // restarts.
    String currTimestamp = wizardModel.daemonSession.getHostProperties().getSessionTimestamp();
    boolean connected = false;

    // get a dots thread going
    Dots dots = new Dots(this);
    dots.start();

    // a new session timestamp means the daemon has restarted
    while (!(connected || isCanceled()))
    {
      try
      {
        // 15000 is passed on each attempt, and a failed attempt that throws SocketException simply
        // loops again.
        wizardModel.daemonSession.reloadHostProperties(15 * 1000);
        String timestamp = wizardModel.daemonSession.getHostProperties().getSessionTimestamp();

        // Example: a timestamp T1 is captured. While the old daemon still answers it returns T1
        // and the loop continues; once the restarted daemon reports any other value, the loop
        // exits.
        if (!timestamp.equals(currTimestamp))
        {
          // kill dots before writing to output
          dots.cancel();
          getLog().append(lex.getText("CommissioningWizard.finish.reconnected"));
          getLog().append("\n");
          updateCurrentItemState(BJobState.success);

          // pause before continuing
          Thread.sleep(5000);

          connected = true;
        }
      }
      catch (SocketException e)
      {
      }
    }

    // kill dots before writing to output
    dots.cancel();
    updateCurrentItemState(BJobState.success);
  }

  /////////////////////////////////////////////////////////////////////////// 
  // Inner classes
  /////////////////////////////////////////////////////////////////////////// 

  /**
   * Class to send dots to user during daemon reconnection.
   */
  private static class Dots extends Thread
  {
    /**
     * The Dots thread is started by reconnect and stopped through cancel before any other log text
     * is written, so dots never land in the middle of a message.
     */
    private Dots(FinishPane finishPane) { this.finishPane = finishPane; dotCanceled = false; dotRunning = true; dotCount = 0; }

    /**
     * A dot is appended each second. With dotCount++ > 60, the first line gets 61 dots before a
     * line break and later lines get 62.
     */
    public void run()
    {
      while (!dotCanceled)
      {
        try { Thread.sleep(1000); }
        catch (Throwable t) {}

        if (dotCount++ > 60)
        {
          finishPane.getLog().append("\n");
          dotCount = 0;
        }
        finishPane.getLog().append(".");
      }

      // The closing newline comes before dotRunning is cleared, so cancel returns only after it
      // has been written.
      finishPane.getLog().append("\n");
      dotRunning = false;
    }

    /**
     * Sets the stop flag, then waits in 300 ms steps until run has finished. A second call returns
     * at once because dotRunning is already false.
     */
    public synchronized void cancel()
    {
      dotCanceled = true;
      while (dotRunning)
      {
        try { Thread.sleep(300); }
        catch (Throwable t) {}
      }
    }

    private final FinishPane finishPane;
    private boolean dotCanceled;
    private boolean dotRunning;
    private int dotCount;
  }

  /////////////////////////////////////////////////////////////////////////// 
  // Private classes
  /////////////////////////////////////////////////////////////////////////// 

  /**
   * Inner class to update admin username/password for daemon.
   */
  private static class UpdateAuthMessage
    extends XmlResponseMessage
  {
    /**
     * Builds the query "auth?update=true&authtype=..." with every value URL-encoded. For
     * "basic/native", each group is sent by SID when one is set and by name otherwise, plus
     * stationIsAdmin. Any other method sends the admin user and the encoded password.
     */
    public UpdateAuthMessage(FinishPane finishPane)
    {
      this.finishPane = finishPane;
      buf = new StringBuffer("auth?update=true");
      buf.append("&authtype="); buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.authMethod));
      if (finishPane.wizardModel.authMethod.equals("basic/native"))
      {
        if (finishPane.wizardModel.userGroup.sid == null)
        {
          buf.append("&usergroup=");   buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.userGroup.name));
        }
        else
        {
          buf.append("&usergroupsid=");   buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.userGroup.sid));
        }
        if (finishPane.wizardModel.adminGroup.sid == null)
        {
          buf.append("&admingroup=");  buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.adminGroup.name));
        }
        else
        {
          buf.append("&admingroupsid=");  buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.adminGroup.sid));
        }
        buf.append("&stationIsAdmin="); buf.append(String.valueOf(finishPane.wizardModel.stationIsAdmin));
      }
      else
      {
        buf.append("&user=");   buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.adminUser));
        buf.append("&password="); 
        // Checked exceptions from encoding the password are rethrown as BajaRuntimeException.
        try { buf.append(HttpUtil.encodeUrl(finishPane.wizardModel.adminPassword.encodeToString())); }
        catch (Exception e) { throw new BajaRuntimeException(e); }
      }
    }

    public String getMessageString() { return buf.toString(); }
    public int getConnectionFlags() { return 16; }

    private final FinishPane finishPane;
    private StringBuffer buf;
  }

  /**
   * Inner class to update license.
   */
  private static class ReloadLicenseMessage
    extends XmlResponseMessage
  {
    private ReloadLicenseMessage(FinishPane finishPane) { this.finishPane = finishPane; }
    /**
     * A fixed request with no parameters, asking the daemon to reload its licenses.
     */
    public String getMessageString() { return "updatedaemon?reloadLicenses=true"; }
    private final FinishPane finishPane;
  }
}
