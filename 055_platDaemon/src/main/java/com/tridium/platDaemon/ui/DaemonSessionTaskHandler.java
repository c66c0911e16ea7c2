/*
 * Tracks daemon session tasks and shows one progress dialog at a time for them. taskStarted queues
 * a task, but only if the owner has a widget peer, and asks showNextActiveTask to start a
 * DelayedDialogThread for the head of taskList. That thread waits 750 ms, or no time for an
 * immediate task, then builds a dialog with a label, a progress bar and an optional cancel button,
 * and polls until the dialog or its owner goes away. taskUpdated refreshes the dialog only for the
 * task being shown. taskFinished stops that thread, drops the task and shows the next one, so
 * taskList and dlgThread are shared between the callers' threads and the dialog threads.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.Clock;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * This class implements the methods defined in com.tridium.platform.daemon.task.DaemonSessionTaskListener.
 * It enables a GUI dialog representing a task progress dialog to be presented to user.
 *
 * @see     com.tridium.platform.daemon.task.DaemonSessionTaskListener
 *
 */
public class DaemonSessionTaskHandler implements DaemonSessionTaskListener
{

////////////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////////////
    /**
     * Constructor for a DaemonSessionTaskHandler.
     * @param owner   the window owner of the dialog
     */
    public DaemonSessionTaskHandler(BWidget owner)
    {
        // setOwner also hands the owner to a running dialog thread, but at construction dlgThread
        // is still null.
        setOwner(owner);
    }

/////////////////////////////////////////////////////////////////
//  DaemonSessionTaskListener Implementation
////////////////////////////////////////////////////////////////
    /**
     * When a new task starts, creates a DelayedDialogThread to
     * display a task progress dialog.
     * @param task    the task that just started
     */
    public void taskStarted(DaemonSessionTask task)
    {
        // getElapsed moves a shared timestamp, so each trace shows the milliseconds since the
        // previous trace that called it.
        log.trace("task started: " + task.getMessage() + " - " + getElapsed());
        // With no owner or no window peer the task is never queued; its later taskFinished finds
        // nothing to remove.
        if ((getOwner() == null) || (getOwner().widgetSupport(null) == null))
        {
            log.trace("task started - no window peer: " + task.getMessage());

            return;
        }

        // The 750 ms delay means a task that finishes sooner never raises a dialog, because
        // taskFinished interrupts the still-sleeping thread.
        taskList.add(task);
        showNextActiveTask(750);
    }

    /**
     * When a task that is active receives an update, the 
     * dialog is updated.
     * @param task    the task update
     */
    public void taskUpdated(DaemonSessionTask task)
    {
        // Updates for tasks queued behind the shown one are ignored; their dialog reads the
        // current message and progress when it is built.
        if (dlgThread != null)
        {
            if (task == dlgThread.getTask())
            {
                dlgThread.refresh();
            }
        }
    }

    /**
     * When a task finishes, the DelayedDialogThread displaying dialog for that task
     * is closed and removed from list.
     * @param task    the task that just finished
     */
    public void taskFinished(DaemonSessionTask task)
    {
        log.trace("task finished: " + task.getMessage() + " - " + getElapsed());

        // Clearing dlgThread is what lets showNextActiveTask start a thread for the next task; if
        // another task finishes, the current dialog stays open.
        if (dlgThread != null)
        {
            if (task == dlgThread.getTask())
            {
                log.trace("interrupting dialog thread: " + task.getMessage() + " - " + getElapsed());
                dlgThread.interrupt();
                dlgThread = null;
            }
        }

        synchronized (taskList)
        {
            // If the same task object was queued twice, only its last entry is removed.
            int index = taskList.lastIndexOf(task);
            if (index >= 0)
            {
                taskList.remove(index);
            }
        }

        // The next task has already waited in the queue, so its dialog is raised without a further
        // delay.
        showNextActiveTask(0);
    }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

    public boolean isCancelEnabled()
    {
        return cancelEnabled;
    }

    public void setCancelEnabled(boolean val)
    {
        cancelEnabled = val;
    }

    public void setOwner(BWidget owner)
    {
        this.owner = owner;

        if (dlgThread != null)
        {
            dlgThread.setOwner(owner);
        }
    }

    public BWidget getOwner()
    {
        return owner;
    }

    /**
     * Block calling thread until all tasks are finished.
     */
    public void waitAllTasks()
    {
        // Polls every 500 ms and returns only once taskFinished has emptied the list; an empty
        // list returns at once. Exceptions from sleep, interruption included, are swallowed and
        // the loop keeps waiting.
        while (taskList.size() > 0)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Cancel all tasks currently being handled
     */
    public void cancelAllTasks()
    {
        // With cancelling disabled, this call only waits for the tasks to finish by themselves.
        if (isCancelEnabled())
        {
            // Only marks tasks as cancelled; they leave the list later through taskFinished. The
            // task whose dialog is open stays in taskList, so it is cancelled here as well.
            synchronized (taskList)
            {
                for (int i = 0; i < taskList.size(); ++i)
                {
                    if (taskList.get(i) instanceof CancelableDaemonSessionTask)
                    {
                        ((CancelableDaemonSessionTask) taskList.get(i)).cancel();
                    }
                }
            }
        }

        waitAllTasks();
    }

    /**
     * Returns the gap since the previous call and stores the new tick; the first call gives an
     * empty string because elapsed starts at 0, while ticks 1000 then 1250 give "250 ms".
     */
    private String getElapsed()
    {
        long last_elapsed = elapsed;
        elapsed = Clock.ticks();

        return last_elapsed == 0 ? "" : (elapsed - last_elapsed) + " ms";
    }

////////////////////////////////////////////////////////////////
//  Implementation
////////////////////////////////////////////////////////////////
    private void showNextActiveTask(long delay)
    {
        // A running dialog thread blocks new ones; queued tasks wait until taskFinished clears
        // dlgThread.
        if (dlgThread != null)
        {
            log.trace("showNextActiveTask - thread still active");

            return;
        }

        synchronized (taskList)
        {
            if (taskList.size() == 0)
            {
                log.trace("showNextActiveTask - no active tasks");

                return;
            }

            // Tasks run one at a time in FIFO order: the started task stays at the head of the list
            // while its thread runs, so later tasks wait in taskList until this one finishes and
            // showNextActiveTask(0) runs again.
            DaemonSessionTask task = (DaemonSessionTask) taskList.get(0);
            // An immediate task ignores the requested delay: taskStarted passes 750, but
            // isImmediate makes it 0.
            dlgThread = makeDelayedDialogThread(task, task.isImmediate() ? 0 : delay);
            dlgThread.start();
        }
    }

    private DelayedDialogThread makeDelayedDialogThread(DaemonSessionTask task, long delay)
    {
        return new DelayedDialogThread(this, task, delay, getOwner());
    }

    /**
     * Walks up the parent widgets; the task dialog is made modal exactly when some ancestor is a
     * modal BDialog.
     */
    private static boolean hasAnyModalDialogOwners(BWidget owner)
    {
        while (owner != null)
        {
            if ((owner instanceof BDialog) && ((BDialog) owner).isModal())
            {
                return true;
            }

            owner = owner.getParentWidget();
        }

        return false;
    }

    private static class DelayedDialogThread
            extends Thread
    {
        /**
         * Uses a default 1000 ms delay; the handler itself always calls the four-argument form.
         */
        public DelayedDialogThread(DaemonSessionTaskHandler handler, DaemonSessionTask task, BWidget owner)
        {
            this(handler, task, 1000, owner);
        }

        public DelayedDialogThread(DaemonSessionTaskHandler handler,
                                   DaemonSessionTask task,
                                   long delay,
                                   BWidget owner)
        {
            // The widget fields stay null until run builds the dialog, so a refresh before then
            // changes nothing.
            super("Ui:DelayedDialogThread");
            taskHandler = handler;
            dialog = null;
            cancelCommand = null;
            progressBar = null;
            messageLabel = null;
            this.delay = delay;
            this.task = task;
            this.owner = owner;
        }

        public DaemonSessionTask getTask()
        {
            return task;
        }

        public BWidget getOwner()
        {
            return owner;
        }

        public void setOwner(BWidget owner)
        {
            this.owner = owner;
        }

        /**
         * Called on the thread that delivered taskUpdated, which is why each widget is checked for
         * null while run may still be building it.
         */
        public void refresh()
        {
            if ((dialog != null) && (messageLabel != null))
            {
                messageLabel.setText(task.getMessage());
                messageLabel.computePreferredSize();
                // The dialog is re-centred and resized only when the new text no longer fits its
                // current width or height.
                if (messageLabel.getPreferredWidth() > dialog.getWidth() ||
                    messageLabel.getPreferredHeight() > dialog.getHeight())
                {
                    dialog.setBoundsCenteredOnOwner();
                }
            }
            if (progressBar != null)
            {
                progressBar.setValue(task.getProgress());
            }

            if (cancelCommand != null && task instanceof CancelableDaemonSessionTask)
            {
                // Keeps the cancel button's enabled state in step with the task's own flag.
                cancelCommand.setEnabled(((CancelableDaemonSessionTask) task).isCancelEnabled());
            }
        }

        public void run()
        {
            try
            {
                // An interrupt here means taskFinished came before the delay ended, so the thread
                // exits without raising a dialog.
                sleep(delay);
            }
            catch (InterruptedException e)
            {
                log.trace("DelayedDialogThread.run interrupted before dialog raised");

                return;
            }

            try
            {
                // messageLabel is assigned inline so that refresh can update the text later.
                BEdgePane edge = new BEdgePane(new BBorderPane(messageLabel = new BLabel(task.getMessage(), BHalign.left),
                                                               10, 10, 10, 10), null, null, null, null);
                messageLabel.setImage(clockIcon);

                // A positive total gives a bar from 0 to total, e.g. progress 3 of 10; otherwise
                // the bar is indeterminate, since progress has no known range.
                if (task.getTotal() > 0)
                {
                    edge.setCenter(new BBorderPane(progressBar = new BProgressBar(0, task.getTotal()), 0, 10, 10, 10));
                    progressBar.setValue(task.getProgress());
                }
                else
                {
                    progressBar = new BProgressBar();
                    progressBar.setIndeterminate(true);
                    edge.setCenter(new BBorderPane(progressBar, 0, 10, 10, 10));
                }

                // The cancel button appears only when both the handler and this task allow
                // cancelling at the time the dialog is built.
                if (taskHandler.isCancelEnabled() && task instanceof CancelableDaemonSessionTask
                    && ((CancelableDaemonSessionTask) task).isCancelEnabled())
                {
                    BFlowPane panel = new BFlowPane(BHalign.center);
                    BButton button = new BButton(cancelCommand = new TaskCancelCommand(getOwner(), (CancelableDaemonSessionTask) task));
                    button.setPadding(BInsets.make(4, 4, 4, 4));
                    panel.add(null, button);
                    edge.setBottom(new BBorderPane(panel, 0, 10, 4, 10));
                }

                dialog = new BDialog(owner, task.getTitle(), hasAnyModalDialogOwners(owner), edge);
                dialog.setBoundsCenteredOnOwner();
                log.trace("task dialog: " + task.getMessage());
                dialog.open();

                // Checks once a second; the loop ends when the user or closeDialog closes the
                // dialog, or the owner stops being active. Closing the dialog this way does not
                // cancel the task.
                while (dialog != null && dialog.isShowing() && ownerActive())
                {
                    sleep(1000);
                }
            }
            catch (InterruptedException e)
            {
                log.trace("DelayedDialogThread.run interrupted after dialog raised");
            }
            finally
            {
                // The dialog is closed on every exit path, including an interrupt while it is
                // open.
                closeDialog();
            }
        }

        /**
         * The first enclosing BDialog decides by whether it is still showing; with no dialog
         * above, the owner must still have a shell.
         */
        private boolean ownerActive()
        {
            BWidget parent = getOwner();
            while (parent != null)
            {
                if (parent instanceof BDialog)
                {
                    return ((BDialog) parent).isShowing();
                }

                BComplex up = ((BComplex) parent).getParent();
                parent = up instanceof BWidget ? (BWidget) up : null;
            }

            return (getOwner().getShell() != null);
        }

        /**
         * Closes the dialog before interrupting, so the dialog is gone even if run is not yet
         * sleeping.
         */
        public void interrupt()
        {
            closeDialog();
            log.trace("DelayedDialogThread interrupt called");
            super.interrupt();
        }

        /**
         * Synchronized because both interrupt, on the finishing thread, and run's finally may call
         * this; clearing dialog in the finally makes the second call do nothing. Errors from close
         * are ignored.
         */
        private synchronized void closeDialog()
        {
            if (dialog != null)
            {
                try
                {
                    dialog.close();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    dialog = null;
                }
            }
        }

        private BDialog dialog;
        private Command cancelCommand;
        private long delay;
        private DaemonSessionTask task;
        private BWidget owner;
        private BProgressBar progressBar;
        private BLabel messageLabel;
        private final DaemonSessionTaskHandler taskHandler;
    }

    private static class TaskCancelCommand extends Command
    {
        public TaskCancelCommand(BWidget owner, CancelableDaemonSessionTask task)
        {
            // The task chooses the label, given the standard cancel text from the UI lexicon as a
            // default.
            super(owner, task.getCancelLabel(UiLexicon.bajaui.getText("dialog.cancel")), null, null, null);
            this.task = task;
        }

        public CommandArtifact doInvoke()
        {
            // Only asks the task to cancel; the task leaves the queue later through taskFinished.
            task.cancel();

            return null;
        }

        private CancelableDaemonSessionTask task;
    }

    private BWidget owner;

    /**
     * Tick of the last getElapsed call, 0 until the first trace.
     */
    private long elapsed = 0;
    private DelayedDialogThread dlgThread = null;
    /**
     * Tasks in start order; the head is the one whose dialog is shown or pending.
     */
    private Array taskList = new Array();
    /**
     * Handler-wide switch checked both by cancelAllTasks and when a dialog decides whether to show
     * a cancel button.
     */
    private boolean cancelEnabled = true;

    public static final Log log = Log.getLog("platDaemon.task");
    public final static Lexicon lexicon = Lexicon.make("platDaemon");
    private static final BImage clockIcon = BImage.make("module://icons/x32/clock.png");
}
