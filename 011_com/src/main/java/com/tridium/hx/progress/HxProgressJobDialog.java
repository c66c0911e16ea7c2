/*
 * Shows a dialog with a progress bar for a background job and polls the job until it finishes. The
 * public ProgressEvent command constructs the dialog and passes itself in as the dialog's handler.
 * Its handle opens the dialog when the request is not a submit and calls refresh when it is. When
 * the dialog writes its content, it asks the IHxProgressDialogParent to submit the job and writes
 * an empty bar. It also adds onload script that stores the job's handle ord and the handler id in
 * polled form fields. updateContent reads those fields back: while the job runs it writes script
 * that widens the bar, and once the job is complete it stops polling, closes the dialog and runs
 * the complete handler, which by default opens a failure dialog for a failed job. The dialog's
 * cancel button fires a separately registered CancelEvent, which cancels only jobs whose ord is
 * still recorded in submittedJobs.
 */
package com.tridium.hx.progress;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class HxProgressJobDialog extends Dialog {

    /**
     * Create an Hx progress job dialog.
     */
    public static final ProgressEvent makeProgress(String title, BHxView parentView, IHxProgressDialogParent jobSubmitter) {
        // The constructor is private, so this is the way to get a dialog; it is reached afterwards
        // through the returned command's getDialog.
        return new ProgressEvent(title, parentView, jobSubmitter);
    }

    /**
     * The name of the title.
     */
    public final String getTitle() { return title; }


/////////////////////////////////////////////////////////////////
// Write
/////////////////////////////////////////////////////////////////

    /**
     * Write the content of the dialog.
     */
    public final void writeContent(HxOp op) throws Exception{
        HtmlWriter out = op.getHtmlWriter();

        // The job is submitted every time the content is written, before any markup, and the
        // parent must return a job because its handle ord is read below.
        BJob job = parent.submitJob(this, op);

        out.w("<div class='progressJobDialog-outer'>");
        out.w("<div class='progressJobDialog'>");
        // The scoped id is rebuilt the same way in updateContent and stopProgressBar, so all three
        // address the same bar element.
        String idBar =  op.scope(PROGBAR);
        out.w("<div id='").w(idBar).w("' class='progressJobDialog-bar'></div>");
        out.w("</div>");
        out.w("</div>");


        // setup javascript to watch the progress of the job
        StringBuffer buf = new StringBuffer();
        // The handle ord string is both the value polled back to the server and the key
        // CancelEvent checks before cancelling.
        String jobVal = job.getHandleOrd().toString();
        submittedJobs.add(jobVal);
        String jobId = op.scope(JOB_NAME);
        // Two fields are set and added to the poll: the job ord and this dialog's handler id;
        // updateContent needs both on every poll.
        buf.append("hx.setFormValue('").append(jobId).append("'")
            .append(", '").append(jobVal).append("');");
        buf.append("hx.addFormElementToPoll('").append(jobId).append("');");
        String eventVal = getHandler().getId();
        String eventId = op.scope(EVENT_NAME);
        buf.append("hx.setFormValue('").append(eventId).append("'")
            .append(", '").append(eventVal).append("');");
        buf.append("hx.addFormElementToPoll('").append(eventId).append("');");
        buf.append("hx.poll();");
        op.addOnload(buf.toString());
    }


/////////////////////////////////////////////////////////////////
// Update
/////////////////////////////////////////////////////////////////

    /**
     * Update the dialog content.
     */
    public final void updateContent(HxOp op) throws Exception {
        // Polls whose event id is missing or belongs to a different handler are ignored, so
        // another dialog on the same view does not drive this one.
        String eventId = op.getFormValue(EVENT_NAME);
        if (eventId == null) return;
        if (!eventId.equals(getHandler().getId())) return;

        String val = op.getFormValue(JOB_NAME);
        if (val == null) return;
        BOrd ord = BOrd.make(val);
        BJob job = null;
        // The ord is resolved against the op's target first and against the station only if that
        // throws.
        try { job = (BJob)ord.get(op.get());} catch (Exception e) { job = (BJob)ord.get(Sys.getStation()); } // Find the job
        // On completion the ord is dropped from submittedJobs, so a late cancel for it does
        // nothing; polling stops and the close script is written before the complete handler runs.
        if (job.getJobState().isComplete()) {
            submittedJobs.remove(val);
            stopProgressBar(op);
            if (jobCompleteHandler != null)
                jobCompleteHandler.invoke(job, op);
        } else {
            int progress = job.getProgress();
            // A negative progress is written as 0, for example -1 gives width 0%; other values are
            // written unchanged as a percent.
            if (progress < 0) progress = 0; // hide progress when there is none
            HtmlWriter out = op.getHtmlWriter();
            String idBar =  op.scope(PROGBAR);
            // The update response is script, not markup, and it checks that the bar element still
            // exists before resizing it.
            out.w("var elem = document.getElementById('").w(idBar).w("');");
            out.w("if (elem != null) elem.style.width='").w(progress).w("%';");
        }
    }


/////////////////////////////////////////////////////////////////
// Commands
/////////////////////////////////////////////////////////////////

    public final Command[] getCommands() {
        return new Command[] { new ProgressCancel() };
    }

    /**
     * Shows the localized hx "cancel" text and uses CancelEvent's invoke code, so clicking it runs
     * CancelEvent.handle on the server.
     */
    private class ProgressCancel extends Cancel {
        public String getDisplayName(HxOp op) {
            return Lexicon.make("hx", op).getText("cancel");
        }

        public String getInvokeCode(HxOp op) {
            return cancelEvent.getInvokeCode(op);
        }
    }

/////////////////////////////////////////////////////////////////
// Progress Cancel Event
/////////////////////////////////////////////////////////////////

    private class CancelEvent extends Command {
        /**
         * Registered on the view by the dialog constructor so that its invoke code can reach this
         * handler.
         */
        private CancelEvent(BHxView view) {
            super(view);
        }

        public void handle(HxOp op) throws Exception {
            String val = op.getFormValue(JOB_NAME);
            // An ord that is absent, or not recorded by this dialog because it was never submitted
            // here or already completed, is ignored.
            if (val == null || !submittedJobs.contains(val)) return;
            BOrd ord = BOrd.make(val);
            BJob job = null;
            try { job = (BJob)ord.get(op.get());} catch (Exception e) { job = (BJob)ord.get(Sys.getStation()); } // Find the job
            job.cancel();

            HtmlWriter out = op.getHtmlWriter();
            // Polling is triggered right away so that the next update can report the job's new
            // state.
            out.w("hx.poll();");
        }
    }


/////////////////////////////////////////////////////////////////
// Progress Event
/////////////////////////////////////////////////////////////////

    public static class ProgressEvent extends Command {
        /**
         * The dialog keeps this command as its handler, and the handler id it writes for polling
         * comes from here.
         */
        public ProgressEvent(String t, BHxView view, IHxProgressDialogParent c) {
            super(view);
            dlg = new HxProgressJobDialog(t, view, c, this);
        }

        /**
         * Replaces the default failure dialog handler; null is allowed, because updateContent
         * skips the call when the handler is null.
         */
        public void setJobCompleteHandler(IJobCompleteHandler handler) {
            dlg.jobCompleteHandler = handler;
        }

        public HxProgressJobDialog getDialog() { return dlg; }

        public void handle(HxOp op) throws Exception {
            if (!dlg.isSubmit(op))
                dlg.open(op);
            else
                refresh(op);
        }

        private HxProgressJobDialog dlg;
    }


/////////////////////////////////////////////////////////////////
// Progress Loop
/////////////////////////////////////////////////////////////////

    private final void stopProgressBar(HxOp op) throws Exception {
        // Removes both polled fields added by writeContent, then closes the dialog only if the bar
        // element is still on the page.
        HtmlWriter out = op.getHtmlWriter();
        String jobId = op.scope(JOB_NAME);
        out.w("hx.removeFormElementFromPoll('").w(jobId).w("');");
        String eventId = op.scope(EVENT_NAME);
        out.w("hx.removeFormElementFromPoll('").w(eventId).w("');");
        out.w("if(document.getElementById('").w(op.scope(PROGBAR)).w("') != null)");
        out.w("hx.closeDialog(null,null,null);");
    }


/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

    private HxProgressJobDialog(String title, BHxView view, IHxProgressDialogParent p, Command c) {
        // The default complete handler is set here so that it exists before any
        // setJobCompleteHandler call can replace it.
        super(title, c);
        initJobCompleteHandler();
        this.title = title;
        parent = p;
        cancelEvent = new CancelEvent(view);
        view.registerEvent(cancelEvent);
    }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

    private String title;
    private IHxProgressDialogParent parent;
    private IJobCompleteHandler jobCompleteHandler;
    private CancelEvent cancelEvent;
    /**
     * Holds the ords of jobs submitted by this dialog that have not been seen complete; each add,
     * remove and contains goes through the synchronized wrapper.
     */
    private final Set submittedJobs = Collections.synchronizedSet(new HashSet());

    private static final String PROGBAR = "progbar";      // progress id
    private static final String JOB_NAME = "job";         // job id will be stored here temporarily
    private static final String EVENT_NAME = "job-event-id";  // dialog id will be stored here temporarily

/////////////////////////////////////////////////////////////////
// Interfaces
/////////////////////////////////////////////////////////////////

    public static interface IHxProgressDialogParent {
        /**
         * Called from writeContent on each write of the dialog content; it must start the job and
         * return it.
         */
        public BJob submitJob(HxProgressJobDialog progressDialog, HxOp op);
    }


/////////////////////////////////////////////////////////////////
// Job Handler
/////////////////////////////////////////////////////////////////

    public static interface IJobCompleteHandler {
        /**
         * Called from updateContent when the polled job reports complete, after the close script
         * has been written.
         */
        public void invoke(BJob job, HxOp op) throws Exception;
    }


/////////////////////////////////////////////////////////////////
// Default Job Complete Handler
/////////////////////////////////////////////////////////////////

    private final void initJobCompleteHandler() {
        jobCompleteHandler = new FailureDialog(new Ok());
    }

    /**
     * Uses the localized hx "ok" text and serves as the handler of the default failure dialog.
     */
    private class Ok extends Cancel {
        private Ok() {
            super();
        }

        public String getDisplayName(HxOp op) {
            return Lexicon.make("hx",op).getText("ok");
        }
    }

    /**
     * Opens only when the completed job's state equals failed; any other complete state does
     * nothing, and its only command is its own handler.
     */
    private static class FailureDialog extends Dialog implements IJobCompleteHandler {
        public void invoke(BJob job, HxOp op) throws Exception {
            if (job.getJobState().equals(BJobState.failed)) {
                open(op);
            }
        }

        protected void writeContent(HxOp op) throws Exception {
            HtmlWriter out = op.getHtmlWriter();
            out.w("<img src='module://icons/x32/error.png' alt='failed'/> ");
            out.w("Task failed!");
        }

        public Command[] getCommands() {
            return new Command[] { getHandler() };
        }

        private FailureDialog(Command c) {
            super("Error", c);
        }

    } // FailureDialog


}
