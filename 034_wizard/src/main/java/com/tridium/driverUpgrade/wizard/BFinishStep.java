/*
 * Runs the final stage of the upgrade wizard on a background thread. It stops the target's apps,
 * installs the chosen file through the wizard model's solution and may send an OS update. It then
 * reboots the platform or skips the reboot, restarts the selected station and watches its status.
 * FinishTasks does this work and shows each stage as a TaskItem in its pane and log, while the
 * step turns whether that work is still running into a wizard mode. Dots prints progress dots
 * during the waits, and the run calls checkMode from its finally block once isRunning and
 * succeeded are settled.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BTextOutputPane;

import java.net.SocketException;

import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.nre.util.Array;

public class BFinishStep
  extends BUpgradeWizardStep
{

  public String getSectionName() { return "finish"; }
  public String getStepName()    { return "finish"; }

  /**
   * Returns true if cancelling this step
   * should prompt the user first.
   */
  public boolean showCancelPrompt()
  {
    // Prompt only while the finish tasks are running.
    return finishTasks.isRunning();
  }
  /**
   * Asks a running FinishTasks to cancel and returns false, so the wizard stays on the step; the
   * mode changes later, when the worker's finally block calls checkMode. When nothing is running,
   * cancelling is allowed at once.
   */
  public boolean cancel()
  {
    if (finishTasks.isRunning())
    {
      finishTasks.cancel();
      return false;
    }
    return true;
  }
  /**
   * Each entry builds a new FinishTasks, so the processing flags are read again and the task list
   * is rebuilt. The run then starts on a new thread, so the long waits happen off the calling
   * thread.
   */
  public void enter()
  {
    finishTasks = new FinishTasks();
    setContent(finishTasks.getPane());
    new Thread(finishTasks).start();
  }
  /**
   * Refuses every navigation action while the tasks run, whatever the action code.
   */
  public boolean exit(int action)
  {
    if (finishTasks.isRunning())
      return false;
    return true;
  }

  /**
   * Returns the current mode of the step.
   */
  public int getMode()
  {
    return mode;
  }
  /**
   * Gives mode 0 while running and mode 4 once finished, whether the run succeeded, failed or was
   * canceled; on success the bottom label is set again with the success text.
   */
  public void checkMode()
  {
    if (finishTasks.isRunning())
      setMode(0);
    else
    {
      if (succeeded)
        finishTasks.setBottomContentLabel(LEX.getText("UpgradeWizard.finish.success.bottomContent"));
      setMode(4);
    }
  }
  /**
   * Notifies the wizard model only when the mode really changes and this step is the current one,
   * so a later call from the worker thread does not reach the model while another step is shown.
   */
  private void setMode(int i)
  {
    if (mode != i)
    {
      mode = i;
      if (wizardModel.getCurrentStep() == this)
        wizardModel.update(mode);
    }
  }

  /**
   * Worker and display for the finish stage. It is the Runnable started by enter and writes
   * progress to its log. As a DaemonSessionTaskListener it also copies daemon task messages into
   * that log.
   */
  protected class FinishTasks
    extends UpgradeTaskDetailPane
    implements DaemonSessionTaskListener
  {
    public FinishTasks()
    {
      initFields();
      // Processing flags decide whether an OS update and a reboot are needed
      if ((getWizardModel().solution.getProcessingFlags() & 0x20000L) > 0L)
      {
        // Bit 0x20000 sets both flags, while bit 0x10000, tested next, sets only mustReboot, so
        // flags of 0x10000 give a reboot without an OS update. Both outer-step fields are written
        // before init(), and makeTaskItems lists updateOsTask only when mustInstallOs is already
        // true.
        mustInstallOs = true;
        mustReboot = true;
      }
      if ((getWizardModel().solution.getProcessingFlags() & 0x10000L) > 0L)
        mustReboot = true;
      // init TaskItems
      init();
    }
    public String getItemListHeading()
    {
      return LEX.getText("UpgradeWizard.finish.heading");
    }
    public boolean isRunning() { return isRunning; }
    /**
     * After the base cancel, checkMode re-evaluates the outer step's mode; isRunning stays true
     * until the worker's loop notices the cancel and run reaches its finally block.
     */
    public void cancel()
    {
      super.cancel();
      checkMode();
    }
    /**
     * Steps run in order: install, optional OS update, reboot or skip, then station restart. Any
     * step that returns false stops the sequence and leaves succeeded false. The finally block
     * clears isRunning before checkMode, so the step reaches mode 4 whatever the outcome.
     */
    public void run()
    {
      // A second start while a run is active returns at once.
      if (isRunning)
        return;
      isRunning = true;
      try
      {
        // Cached for the reboot and restart stages; the reconnect loop keeps using this same
        // session object after the reboot.
        platformSession = getWizardModel().platform.getDaemonSession();
        if (!installUpgrade()) return;
        if (mustInstallOs)
        {
          if (!installOs()) return;
        }
        if (restart(mustReboot))
        {
          succeeded = true;
          getLog().append(LEX.getText("UpgradeWizard.finish.success") + '\n');
          setBottomContent(new BLabel(LEX.getText("UpgradeWizard.finish.success.bottomContent")));
        }
      }
      catch (ICancelHint.CanceledException e)
      {
        // A cancellation raised through the cancel hint marks the current item canceled instead of
        // failed.
        getLog().append(LEX.getText("UpgradeWizard.canceled") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
        updateCurrentItemState(BJobState.canceled);
      }
      catch (Throwable e)
      {
        // Any other error, including the IllegalStateException that restart throws when
        // cancellation ends its wait, marks the current item failed and logs the exception.
        updateCurrentItemState(BJobState.failed);
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));
        e.printStackTrace();
        getLog().append(e);
        getLog().append("\n");
      }
      finally
      {
        isRunning = false;
        checkMode();
      }
    }

    /**
     * Stops every app through the daemon session, then asks the model's solution to solve a
     * scenario for one file installable that puts the bog file into the directory to upgrade. A
     * scenario that cannot commit, or a commit that throws, marks the install item failed and
     * returns false, so run stops before any reboot.
     */
    private final boolean installUpgrade() throws Exception
    {
      // Install Upgrade
      setCurrentItem(installTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.finish.commitInstall") + '\n');
      apps = BAppSurrogate.stopAllApps(platformSession, null, this, this);
      BInstallable[] installables = new BInstallable[1];
      installables[0] = new BFileInstallable(getWizardModel().bogFile, getWizardModel().getDirToUpgrade().getFilePath());
      InstallScenario scen = getWizardModel().solution.solve(this, null, null, installables, LocalInstallableRegistry.getInstance());
      if (!scen.canCommit())
      {
        getLog().append(LEX.getText("UpgradeWizard.finish.install.fail") + '\n');
        updateCurrentItemState(BJobState.failed);
        return false;
      }
      try
      {
        scen.commit(this, this);
      }
      catch (Exception e)
      {
        getLog().append("Error installing upgrades:" + e.getMessage());
        updateCurrentItemState(BJobState.failed);
        return false;
      }
      getLog().append(LEX.getText("UpgradeWizard.finish.install.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;
    }
    private final boolean installOs() throws Exception
    {
      // Update Os
      setCurrentItem(updateOsTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.finish.updateOs") + '\n');
      // Waits up to 60 * 1000 = 60,000 ms for a reply; the message goes over the wizard model's
      // daemonSession, not the cached platformSession.
      getWizardModel().daemonSession.sendMessage(OSUpdateMessage.getInstance(), 60 * 1000);
      getLog().append(LEX.getText("UpgradeWizard.finish.updateOs.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;
    }
    /**
     * The platform is rebooted when mustReboot is set or the host does not allow a plain station
     * restart; otherwise the reboot item is just marked success. The restart stage then polls the
     * selected station until it reaches a final status.
     */
    protected boolean restart(boolean mustReboot)
      throws Exception
    {
      // Reboot (if we have to)
      setCurrentItem(rebootTask, BJobState.running);
      // This timestamp, read before any reboot, is the marker: the loop below takes a different
      // timestamp to mean the daemon has come back with a new session.
      String timestamp = platformSession.getHostProperties().getSessionTimestamp();
      if (mustReboot || (!platformSession.getHostProperties().getAllowStationRestart()))
      {
        getLog().append(LEX.getText("UpgradeWizard.finish.reboot") + '\n');
        platformSession.sendRebootRequest();
        platformSession.getHostProperties().reset();
        getLog().append(LEX.getText("UpgradeWizard.finish.reconnectPlatform") + '\n');
        // Dots prints one dot a second during the wait; each exit path cancels it, so its closing
        // newline is written before the next log line.
        Dots dots = new Dots(getLog());
        dots.start();
        while (!isCanceled())
        {
          try
          {
            // Each attempt waits up to 15 * 1000 = 15,000 ms; if the timestamp is unchanged, the
            // loop pauses 500 ms and tries again.
            platformSession.reloadHostProperties(15 * 1000);
            if (!platformSession.getHostProperties().getSessionTimestamp().equals(timestamp))
            {
              // Once a new timestamp is seen, the code pauses 3 seconds before rebuilding the
              // wizard model's platform from the session.
              Thread.sleep(3 * 1000);
              getWizardModel().platform = BRemoteDaemonPlatform.make(platformSession, this);
              break;
            }
            Thread.sleep(500);
          }
          catch (SocketException e)
          {
            continue; // keep waiting while the platform is unreachable
          }
          catch (Exception e)
          {
            // Errors other than SocketException end the reboot stage as failed and return false,
            // so the station restart is never tried.
            getLog().append(e);
            updateCurrentItemState(BJobState.failed);
            dots.cancel();
            return false;
          }
        }
        // Also reached when cancellation ends the loop; the code then falls through to the restart
        // stage, whose own loop ends at once.
        dots.cancel();
        getLog().append(LEX.getText("UpgradeWizard.finish.reconnectStation") + '\n');
      }
      updateCurrentItemState(BJobState.success);
      // Restart app
      setCurrentItem(restartTask, BJobState.running);
      // The surrogates are rebuilt after the stop or reboot, and the wizard model's
      // selectedStation is used as an index into this array.
      apps = BAppSurrogate.makeAll(BStationSurrogate.TYPE, platformSession);
      int nApp = getWizardModel().selectedStation;
      Dots dots = new Dots(getLog());
      dots.start();
      while (!isCanceled())
      {
        try
        {
          // Status ordinal 0 calls updateSettings and starts the app asynchronously, 2 ends in
          // success, and 4 or 6 end in failure; any other ordinal just keeps waiting. Each pass
          // sleeps one second and then polls the surrogate, so a station still at 0 is started
          // again on the next pass.
          switch (apps[nApp].getAppStatus().getOrdinal())
          {
            case 0:
              apps[nApp].updateSettings(true, true);
              apps[nApp].startAppAsync();
              break;
            case 2:
              dots.cancel();
              getLog().append(LEX.getText("UpgradeWizard.finish.reconnectSuccess") + '\n');
              updateCurrentItemState(BJobState.success);
              return true;
            case 4:
            case 6:
              dots.cancel();
              getLog().append(LEX.getText("UpgradeWizard.finish.stationFailed") + '\n');
              updateCurrentItemState(BJobState.failed);
              return false;
          }
          Thread.sleep(1000);
          apps[nApp].poll();
        }
        catch (Exception e)
        {
          getLog().append(e);
          updateCurrentItemState(BJobState.failed);
          dots.cancel();
          return false;
        }
      }
      dots.cancel();
      throw new IllegalStateException();
    }
    // DaemonSessionTaskListener
    public void taskStarted(DaemonSessionTask task)
    {
      // Logs a daemon task message only when it differs from the last one logged, so repeated
      // updates with the same text add a single line.
      if ((lastText == null) || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + '\n');
        lastText = task.getMessage();
      }
    }
    public void taskUpdated(DaemonSessionTask task)
    {
      if ((lastText == null) || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + '\n');
        lastText = task.getMessage();
      }
      // Once the daemon reports a cancelable task whose cancel is disabled, the pane's cancel is
      // turned off; nothing in this class turns it back on.
      if ((task instanceof CancelableDaemonSessionTask) && !((CancelableDaemonSessionTask) task).isCancelEnabled())
        setCancelEnabled(false);
    }
    public void taskFinished(DaemonSessionTask task)
    {
    }
    private final void initFields()
    {
      isRunning = false;
      platformSession = null;
      installTask = new TaskItem(
        LEX.getText("UpgradeWizard.finish.installTask"));
      updateOsTask = new TaskItem(
        LEX.getText("UpgradeWizard.finish.updateOsTask"));
      rebootTask = new TaskItem(
        LEX.getText("UpgradeWizard.finish.rebootTask"));
      restartTask = new TaskItem(
        LEX.getText("UpgradeWizard.finish.restartTask"));
    }
    protected TaskItem installTask;
    protected TaskItem updateOsTask;
    protected TaskItem rebootTask;
    protected TaskItem restartTask;
    private String lastText;
    private boolean isRunning;
    private BDaemonSession platformSession;
    private BAppSurrogate apps[];
    /**
     * Lists updateOsTask only when mustInstallOs is true, giving three or four items in install,
     * OS update, reboot, restart order.
     */
    public UpgradeTaskDetailPane.TaskItem[] makeTaskItems()
    {
      Array tasks = new Array(UpgradeTaskDetailPane.TaskItem.class);
      tasks.add(installTask);
      if (mustInstallOs)
        tasks.add(updateOsTask);
      tasks.add(rebootTask);
      tasks.add(restartTask);
      return (UpgradeTaskDetailPane.TaskItem[]) tasks.trim();
    }
  }

  /**
   * Progress thread that appends a dot to the given pane each second and starts a new line after
   * every 60 dots.
   */
  protected class Dots
    extends Thread
  {
    public Dots(BTextOutputPane textPane)
    {
      initFields();
      dotLog = textPane;
    }
    public void run()
    {
      while (!dotCanceled)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Throwable e) { }
        // dotCount starts at 0, so dots 1 to 60 share a line; a newline is written before the 61st
        // and the count starts over.
        if (dotCount >= 60)
        {
          dotLog.append("\n");
          dotCount = 0;
        }
        dotCount++;
        dotLog.append(".");
      }
      dotLog.append("\n");
      dotRunning = false;
    }
    /**
     * Sets the stop flag, then checks every 300 ms until run has written its closing newline and
     * cleared dotRunning, so the caller's next log text starts on a new line. Since run checks the
     * flag only after each one-second sleep, this takes up to about a second.
     */
    public synchronized void cancel()
    {
      dotCanceled = true;
      while (dotRunning)
      {
        try
        {
          Thread.sleep(300);
        }
        catch (Throwable e) { }
      }
    }
    private boolean dotCanceled;
    private boolean dotRunning;
    private int dotCount;
    private BTextOutputPane dotLog;
    private final void initFields()
    {
      dotCanceled = false;
      dotRunning = true;
      dotCount = 0;
    }
  }

  public BFinishStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);
    initFields();
  }
  public BFinishStep()
  {
    initFields();
  }
  /**
   * Class.forName loads the array class named by className; with isArray false its component type
   * is returned, so the name of an array of BFinishStep yields BFinishStep.class. A missing class
   * is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className, boolean isArray)
  {
    try
    {
      Class c = Class.forName(className);
      return isArray ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private final void initFields()
  {
    mustReboot = false;
    mustInstallOs = false;
  }
  protected FinishTasks finishTasks;
  protected int mode;
  protected boolean succeeded;
  boolean mustReboot;
  boolean mustInstallOs;
  protected static FilePath NEPTUNE_BACKUP_PATH;
  protected static FilePath STATION_BACKUP_PATH;
  public static final Type TYPE;
  /**
   * The class is cached in bFinishStepClass and passed to Sys.loadType to produce TYPE, which
   * getType returns.
   */
  static
  {
    Class stepClass = BFinishStep.bFinishStepClass;
    if (stepClass == null)
    {
      stepClass = loadClass("[Lcom.tridium.driverUpgrade.wizard.BFinishStep;", false);
      bFinishStepClass = stepClass;
    }
    TYPE = Sys.loadType(stepClass);
    NEPTUNE_BACKUP_PATH= new FilePath("!temp/neptuneBackup.zip");
    STATION_BACKUP_PATH= new FilePath("!temp/stationBackup.bog");
  }
  public Type getType() { return TYPE; }
  static Class bFinishStepClass;
}
