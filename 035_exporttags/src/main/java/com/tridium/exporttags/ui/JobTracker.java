/*
 * Runs a job, found through an ord against a base component, and then shows the job's log. open
 * first shows a blocking progress dialog driven by JobWorker. The worker resolves the job, polls
 * it until it completes, copies its currentProgress text into the dialog, and flattens the
 * finished log into one string. Unless the run was cancelled, open then shows that string in a
 * read-only text box with Ok and Export buttons: Ok closes the enclosing dialog, and Export saves
 * the same string to a file the user picks. JobWorker's volatile cancelled flag and its mon lock
 * are the state shared between the dialog thread and the worker.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinJob;
import com.tridium.ui.theme.Theme;

import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.gx.BSize;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * Displays a job log in a simple dialog box.
 */
public final class JobTracker {

  /**
   * The jobTracker.* texts come from the lexicon made for BJoinProfileManager.
   */
  private static final Lexicon lex = Lexicon.make(BJoinProfileManager.class);
  /**
   * Supplies the shared bajaui texts used for the Ok and Export button labels.
   */
  private static final UiLexicon uilex = UiLexicon.bajaui();

  /**
   * Opens a log viewer dialog box and blocks until it is closed or until
   * the job is cancelled.
   *
   * @param w widget used to position the dialog
   * @param base base component on which job will be invoked
   * @param ord ord of job
   */
  public static final void open(BWidget w, BComponent base, BOrd ord)
  {
    // The worker holds the cancel flag and the log text, so it is read again after the progress
    // dialog closes and is also handed to Export.
    JobWorker worker = new JobWorker(base, ord);
    // Returns only after doRun has finished or the dialog has been cancelled, so the log is
    // complete when it is read below.
    BProgressDialog.open(w, lex.getText("jobTracker.running"),
      worker);

    // Bail if job cancelled prior to execution
    if (worker.isCancelled()) return;

    //
    // Dialog box using the result of the job to display in a non-editable
    // text box
    //

    // Bail if cancelled while running
    if (worker.isCancelled()) return;

    BTextEditor log = new BTextEditor(worker.getLog(), false);
    BConstrainedPane cpane = new BConstrainedPane(new BScrollPane(log));
    // Keeps the log view at least 800 by 600, however short the log is.
    cpane.setMinSize(BSize.make(800,600));
    BGridPane buttons = new BGridPane();
    buttons.add(null, new BButton(new Ok(buttons, uilex.getText("dialog.ok"))));
    buttons.add(null, new BButton(new Export(buttons, uilex.getText("commands.export.label"), worker)));
    // The column count equals the number of buttons added, two here, so both buttons sit in one
    // row.
    buttons.setColumnCount(buttons.getChildren(BButton.class).length);
    BEdgePane content = new BEdgePane();
    content.setCenter(cpane);
    content.setBottom(new BBorderPane(buttons, 5, 5, 0, 5));
    // Reached only when the worker finished without a cancel; the buttons find this dialog by
    // walking up from their grid pane.
    BDialog.open(w, lex.getText("jobTracker.log"), content, 0);
  }

  /**
   * Runs doRun on the progress dialog's worker thread while the dialog side may call doCancel; the
   * volatile flag and the mon lock coordinate the two.
   */
  private static class JobWorker extends BProgressDialog.Worker
  {
    private JobWorker(BComponent base, BOrd jobOrd)
    {
      // Creates the lock and the buffer first, because the fields get no values where they are
      // declared.
      initFields();

      this.base = base;
      this.jobOrd = jobOrd;
    }

    public void doRun() throws Exception
    {
      // The bar is indeterminate because only progress text, not a fraction, is read from the job;
      // its brushes come from the current theme.
      getDialog().getProgressBar().setIndeterminate(true);
      getDialog().getProgressBar().setBackgroundBrush(Theme.widget().getSelectionForeground());
      getDialog().getProgressBar().setBarBrush(Theme.widget().getSelectionBackground());

      updateProgress(lex.getText("jobTracker.start"));

      // Syncs the component space before the ord is resolved, and again after completion, so the
      // final job state and log are read after a sync.
      base.getComponentSpace().sync();

      BJob job = (BJob) jobOrd.get(base);
      // jobRef is stored under mon so that doCancel, which locks the same object, can cancel the
      // job once it is known.
      synchronized(mon)
      {
        jobRef = job;
      }

      // check for cancel
      if (isCancelled()) return;

      // The handler ignores events; the subscription keeps the job's properties current while the
      // loop below polls them, and the finally block removes it.
      Subscriber s = new Subscriber()
      {
        public final void event(BComponentEvent e) { }
      };
      try
      {
        s.subscribe(job);
        Property progProp = job.getProperty("currentProgress");
        synchronized(mon)
        {
          // mon.wait releases the lock while it waits, so doCancel can enter its synchronized
          // block and call notify; otherwise the loop rechecks the state at least every 100 ms.
          while (!job.getJobState().isComplete())
          {
            mon.wait(100);      // calls to notify() will wake instantly
            if (progProp != null)
            {
              // An absent currentProgress property or an empty value leaves the last message in
              // place; a non-empty value is formatted with BFormat against this worker before it
              // is shown.
              String s1 = job.get(progProp).toString();
              if (s1.length() > 0)
              {
                updateProgress(BFormat.format(s1, this, null));
              }
            }

            // Returning here still runs the finally block, so the subscription is dropped even
            // when the user cancels mid-run.
            if (cancelled)
            {
              return;
            }
          }
        }

        base.getComponentSpace().sync();

        // A job that ended in the canceled state is treated like a user cancel, so open shows no
        // log.
        if (job.getJobState() == BJobState.canceled) cancelled = true;
      }
      finally
      {
        s.unsubscribeAll();
      }

      // check for cancel
      if (isCancelled()) return;

      JobLog log;
      // Join jobs supply their own log; for any other job, its encoded log text is decoded.
      if (job instanceof BJoinJob) log = ((BJoinJob)job).readJoinJobLog();
      else log = JobLog.decode(job.readLog().getString());

      // flatten all the data to a string
      JobLogItem[] items = log.getItems();
      // Each log item becomes one line; for example, three items give three newline-terminated
      // lines, which is the text later shown and exported.
      for(int i=0; i<items.length; i++)
        buffLog.append(items[i].toString(null)).append('\n');
    }

    public void doCancel() throws Exception
    {
      // The flag is set before notify so that the woken loop sees it and returns.
      cancelled = true;
      synchronized(mon)
      {
        mon.notify();
        // If the job is not resolved yet, jobRef is null, and doRun checks isCancelled right after
        // storing it.
        if (jobRef != null) jobRef.cancel();
      }
    }

    private final boolean isCancelled()
    {
      return cancelled;
    }

    private final String getLog()
    {
      return buffLog.toString();
    }

    private final void initFields()
    {
      cancelled = false;
      mon       = new Object();
      buffLog   = new StringBuffer();
    }

    /**
     * Volatile because the cancelling thread writes it while the worker thread and open read it.
     */
    private volatile boolean cancelled;
    /**
     * The lock that guards jobRef, and the object the polling loop waits on.
     */
    private Object mon;
    private BComponent base;
    private BOrd jobOrd;
    private BJob jobRef;
    /**
     * Filled only at the end of a run that was not cancelled; read by open and by Export.
     */
    private StringBuffer buffLog;
  }

  /**
   * Closes whichever dialog contains its owner widget.
   */
  private static class Ok extends Command
  {
    public Ok(BWidget owner, String label)
    {
      super(owner, label);
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // Starts from the owner, the button grid, and climbs to the dialog built in open.
      findDialog(getOwner()).close();
      return null;
    }

    /**
     * Returns the nearest dialog in the containership hierarchy.
     */
    private final BDialog findDialog(BWidget parent)
    {
      // The recursion stops at the first BDialog ancestor, or returns null once it passes the top
      // of the tree.
      if (parent == null) return null;
      else if (parent instanceof BDialog) return (BDialog)parent;
      else return findDialog((BWidget)parent.getParent());
    }
  }

  private static class Export extends Command
  {
    public Export(BWidget owner, String label, JobWorker worker)
    {
      super(owner, label);
      this.worker = worker;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // A save chooser over the owner, starting in the directory given by this local file ord,
      // with jobReport.txt as the suggested name.
      BFileChooser chooser = BFileChooser.makeSave(getOwner());
      chooser.setCurrentDirectory(BOrd.make("local:|file:/C:"));
      chooser.setDefaultFileName("jobReport.txt");

      BOrd fileOrd = chooser.show();
      // A null ord means no file was chosen, so nothing is written.
      if (fileOrd == null)
      {
        return null;
      }

      BIFile ifile = (BIFile) fileOrd.get();
      OutputStream out = null;
      try
      {
        out = ifile.getOutputStream();
        // Writes the whole log as UTF-8 in one call; the finally block closes the stream even if
        // the write throws, and the exception still propagates.
        out.write(worker.getLog().getBytes("UTF-8"));
      }
      finally
      {
        if (out != null)
        {
          out.close();
        }
      }
      return null;
    }

    /**
     * The same worker that open reads, so the exported text is exactly what the dialog shows.
     */
    private JobWorker worker;
  }
}
