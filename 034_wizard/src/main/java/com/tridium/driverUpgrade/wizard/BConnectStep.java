/*
 * Checks that the station and its platform can be reached before the upgrade goes on. enter builds
 * a ConnectTasks pane and starts it on a new thread. ConnectTasks first engages and disengages the
 * Fox session, then opens a daemon session, lists the station directories, builds the remote
 * platform and, when there is more than one station, picks the running one. Results go into the
 * shared wizard model, and checkMode turns the model's platform into the mode given to the wizard.
 * While the worker runs, exit refuses to leave, and cancel passes the request to the tasks instead
 * of closing.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.nre.util.Array;

/**
 * BConnectStep verifies the connections to the station and
 * its platform.
 */
public class BConnectStep
    extends BUpgradeWizardStep
{

    public Type getType() { return TYPE; }
    public String getSectionName() { return "connect"; }
    public String getStepName() { return "connect"; }
    /** Return the mode to display. */
    public int getMode() { return mode; }

    /**
     * Called when this step is first entered.
     */
    public void enter()
    {
        // A new ConnectTasks is made on every entry, so coming back after a failure restarts both
        // checks with new task items and an empty lastText.
        connectTasks = new ConnectTasks();
        setContent(connectTasks.getPane());

        // The connection work runs off the caller's thread; exit, cancel and checkMode read the
        // worker's isRunning flag to learn whether it is still busy.
        Thread t = new Thread(connectTasks);
        t.start();
    }
    
    /**
     * Called when the end user clicks on either the "next" or "back" button
     * in the Upgrade Wizard.  Leaving is refused while the connect
     * tasks are running.
     * @param direction the navigation direction.
     */
    public boolean exit(int direction)
    {
        if(connectTasks.isRunning())
        {
            return false;
        }

        return true;
    }

    /**
     * Called when user presses the cancel button.
     */
    public boolean cancel()
    {
        if(connectTasks.isRunning())
        {
            // The cancel request goes to the running tasks, and returning false keeps the wizard
            // open until the worker's run handles the cancel in its catch block.
            connectTasks.cancel();
            return false;
        }

        return true;
    }

    /**
     * Update the "next" button, if necessary.
     */
    public void checkMode()
    {
        // Modes passed to the model: 0 while the worker runs, 3 once a platform is set, 1
        // otherwise. For example, a failed station login leaves platform null, so the mode becomes
        // 1.
        if(connectTasks.isRunning())
        {
            mode = 0;
        }
        else
        {
            // Failed and canceled item states set platform back to null, so a non-null platform
            // here means verifyPlatform got as far as success.
            if(getWizardModel().platform != null)
            {
                mode = 3;
            }
            else
            {
                mode = 1;
            }
        }
        getWizardModel().update(mode);
    }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public BConnectStep() { super(null); }
    public BConnectStep(UpgradeWizardModel model) { super(model); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BConnectStep.class);

    protected int mode = 1;
    protected ConnectTasks connectTasks;

    /**
     * ConnectTasks verifies the connections to the station and the
     * platform, and finds the stations on the platform.
     */
    protected class ConnectTasks
        extends UpgradeTaskDetailPane
        implements DaemonSessionTaskListener
    {

        public void run()
        {
            // A second call while a run is under way returns at once. isRunning is cleared in the
            // finally block, so it is reset whatever the outcome.
            if(isRunning)
            {
                return;
            }

            isRunning = true;

            try
            {
                // verify station connection too
                if(!verifyStation()) { return; }
                // The platform is only tried after the station check passes. The success footer
                // appears only when both checks pass; failure paths set their own footer through
                // updateCurrentItemState.
                if( verifyPlatform())
                {
                    setBottomContent(new BLabel(LEX.getText("UpgradeWizard.connect.successFooter")));
                }
            }
            catch(ICancelHint.CanceledException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.canceled") + '\n');
                setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
                // Marking the item canceled also clears solution and platform in the model,
                // through the override below.
                updateCurrentItemState(BJobState.canceled);
            }
            catch(Throwable e)
            {
                // The failed state first sets the connect failure footer; the generic failed label
                // set next replaces it.
                updateCurrentItemState(BJobState.failed);
                setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));

                e.printStackTrace();
                getLog().append(e);
                getLog().append("\n");
            }
            finally
            {
                // isRunning is cleared before checkMode, so the mode leaves 0 and reflects whether
                // a platform was stored.
                isRunning = false;
                checkMode();
            }
        }

        private boolean verifyStation()
            throws Exception
        {
            setCurrentItem(stationConnectTask, BJobState.running);
            getLog().append(LEX.getText("UpgradeWizard.connect.connectingStation")+'\n');
            BFoxSession foxSession =
                getWizardModel().foxSession();
            
            try
            {
                // The session is engaged and then disengaged at once: this only proves that
                // connecting and logging in work, and holds no session open.
                foxSession.engageNoRetry("UpgradeWizard.connect");
                foxSession.disengage("UpgradeWizard.connect");
                // Checking for cancel after connecting turns a cancel made during the connect into
                // CanceledException instead of a success.
                checkCanceled();
                updateCurrentItemState(BJobState.success);
                getLog().append(LEX.getText("UpgradeWizard.connect.connectSuccess")+'\n');
                return true;
            }
            catch(AuthenticationException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+'\n');
                updateCurrentItemState(BJobState.failed);
            }
            catch(FoxAuthenticationException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+'\n');
                updateCurrentItemState(BJobState.failed);
            }
            catch(ConnectException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.connect.connectFail")+'\n');
                updateCurrentItemState(BJobState.failed);
            }
            // Reached only after an authentication or connect failure. Any other exception
            // propagates to run, which marks the item failed.
            return false;
        }

        private boolean verifyPlatform()
            throws Exception
        {
            setCurrentItem(platformConnectTask, BJobState.running);
            getLog().append(LEX.getText("UpgradeWizard.connect.connecting")+'\n');

            BDaemonSession session = BDaemonSession.make(
                getWizardModel().host,
                getWizardModel().platformPort.getInt());

            // Credentials are set before connect, because the connect call is what uses them.
            session.setCredentials(getWizardModel().platformCredentials, true);

            try
            {
                session.connect();
                checkCanceled();
                getWizardModel().stationDirs = getStationsDirs(session);
                BRemoteDaemonPlatform plat =
                    BRemoteDaemonPlatform.make(session, this);
                // The platform is stored before the running-station check. If that check fails,
                // the failed state clears it again, so checkMode still gives 1.
                getWizardModel().platform = plat;
                // With one or zero station directories, no running check is made and
                // selectedStation is left unchanged. With three stations where the second
                // surrogate is running, selectedStation becomes 1, an index into the surrogate
                // array.
                if(getWizardModel().stationDirs.length > 1)
                {
                    // Find the running station
                    boolean found = false;
                    BAppSurrogate[] appSurrogates =
                        BAppSurrogate.makeAll(
                            BStationSurrogate.TYPE, session);
                    for(int i=0; i<appSurrogates.length; i++)
                    {
                        if(appSurrogates[i].getAppStatus()
                            == BStationStatus.running)
                        {
                            found = true;
                            getWizardModel().selectedStation = i;
                            getLog().append(LEX.getText("UpgradeWizard.connect.ident")+' '+appSurrogates[i].getAppName()+'\n');
                            break;
                        }
                    }
                    
                    if(!found)
                    {
                        // Running station not found, so terminate
                        getLog().append(LEX.getText("UpgradeWizard.connect.norunning")+'\n');
                        updateCurrentItemState(BJobState.failed);
                        return false;    
                    }
                }
                getLog().append(LEX.getText("UpgradeWizard.connect.connectSuccess")+'\n');
                updateCurrentItemState(BJobState.success);

                // The daemon session is stored in the model only on full success; failure paths
                // drop it.
                getWizardModel().daemonSession = session;
                return true;
            }
            catch(AuthenticationException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+'\n');
                updateCurrentItemState(BJobState.failed);
            }
            catch(ConnectException e)
            {
                getLog().append(LEX.getText("UpgradeWizard.connect.connectFail")+'\n');
                updateCurrentItemState(BJobState.failed);
            }
            return false;
        }

        private BDirectory[] getStationsDirs(BDaemonSession session)
        {
            Array stations = new Array(BDirectory.class);
            // forceFetch reads the listing from the platform rather than from a cached copy. The
            // cast assumes the stations path resolves to a directory.
            BIFile file = session.getFileSpace().findFile(
                new FilePath("!stations"), BCacheAccessPolicy.forceFetch);
            BIFile[] stationFiles = ((BDirectory) file).listFiles();
            for(int i=0; i<stationFiles.length; i++)
            {
                // Plain files under the stations directory are skipped; only subdirectories count
                // as stations.
                if(stationFiles[i].isDirectory())
                {
                    stations.add((BDirectory) stationFiles[i]);
                }
            }
            // trim sizes the result to the number added. The cast works because the Array was
            // created with BDirectory as its component type.
            return (BDirectory[]) stations.trim();
        }

        public void updateCurrentItemState(BJobState state)
        {
            super.updateCurrentItemState(state);
            // FAILED has no break and falls into CANCELED. A failure sets the connect failure
            // footer and also clears solution and platform, while a cancel only clears them. Other
            // states leave the model alone.
            switch(state.getOrdinal())
            {
                case BJobState.FAILED:
                    setBottomContent(new BLabel(LEX.getText("UpgradeWizard.connect.failedFooter")));
                case BJobState.CANCELED:
                    getWizardModel().solution = null;
                    getWizardModel().platform = null;
                    break;
            }
        }

        public void reset()
        {
            super.reset();
            // Clearing lastText means the first platform message after a reset is always logged.
            lastText = null;
            isRunning = false;
        }

        public String getItemListHeading()
        {
            return LEX.getText("UpgradeWizard.connect.heading");
        }

        public TaskItem[] makeTaskItems()
        {
            return new TaskItem[] { stationConnectTask, platformConnectTask };
        }

//////////////////////////////////////////////////////////////////
// DaemonSessionTaskListener implementation
//////////////////////////////////////////////////////////////////

        /**
         * Callback triggered when a task starts on the platform.
         * @param task The DaemonSessionTask running on the platform.
         */
        public void taskStarted(DaemonSessionTask task)
        {
            // A message equal to the last one logged is skipped, so repeated start or progress
            // reports add only one log line.
            if(lastText == null
                || !task.getMessage().equals(lastText))
            {
                getLog().append(task.getMessage() + '\n');
                lastText = task.getMessage();
            }
        }

        /**
         * Callback triggered when a task on the platform
         * reports progress.
         * @param task The DaemonSessionTask running on the platform.
         */
        public void taskUpdated(DaemonSessionTask task)
        {
            if(lastText == null
                || !task.getMessage().equals(lastText))
            {
                getLog().append(task.getMessage() + '\n');
                lastText = task.getMessage();
            }

            // disable cancel if the task can no longer be canceled
            if(task instanceof CancelableDaemonSessionTask)
            {
                if(!((CancelableDaemonSessionTask)task).isCancelEnabled())
                {
                    setCancelEnabled(false);
                }
            }
        }

        public void taskFinished(DaemonSessionTask task)
        {
        }

        public void cancel()
        {
            super.cancel();
            // isRunning stays true until the worker leaves run, so this call normally keeps mode
            // 0; the worker's finally block gives the final mode.
            checkMode();
        }

        public boolean isRunning() { return isRunning; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

        private void initFields()
        {
            // makeTaskItems returns these two items, so they are created here, before init runs in
            // the constructor.
            isRunning = false;
            stationConnectTask =
                new TaskItem(LEX.getText("UpgradeWizard.connect.stationConnect"));
            platformConnectTask =
                new TaskItem(LEX.getText("UpgradeWizard.connect.platformConnect"));
        }

        public ConnectTasks() { initFields(); init(); }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

        protected String lastText;
        /**
         * Set and cleared by run on the worker thread, and read by the step's exit, cancel and
         * checkMode.
         */
        protected boolean isRunning;
        protected TaskItem stationConnectTask;
        protected TaskItem platformConnectTask;
    }
}
