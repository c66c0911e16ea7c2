/*
 * Replaces the SysDef provider of a Niagara network through a one-step wizard and then runs the
 * change as a sequence of tasks on a background thread. Step 0 offers every other concrete
 * provider type in a drop-down, plus a checkbox that chooses between waiting for a graceful
 * shutdown and stopping immediately. finish() swaps in an ExecutionPane whose run() executes four
 * tasks in fixed order: stop the current provider, install the chosen type, ask non-peer stations
 * for a reciprocated sync, and start the new provider. The tasks share the wizard's network, the
 * providerTypes array kept parallel to the drop-down, and the checkbox, and they honour
 * cancellation only at their checkCanceled() calls.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.platform.ui.util.BBox;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;

import javax.baja.driver.BDevice;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;

/////////////////////////////////////////////////////////////////

/**
 * ChangeProviderWizard is a wizard used to replace the current SysDef
 * provider
 *
 */
public class ChangeProviderWizard
    extends WizardModel
{
    /**
     * network must be assigned before buildStep0(), because loadProviders() reads the network's
     * current provider to leave it out of the list.
     */
    public ChangeProviderWizard(BWidget owner, BNiagaraNetwork network)
    {
        initDefaults();
        this.owner   = owner;
        this.network = network;
        buildStep0();
    }

    /**
     * Opens the wizard for the given network.
     */
    public static void kickIt(BWidget w, BNiagaraNetwork network)
    {
        // Builds the model, which also builds step 0, and hands it to a BWizard owned by the given
        // widget.
        BWizard.open(w, new ChangeProviderWizard(w, network));
    }

    public String getTitle()
    {
        return lex.getText("changeProvider.title");
    }

    public Size getPreferredSizeOfSteps()
    {
        return preferredSize;
    }

    public boolean finish()
    {
        // The execution pane needs more room than step 0, so the size reported by
        // getPreferredSizeOfSteps() is enlarged before the wizard is re-centred.
        preferredSize = new Size(640, 380);

        getWizard().setBoundsCenteredOnOwner();

        // Building the ExecutionPane creates the four tasks and its widgets, which are shown
        // before the thread starts so its log and item states have somewhere to appear.
        ExecutionPane pane = new ExecutionPane();
        update(pane.getExecutionPane(), 0);
        new Thread(pane).start();

        // The cancel button is disabled during execution and relabelled as exit; run() re-enables
        // it in its finally block once all tasks end, however they end.
        getWizard().getCancelButton().setEnabled(false);
        getWizard().getCancelButton().setText(UiLexicon.bajaui().getText("commands.exit.label"));

        return false;
    }

    public void next()
    {
    }

    public void back()
    {
    }

/////////////////////////////////////////////////////////////////
// Step 0 : Intro
/////////////////////////////////////////////////////////////////

    public void init()
    {
        updateTo0();
    }

    /**
     * Builds the step 0 body once, a header above a grid holding the provider selector and the
     * shutdown option, and keeps it in step0 for updateTo0().
     */
    private final void buildStep0()
    {
        providerList = new BListDropDown();
        loadProviders();


        // List index 0 is the first provider by display name, and that index also selects
        // providerTypes[0] in InstallTask.
        providerList.setSelectedIndex(0);
        BGridPane top = new BGridPane(2);
            top.add(null, new BLabel(lex.getText("changeProvider.newProvider")));
            top.add(null, providerList);

            // Options for Shutting down the current provider
            niceShutdown = new BCheckBox(lex.getText("changeProvider.wait"), false);
            BGridPane shutdownOptions = new BGridPane(1);
                shutdownOptions.add(null, niceShutdown);



        BGridPane gp = new BGridPane(1);
            gp.setHalign(BHalign.left);
            gp.setValign(BValign.top);
            gp.setRowGap(10);
            gp.add(null, top);
            gp.add(null, shutdownOptions);

        BEdgePane body = new BEdgePane();
            body.setTop(new BWizardHeader(banner, getTitle(), lex.getText("changeProvider.desc")));
            body.setCenter(new BBorderPane(gp, 10, 10, 10, 10));

        step0 = body;
    }

    /**
     *  Load all SysDef providers other than the current one into our list
     */
    private final void loadProviders()
    {
        // Every concrete BSysDefProvider type in the registry is a candidate, including the one
        // the network currently uses.
        TypeInfo[] ti = Sys.getRegistry().getConcreteTypes(BSysDefProvider.TYPE.getTypeInfo());

        // One slot fewer than the registry returned, because the current provider's type is
        // skipped below.
        providerTypes = new TypeInfo[ti.length - 1];

        // Sort by display name
        SortUtil.sort(ti, ti, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((TypeInfo) a).getDisplayName(null).compareTo(((TypeInfo) b).getDisplayName(null));
            }
        });

        int idx = 0;

        for (int i = 0; i < ti.length; i++)
        {
            // Only the type equal to the network's current provider is skipped; every other type
            // gets an array slot and a list row at the same index.
            if (!ti[i].equals(network.getSysDefProvider().getType().getTypeInfo()))
            {
                providerTypes[idx++] = ti[i];
                providerList.getList().addItem(ti[i].getDisplayName(null));
            }
        }
    }

    private final void updateTo0()
    {
        update(step0, 4);

        currentStep = 0;
    }

/////////////////////////////////////////////////////////////////
// Execution
/////////////////////////////////////////////////////////////////

    class ExecutionPane
        extends TaskDetailPane
    {
        public BImage getHeadingIcon()
        {
            return banner;
        }

        public String getHeadingTitle()
        {
            return lex.getText("changeProvider.title");
        }

        public String getHeadingDescription()
        {
            return null;
        }

        public String getItemListHeading()
        {
            return lex.getText("Execute.itemHeading");
        }

        public BWidget getExecutionPane()
        {
            return executionPane;
        }

        public TaskItem[] makeTaskItems()
        {
            // Types the Array by the TaskItem class, cached in taskItemClass after the first
            // lookup, so trim() yields a TaskItem[] that can be cast.
            tasks = new Array(taskItemClass != null ? taskItemClass : (taskItemClass = classForName("[Lcom.tridium.nd.ui.sysdef.TaskDetailPane$TaskItem;", false)));

            // This order is the execution order in run(): the old provider stops before the new
            // one is installed, and stations are flagged for sync before the new provider starts.
            tasks.add(shutdownTask);
            tasks.add(installTask);
            tasks.add(postInstallTask);
            tasks.add(startupTask);

            return (TaskItem[]) tasks.trim();
        }

        public void init()
        {
            super.init();

            /*
             *  header = [ icon | title
             *                    description ]
             */
            BGridPane headerPane = new BGridPane(2);
            headerPane.setHalign(BHalign.left);
            headerPane.setColumnAlign(BHalign.fill);
            headerPane.setValign(BValign.top);
            headerPane.setStretchColumn(1);
            {
                // A BNullWidget keeps the two-column header layout intact when no icon is
                // available.
                if (getHeadingIcon() == null)
                {
                    headerPane.add(null, new BNullWidget());
                }
                else
                {
                    headerPane.add(null, new BLabel(getHeadingIcon()));
                }

                BGridPane labels = new BGridPane(1);
                labels.setHalign(BHalign.left);
                labels.setColumnAlign(BHalign.fill);
                labels.setValign(BValign.top);
                labels.setStretchColumn(0);

                BLabel temp;

                // header = [ icon | [title/descr] ]

                labels.add(null, temp = new BLabel(getHeadingTitle(), BHalign.left));
                temp.setFont(Theme.widget().getLargeBoldFont());

                // The description label is only added when one exists; this pane returns null, so
                // the header shows the title alone.
                if (getHeadingDescription() != null)
                {
                    labels.add(null, temp = new BLabel(getHeadingDescription(), BHalign.left));
                }

                headerPane.add(null, labels);
            }

            BBorderPane header = new BBorderPane(headerPane, BBorder.make("bottom(solid)"));
            header.setFill(BColor.make(170, 170, 170).toBrush());

            BGridPane p = new BGridPane(1);
            p.setUniformColumnWidth(true);
            p.setColumnAlign(BHalign.fill);
            p.add(null, controlButton = new BButton());

            // The 660 and 480 pixel boxes reserve minimum space around the control button column
            // and the task pane from getPane().
            executionPane = new BEdgePane(
                header,
                new BEdgePane(new BBox(660, 0), null, null, null,
                    new BBorderPane(p, 0, 10, 10, 10)),
                new BBox(0, 480),
                null,
                new BBorderPane(getPane(), 10, 10, 10, 10));

            // controlCommand is kept so setCancelEnabled() can enable or disable the button's
            // command together with the base pane's cancel state.
            controlButton.setCommand(controlCommand = new ExecCancel(), true, false);
        }

        class ExecCancel
            extends Command
        {
            public ExecCancel()
            {
                super(executionPane, UiLexicon.bajaui().getText("action.cancel"));
            }

            /**
             * Cancellation is cooperative: cancel() only marks the pane, and the running task
             * notices at its next checkCanceled() call, so the log says the cancel is pending.
             */
            public CommandArtifact doInvoke()
                throws Exception
            {
                getLog().append("\n").append(lex.getText("Execute.cancelPending")).append("\n");

                cancel();

                return null;
            }
        }

        /**
         * The four tasks must exist before init() and makeTaskItems(), which read these fields to
         * build the item list.
         */
        public ExecutionPane()
        {
            shutdownTask    = new ShutdownTask();
            installTask     = new InstallTask();
            postInstallTask = new PostInstallTask();
            startupTask     = new StartupTask();

            init();
        }

        /**
         * Runs each task in turn, marking it running first; execute() marks it succeeded, so the
         * first exception stops every remaining task and one of the handlers below sets the state.
         */
        public void run()
        {
            try
            {
                getLog().append(lex.getText("Execute.itemHeading")).append("\n");
                for (int i = 0; i < tasks.size(); i++)
                {
                    ExecutableTask task = ((ExecutableTask) tasks.get(i));

                    setCurrentItem(task, BJobState.running);
                    task.execute(this);
                    getLog().append("\n");
                }

                getLog().append(lex.getText("Execute.finished")).append("\n");
                setBottomLabelText(lex.getText("Execute.finished"));
            }
            catch (ICancelHint.CanceledException ce)
            {
                // A cancel reaching this point marks the task that was current as canceled, not
                // failed.
                updateCurrentItemState(BJobState.canceled);
                getLog().append(lex.getText("Execute.canceled")).append("\n");
                setBottomLabelText(lex.getText("Execute.canceled"));
            }
            catch (Throwable mbt)
            {
                // Any other failure marks the current item failed and writes the throwable to the
                // log.
                setCancelEnabled(true);
                cancel(false);

                updateCurrentItemState(BJobState.failed);
                getLog().append(mbt);
                setBottomLabelText(lex.getText("Execute.failed"));
            }
            finally
            {
                getWizard().getCancelButton().setEnabled(true);
            }
        }

        /**
         * Disables the control button once execution has ended.
         */
        protected BJobState update()
        {
            // Once the base state is terminal (failed, canceled or success), the control button is
            // disabled so a finished run cannot be cancelled again.
            BJobState js = super.update();

            if (js == BJobState.failed || js == BJobState.canceled || js == BJobState.success)
            {
                controlButton.setEnabled(false);
            }

            return js;
        }

        public void setCancelEnabled(boolean b)
        {
            // Keeps the control button's command in step with the pane's own cancel flag.
            super.setCancelEnabled(b);
            controlCommand.setEnabled(b);
        }

        //////// Fields
        private Array           tasks;
        /**
         * Root widget of the execution view, built in init() and returned by getExecutionPane().
         */
        private BEdgePane       executionPane;
        private BButton         controlButton;
        private Command         controlCommand;
        private ExecutableTask  shutdownTask;
        private ExecutableTask  installTask;
        private ExecutableTask  postInstallTask;
        private ExecutableTask  startupTask;
    }

/////////////////////////////////////////////////////////////////
// Execution Helpers
/////////////////////////////////////////////////////////////////

    abstract class ExecutableTask
        extends TaskDetailPane.TaskItem
    {
        public ExecutableTask(String descr)
        {
            super(descr);
        }

        /**
         * Runs doExecute() and marks the current item as succeeded
         * when it completes.
         */
        public final void    execute(ExecutionPane pane)
            throws Exception
        {
            // pane is stored before doExecute() because subclasses log and check cancellation
            // through it.
            this.pane = pane;

            doExecute();

            // Reached only when doExecute() returns normally; an exception skips this and is
            // handled by ExecutionPane.run().
            pane.updateCurrentItemState(BJobState.success);
        }

        protected abstract void doExecute()
            throws Exception;

        ///////// Fields
        protected ExecutionPane pane;

    } // ExecutableTask

    /**
     * Asks the current provider to shut down, then blocks on a monitor thread that polls the
     * provider state until it stops or becomes unrecoverable; failures seen by the monitor are
     * passed back through failX.
     */
    class ShutdownTask
        extends ExecutableTask
        implements Runnable
    {
        public ShutdownTask()
        {
            super(lex.getText("Execute.items.shutdown"));

            // failX starts cleared, so doExecute() throws only what the monitor stores.
            clearFailure();
        }

        public void doExecute()
            throws Exception
        {
            // The provider is captured here so the monitor thread polls the provider being shut
            // down.
            provider = network.getSysDefProvider();

            // An unchecked wait box means an immediate shutdown; checking it asks for a graceful
            // one.
            immediate = !niceShutdown.getSelected();
            if (immediate)
            {
                pane.getLog().append(lex.getText("Execute.items.shutdown.immediate"));
            }
            else
            {
                pane.getLog().append(lex.getText("Execute.items.shutdown.wait"));
            }

            pane.getLog().append("\n");

            provider.shutdown(BBoolean.make(immediate));

            // join() blocks the execution thread until the monitor loop ends, so the install task
            // cannot start while the old provider is still stopping.
            Thread t = new Thread(this);

            t.start();
            t.join();

            // Cancellation is checked before failX, so a cancel seen during monitoring is raised
            // here ahead of the exception the monitor stored.
            pane.checkCanceled();

            if (failX != null)
            {
                throw failX;
            }
        }

        /**
         * Monitor the shutdown
         */
        public void run()
        {
            long count = 0;

            try
            {
                // The initial half-second delay gives the shutdown request time to change the
                // provider state before the first poll.
                Thread.sleep(500);

                while(true)
                {
                    // The loop has no time limit; it ends only on a stopped or unrecoverable state
                    // or an exception.
                    if (provider.getState().isStopped() || provider.getState().isUnrecoverable())
                    {
                        break;
                    }

                    // With a 500 ms sleep per poll, cancellation is checked on polls 0, 10, 20 and
                    // so on, about every 5 seconds.
                    if (count % 10 == 0)
                    {
                        pane.checkCanceled();
                    }

                    // The post-increment makes the first poll (count 0) log at once, then every 20
                    // polls, about every 10 seconds.
                    if (count++ % 20 == 0)
                    {
                        pane.getLog().append(lex.getText("Execute.items.shutdown.monitor"));

                        if (!immediate)
                        {
                            pane.getLog().append(" ").append(lex.getText("Execute.items.shutdown.wait"));
                        }

                        pane.getLog().append("\n");
                    }

                    Thread.sleep(500);
                }
            }
            catch(Exception x)
            {
                // Every exception, a cancel included, is stored for doExecute() to rethrow after
                // join().
                failX = x;
            }
        }

        private final void clearFailure()
        {
            failX = null;
        }

        ////////////// Fields
        BSysDefProvider     provider;
        boolean             immediate;
        Exception           failX;
    }

    class InstallTask
        extends ExecutableTask
    {
        public InstallTask()
        {
            super(lex.getText("Execute.items.install"));
        }

        public void doExecute()
            throws Exception
        {
            // The selected list index maps straight into providerTypes because both were filled in
            // the same sorted order.
            TypeInfo ti = providerTypes[providerList.getSelectedIndex()];
            pane.getLog().append(description).append(" [").append(ti.toString()).append("].").append("\n");

            // Creates a new provider instance of the chosen type, which then becomes the network's
            // provider.
            BSysDefProvider newProvider = (BSysDefProvider) ti.getInstance();

            network.setSysDefProvider(newProvider);

            pane.getLog().append(lex.getText("Execute.items.install.installed", new Object[] { ti.toString() })).append("\n");
        }
    }

    class PostInstallTask
        extends ExecutableTask
    {
        public PostInstallTask()
        {
            super(lex.getText("Execute.items.postInstall"));
        }

        /**
         * Walks every device of the network, treating each as a station; non-peer stations are
         * flagged to request a reciprocated sync and peers are only logged.
         */
        public void doExecute()
            throws Exception
        {
            BNiagaraSysDefDeviceExt sysDef;

            // Ask each non-peer station for a reciprocated sync
            BDevice[] devices = network.getDevices();

            for (int i = 0; i < devices.length; i++)
            {
                BNiagaraStation station = (BNiagaraStation) devices[i];

                sysDef = station.getSysDef();
                sysDef.lease(3);

                // Peer stations are skipped; only stations whose role is not peer get the sync
                // request.
                if (!sysDef.getRole().isPeer())
                {
                    pane.getLog().append("Sync'ing: ").append(station.getStationName()).append(" [")
                       .append(sysDef.getRole().toString()).append("]");

                   sysDef.getSyncTask().setRequestReciprocatedSync(true);
                }
                else
                {
                    pane.getLog().append("Skipping peer: ").append(station.getStationName());
                }

                pane.getLog().append("\n");
            }

            pane.getLog().append("\n");
        }
    }

    class StartupTask
        extends ExecutableTask
        implements Runnable
    {
        public StartupTask()
        {
            super(lex.getText("Execute.items.startup"));
        }

        public void doExecute()
            throws Exception
        {
            pane.getLog().append(description).append("\n");

            // failX is cleared before each run so an earlier failure is not rethrown.
            failX = null;
            // Startup is requested first, then the monitor thread waits on it, as in ShutdownTask.
            network.getSysDefProvider().startup();

            Thread t = new Thread(this);
            t.start();
            t.join();

            pane.checkCanceled();

            if (failX != null)
            {
                throw failX;
            }
        }

        /**
         * Monitor the startup
         */
        public void run()
        {
            BSysDefProvider provider = network.getSysDefProvider();
            int count = 0;

            try
            {
                Thread.sleep(500);

                // Polls every 500 ms until the provider reports running; an unrecoverable state or
                // the timeout returns early with failX set.
                while (!provider.getState().isRunning())
                {
                    if (provider.getState().isUnrecoverable())
                    {
                        pane.updateCurrentItemState(BJobState.failed);

                        // The failure text is the bracketed state followed by the fault cause, for
                        // example "[state] cause".
                        StringBuffer sb = new StringBuffer().append('[').append(provider.getState().toString()).append("] ");
                        sb.append(provider.getFaultCause());

                        pane.getLog().append(lex.getText("Execute.items.startup.failed", new Object[] { sb.toString() }));
                        failX = new Exception(sb.toString());
                        return;
                    }

                    // timeout
                    if (count > 62)
                    {
                        pane.updateCurrentItemState(BJobState.failed);

                        pane.getLog().append(lex.getText("Execute.items.startup.failed",
                                new Object[] { lex.getText("Execute.items.startup.timeout", new Object[] { new Integer(31) }) }));
                        failX = new Exception(lex.getText("Execute.items.startup.timeout", new Object[] { new Integer(31) }));
                        return;
                    }

                    // Cancellation is checked every 10 polls, about every 5 seconds.
                    if (count % 10 == 0)
                    {
                        pane.checkCanceled();
                    }

                    // As in ShutdownTask, the first poll logs and then every 20th does, about
                    // every 10 seconds.
                    if (count++ % 20 == 0)
                    {
                        pane.getLog().append(lex.getText("Execute.items.startup.monitor")).append("\n");
                    }

                    Thread.sleep(500);
                }

                // Check for cancel
                pane.checkCanceled();
            }
            catch(ICancelHint.CanceledException ce)
            {
                // The cancellation is handed to doExecute() through failX.
                pane.updateCurrentItemState(BJobState.canceled);
                failX = ce;
            }
            catch(Exception x)
            {
                return;
            }
        }

        Exception           failX;
    }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

    public static UiLexicon lex = new UiLexicon(ChangeProviderWizard.class);
    /**
     * Icon shared by the step 0 header and the execution pane heading.
     */
    public static BImage    banner = BImage.make("module://icons/x32/cloud.png");

/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////

    private final void initDefaults()
    {
        // Step 0 starts at 450 by 200; finish() later enlarges the size for the execution view.
        currentStep      = 0;
        preferredSize    = new Size(450, 200);
    }

    /**
     * The wizard's owner widget, stored by the constructor.
     */
    BWidget             owner;
    /**
     * The network whose provider is replaced; every task reads it.
     */
    BNiagaraNetwork     network;
    /**
     * Provider types in drop-down order, excluding the network's current one; InstallTask indexes
     * it by the selected list index.
     */
    TypeInfo[]          providerTypes;

    int                         currentStep;
    /**
     * Value returned by getPreferredSizeOfSteps(); set by initDefaults() and replaced in finish().
     */
    Size                        preferredSize;

/////////////////////////////////////////////////////////////////
// UI
/////////////////////////////////////////////////////////////////

    BWidget     step0;
    /**
     * Filled by loadProviders(); its selected index picks the new provider in InstallTask.
     */
    BListDropDown providerList;
    /**
     * Read by ShutdownTask when it runs: checked means wait for a graceful shutdown, unchecked
     * means immediate.
     */
    BCheckBox   niceShutdown;

    /**
     * Caches the class found by classForName() so later calls to makeTaskItems() skip the
     * reflective lookup.
     */
    static Class taskItemClass;

    /**
     * Loads a class by name; with mustBeArray false it returns the component type, so an array
     * class name yields its element class.
     */
    static Class classForName(String name, boolean mustBeArray)
    {
        try
        {
            Class c = Class.forName(name);

            return mustBeArray ? c : c.getComponentType();
        }
        catch(ClassNotFoundException x)
        {
            // A missing class is rethrown as NoClassDefFoundError, an Error, so callers need not
            // handle a checked exception.
            throw new java.lang.NoClassDefFoundError(x.getMessage());
        }
    }
}
