/*
 * Runs a daemon backup job and streams its output into a local file while showing a modal progress
 * dialog. raise joins the job to the dialog through a piped stream pair, starts a worker thread on
 * run, then blocks in the modal dialog. run opens the target file, submits the job and starts a
 * JobWatcher that polls the job state every 500 ms to update the state label and progress bar. It
 * then copies the pipe into the file, reporting bytes written and cancellation through the
 * TransferStatus methods. When the dialog closes, raise stops the watcher and, unless the result
 * is 16, shows the job log in a table built from JobLogTable and JobLogController.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.platform.ui.util.LabelUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * DaemonBackupJobDialog is a cancelable, modal progress bar while receiving the Daemon Backup
 */
public class DaemonBackupJobDialog
  implements Runnable, DaemonFileUtil.TransferStatus
{
////////////////////////////////////////////////////////////////
// constructors
////////////////////////////////////////////////////////////////

  private DaemonBackupJobDialog(BWidget owner, BDaemonBackupJob job, InputStream in, BIFile file, Context cx)
    throws Exception
  {
    // All five arguments are kept for use by run, the watcher and the commands; the file label
    // shows the path with a size of 0 bytes until updateBytesWritten replaces it.
    this.owner = owner;
    this.in = in;
    this.job = job;
    this.cx = cx;
    this.file = file;

    // Create the view

    BEdgePane edge = new BEdgePane();

    BGridPane gp = new BGridPane(2);
    gp.setHalign(BHalign.left);
    gp.setValign(BValign.top);
    gp.setColumnGap(10.0);
    gp.setRowGap(6.0);
    LabelUtil.addLabelWidgetPair(gp,
      LexiconText.make("platDaemon", "DaemonBackupJobDialog.file.label"),
      fileLabel = new BLabel(
        lex.getText("DaemonBackupJobDialog.file.text",
          new Object[] { file.getFilePath().getBody(), DaemonFileUtil.fileSize(0L) })),
      true);
    LabelUtil.addLabelWidgetPair(gp,
      LexiconText.make("platDaemon", "DaemonBackupJobDialog.job.label"),
      jobStateLabel = new BLabel(stateToIcon(job.getJobState()), job.getJobState().toString(cx)),
      true);
    edge.setCenter(gp);

    // Create the dialog

    BGridPane grid = new BGridPane(1);
    grid.setColumnAlign(BHalign.fill);
    grid.setStretchColumn(0);

    grid.add(null, progress = new BProgressBar());

    BConstrainedPane pane = new BConstrainedPane(edge);
    pane.setMinWidth(500.0);
    // Cancel sits at index 0 of the command array; run and JobWatcher each replace index 0 with a
    // Close command when copying or the job ends.
    dialog = BCommandDialog.make(owner, lex.getText("DaemonBackupJobDialog.dlgTitle"),
                                 true,
                                 new BBorderPane(pane, 5.0, 5.0, 5.0, 5.0),
                                 new DialogCommand[] { new CancelCommand(this), detailsCommand = new DetailsCommand(this) },
                                 null);
    dialog.setBoundsCenteredOnOwner();
  }

////////////////////////////////////////////////////////////////
// DetailsCommand
////////////////////////////////////////////////////////////////

  private static class DetailsCommand
    extends DialogCommand
  {
    public DetailsCommand(DaemonBackupJobDialog sub)
    {
      // Its command id is DETAILS; it starts disabled, and JobWatcher is the only code that
      // enables it, once the job completes.
      super(sub.owner, DETAILS, lex.getText("DaemonBackupJobDialog.detailsCommand.label"), null, null, null);
      this.backupDialog = sub;
      setEnabled(false);
    }
    private final DaemonBackupJobDialog backupDialog;
  }

////////////////////////////////////////////////////////////////
// CancelCommand
////////////////////////////////////////////////////////////////

  private static class CancelCommand
    extends DialogCommand
  {
    public CancelCommand(DaemonBackupJobDialog sub)
    {
      super(sub.owner,
            2, UiLexicon.bajaui.getText("dialog.cancel"), null, null, null);
      this.backupDialog = sub;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // Only asks the job to cancel; isCanceled reports true from the canceling state onward.
      backupDialog.job.cancel();
      return null;
    }

    private final DaemonBackupJobDialog backupDialog;
  }


  private static class JobWatcher
    extends Thread
  {
    private JobWatcher(DaemonBackupJobDialog sub)
    {
      backupDialog = sub;
      stopped = false;
    }

    public void run()
    {
      // lastState starts as null, so the first pass always copies the job's state into the label.
      BJobState lastState = null;
      try
      {
        while(!stopped)
        {
          if (backupDialog.job.getJobState() != lastState)
          {
            lastState =  backupDialog.job.getJobState();
            backupDialog.jobStateLabel.setText(lastState.toString(backupDialog.cx));
            backupDialog.jobStateLabel.setImage(stateToIcon(lastState));
          }

          // Once the state is complete, the Cancel slot becomes Close, the bar is pinned at 100,
          // Details is enabled and the loop ends. Otherwise the bar follows the job's progress
          // value and the thread sleeps 500 ms.
          if (lastState.isComplete())
          {
            backupDialog.dialog.replaceCommand(0, DialogCommand.makeClose(backupDialog.owner));
            backupDialog.progress.setValue(100.0);
            backupDialog.detailsCommand.setEnabled(true);
            stopWatcher();
            return;
          }
          else
          {
            backupDialog.progress.setValue(backupDialog.job.getProgress());
            Thread.sleep(500L);
          }
        }
      }
      catch(Exception e) { e.printStackTrace(); }

    }

    /**
     * Only sets a flag, so a running watcher exits at its next loop test, up to one 500 ms sleep
     * later.
     */
    public void stopWatcher()
    {
      stopped = true;
    }

    /**
     * Written by the dialog thread and read by the watcher thread.
     */
    private boolean stopped;
    private final DaemonBackupJobDialog backupDialog;
  }


////////////////////////////////////////////////////////////////
// open
////////////////////////////////////////////////////////////////

  public static void raise(BWidget owner, BRemoteDaemonPlatform daemon, BIFile file, Context cx)
    throws Exception
  {

    // Create the pipe to connect the job to the JobDialog
    PipedOutputStream out = new PipedOutputStream();
    // The job writes into out and run reads the matching in, so the data crosses from the job's
    // side to the worker thread.
    InputStream in = new PipedInputStream(out);

    try
    {
      // Create the Backup Job
      BDaemonBackupJob job = new BDaemonBackupJob(file, out, daemon);
      // The constructor only builds the UI; nothing is transferred until the thread below runs.
      DaemonBackupJobDialog dialog = new DaemonBackupJobDialog(owner, job, in, file, cx);

      // Start copying the backup into the file
      new Thread(dialog, "DaemonBackupJobDialog").start();

      // the job log is shown for every result except a plain close
      if (16 == dialog.open())
      {
        // watcher is assigned by run on its own thread, so it may still be null if the dialog
        // closes before run starts it.
        if (dialog.watcher != null)
        {
          dialog.watcher.stopWatcher();
        }
      }
      else
      {
        if (dialog.watcher != null)
        {
          dialog.watcher.stopWatcher();
        }
        // The text from readLog is decoded into a JobLog; the table shows one row per item and
        // opens an item's full text on double-click.
        JobLog log = JobLog.decode(job.readLog().toString());
        BTable table = new BTable(new JobLogTable(log),
                                  new JobLogController(log));

        BConstrainedPane pane = new BConstrainedPane(table);
        pane.setFixedSize(800.0, 400.0);

        BDialog.open(owner,
                     lex.getText("DaemonBackupJobDialog.detailsCommand.dlgTitle"),
                     pane,
                     1);
      }
    }
    finally
    {
      // in is closed here as well as in run, so the pipe is released even when the dialog or the
      // log display throws.
      try { in.close(); } catch(Exception e2) { }
    }
  }

  /**
   * Blocks until the modal dialog closes, then hands its result code to raise.
   */
  public int open()
  {
    dialog.open();
    return dialog.getResult();
  }

  /**
   * Called with the running byte total; after 2048 bytes, for example, the label shows the path
   * with DaemonFileUtil.fileSize(2048L).
   */
  public void updateBytesWritten(long bytes)
  {
    fileLabel.setText(
      lex.getText("DaemonBackupJobDialog.file.text",
        new Object[] { file.getFilePath().getBody(), DaemonFileUtil.fileSize(bytes) }));
  }

  /**
   * A failed job also counts as canceled, and so does any exception while reading the state.
   */
  public boolean isCanceled()
  {
    try
    {
      BJobState state = job.getJobState();
      return state == BJobState.canceling ||
             state == BJobState.canceled  ||
             state == BJobState.failed;
    }
    catch(Exception e)
    {
      return true;
    }
  }

  /**
   * Read from the job's pipe and write to the backup file.
   */
  public void run()
  {
    // The file stream is opened before the job is submitted, so a file that cannot be opened ends
    // the run before the job starts.
    OutputStream out = null;
    watcher = null;

    try
    {
      out = file.getOutputStream();

      job.submit(cx);

      // Start up the watcher.
      watcher = new JobWatcher(this);
      watcher.start();

      // Copies until the pipe ends, passing this as the TransferStatus for byte counts and cancel
      // checks; afterwards the bar is set to 100 whatever the job state is.
      DaemonFileUtil.pipe(in, out, this);
      progress.setValue(100.0);


    }
    catch(Exception e)
    {
      // A failure is shown in the file label with the failed icon, and the dialog stays open.
      e.printStackTrace();
      fileLabel.setText(String.valueOf(e));
      fileLabel.setImage(failedIcon);
    }
    finally
    {
      try { if (in  != null) in.close();  } catch(Exception e) { }
      try { if (out != null) out.close();  } catch(Exception e) { }

      // Runs on success and failure alike, so the user gets a Close command once copying stops.
      dialog.replaceCommand(0, DialogCommand.makeClose(owner));


    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  static BImage itemToIcon(JobLogItem i)
  {
    // Log item ids 1 to 4 map to the running, canceled, success and failed icons; any other id
    // gets the info icon.
    switch(i.getId())
    {
      case 1: return runningIcon;
      case 2: return canceledIcon;
      case 3: return successIcon;
      case 4: return failedIcon;
      default: return messageIcon;
    }
  }

  static BImage stateToIcon(BJobState state)
  {
    // Ordinals 2 and 3 share the canceled icon, which loads the same image file as failedIcon;
    // ordinals outside 1 to 5 get the unknown icon.
    switch(state.getOrdinal())
    {
      case 1: return runningIcon;
      case 2: return canceledIcon;
      case 3: return canceledIcon;
      case 4: return successIcon;
      case 5: return failedIcon;
      default: return unknownIcon;
    }
  }


////////////////////////////////////////////////////////////////
// JobLogController
////////////////////////////////////////////////////////////////

  /**
   * JobLogController shows the full text of a log item on double click.
   */
  private static class JobLogController
    extends TableController
  {
    JobLogController(JobLog log) { this.log = log; }

    /**
     * row indexes the log directly, matching the row order of JobLogTable.
     */
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      JobLogItem item = log.getItem(row);
      BTextEditor editor = new BTextEditor(item.toString(), false);
      BTextEditorPane pane = new BTextEditorPane(editor, 40, 80);

      BDialog.open(getTable(),
                   lex.getText("DaemonBackupJobDialog.logDetails.dlgTitle"),
                   pane,
                   1);
    }

    JobLog log;

  }

////////////////////////////////////////////////////////////////
// JobLogTable
////////////////////////////////////////////////////////////////

  private static class JobLogTable
    extends TableModel
  {
    JobLogTable(JobLog log)
    {
      // messages and details are cut to their first line once, here, for display; export and the
      // double-click view still use the full item text.
      items = log.getItems();
      messages = new String[items.length];
      details = new String[items.length];
      for(int i=0; i<items.length; ++i)
      {
        messages[i] = str(items[i].getMessage());
        details[i] = str(items[i].getDetails());
      }
    }

    String str(String s)
    {
      if (s == null) return "";
      // For example, "Copy failed\nat step 3" gives "Copy failed", and null gives "".
      int nl = s.indexOf('\n');
      if (nl < 0) return s;
      return s.substring(0, nl);
    }

    public int getRowCount() { return items.length; }

    /**
     * The four columns are status, timestamp, message and details, in the order used by
     * getColumnName, getValueAt and export.
     */
    public int getColumnCount() { return 4; }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return lexStatus;
        case 1: return lexTimestamp;
        case 2: return lexMessage;
        case 3: return lexDetails;
        default: return "???";
      }
    }

    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        case 0: return items[row].getIdString();
        case 1: return items[row].getTimestamp();
        case 2: return messages[row];
        case 3: return details[row];
        default: return "???";
      }
    }

    @Override
    public Object getSubject(int row) { return items[row]; }

    /**
     * Export gives the full, uncut text, with BString.DEFAULT for null text or an unknown column.
     */
    @Override
    public BObject export(int row, int col)
    {
      switch(col)
      {
        case 0: return export(items[row].getIdString());
        case 1: return items[row].getTimestamp();
        case 2: return export(items[row].getMessage());
        case 3: return export(items[row].getDetails());
        default: return BString.DEFAULT;
      }
    }

    BString export(String s)
    {
      return s == null ? BString.DEFAULT : BString.make(s);
    }

    /**
     * Each row icon comes from itemToIcon, using the item's id.
     */
    public BImage getRowIcon(int row) { return itemToIcon(items[row]); }

    JobLogItem[] items;
    String[] messages;
    String[] details;

  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BDaemonBackupJob job;
  private InputStream in;
  private BCommandDialog dialog;
  private Context cx;
  private BIFile file;

  private BWidget owner;
  private BLabel jobStateLabel;
  private BLabel fileLabel;

  /**
   * Assigned in run on the worker thread and read by raise on the caller's thread after the dialog
   * closes.
   */
  private JobWatcher watcher = null;
  private DialogCommand detailsCommand;
  private BProgressBar progress;

  private final static Lexicon lex = Lexicon.make("platDaemon");

  /**
   * The command id given to the Details button.
   */
  public final static int DETAILS = 32;

  // Icons
  static final BImage messageIcon = BImage.make("module://icons/x16/info.png");
  static final BImage unknownIcon = BImage.make("module://icons/x16/job/unknown.png");
  static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  /**
   * canceledIcon and failedIcon load the same image.
   */
  static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");


  // Lexicon strings
  static final String lexStatus = UiLexicon.bajaui.getText("status");
  static final String lexTimestamp = UiLexicon.bajaui.getText("timestamp");
  static final String lexMessage = UiLexicon.bajaui.getText("message");
  static final String lexDetails = UiLexicon.bajaui.getText("details");
}
