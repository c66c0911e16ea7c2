/*
 * Presents a workbench view of a backup service that lists its backup records in a four-column
 * table and offers a command to start a new station backup. Loading a value or receiving a
 * component event re-reads the records through BBackupRecord.list and refreshes the table. A
 * backup runs in three steps: the user confirms a .dist file in a save dialog, submitBackupJob
 * calls fw with code 901 and submits a BFoxBackupJob to the remote job service, then
 * finishFoxBackupJob subscribes a shared static subscriber. That subscriber calls fw with code 902
 * once the job state is complete, then unsubscribes. The chosen directory is kept in a static
 * field across views.
 */
package com.tridium.backup.ui;

import com.tridium.backup.BBackupRecord;
import com.tridium.backup.BFoxBackupJob;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.ui.theme.Theme;
import com.tridium.util.TimeFormat;
import com.tridium.workbench.job.BJobBar;

import javax.baja.backup.BBackupService;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Standard UI for managing station backups.
 */
public class BBackupManager
  extends BWbComponentView
{
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public void doLoadValue(BObject o, Context c)
  {
    // The loaded object must be a BBackupService; any other value fails this cast before reload
    // runs.
    backupService = (BBackupService)o;
    reload();
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);
    // Any event on a registered component triggers a full re-read of the record list, not an
    // incremental update.
    reload();
  }

  public void reload()
  {
    // The model reads this array directly, so it must be replaced before updateTable is called.
    recs = BBackupRecord.list(backupService);
    table.getModel().updateTable();
  }

////////////////////////////////////////////////////////////////
// BBackupManager
////////////////////////////////////////////////////////////////

  public static void stationBackupCommand(BWidget owner, BObject object)
    throws Exception
  {
    try
    {
      // Resolves the service relative to the given object, so a backup can be started without a
      // loaded manager view.
      BOrd o = BOrd.make("service:backup:BackupService");
      BBackupService backupService = (BBackupService)o.get(object);
      promptAndSubmit(owner, backupService);
    }
    catch(ServiceNotFoundException e)
    {
      // A missing service is reported as a localized error instead of the raw lookup failure.
      throw new LocalizableRuntimeException("backup", "BackupManager.error.noBackupService");
    }
  }

  public static BOrd promptAndSubmit(BWidget owner, BBackupService backupService) throws Exception
  {
    // The service must live in a fox session, which later supplies the station name, the
    // connection and the job service.
    BFoxSession foxSession = (BFoxSession)BOrd.toSession(backupService);
    BFileSystem fileSys = BFileSystem.INSTANCE;

    // default location is ${station}!backups
    if (defaultDir == null)
    {
      // Runs only on the first prompt because defaultDir is static; later prompts start in the
      // last directory the user confirmed.
      FilePath backups = new FilePath("!backups");
      fileSys.makeDir(backups);
      defaultDir = BOrd.make(backups);
    }

    String stationName = foxSession.getStationName();
    String time = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");
    // For a station named Plant this builds backup_Plant_ followed by the YYMMDD_HHmm time and
    // .dist.
    String fileName = new StringBuffer("backup_").append(stationName).append('_').append(time).append(".dist").toString();

    // ask the user to confirm the location
    BFileChooser fc = BFileChooser.makeSave(owner);
    fc.setCurrentDirectory(defaultDir);
    fc.setDefaultFileName(fileName);
    fc.addFilter(new ExtFileFilter(BDistributionFile.TYPE.getDisplayName(null), "dist"));
    BOrd fileOrd = fc.show();
    // Cancelling the dialog returns null without submitting anything; callers treat null as no
    // backup.
    if (fileOrd == null) return null;
    // Remembered only after a confirmed choice, so cancelling keeps the previous directory.
    defaultDir = fc.getCurrentDirectory();

    // submit the job
    return submitBackupJob(toFilePath(fileOrd).getBody(), foxSession);
  }

  public static BOrd submitBackupJob(String path, BFoxSession foxSession)
  {
    // The remote session id and path are stored on the job so the completion handler can recover
    // the path through getPostPath.
    int sessionId = foxSession.getConnection().session().getRemoteId();

    BFoxBackupJob job = new BFoxBackupJob();
    job.setPostSessionId(sessionId);
    job.setPostPath(path);

    // Code 901 is sent with the path before the job is submitted; the matching 902 call is made by
    // JobCompleteSubscriber when the job completes.
    foxSession.getConnection().getChannels().getFileChannel().fw(
      901,
      path,
      null,
      null,
      null );

    // The job service is resolved through the fox session, so the job is submitted on the station
    // side.
    BJobService jobService = (BJobService)BOrd.make("service:baja:JobService").get(foxSession);
    BOrd ord = jobService.submit(job, null);
    // The subscription is set up right after submission so the completion handler is in place for
    // this job.
    finishFoxBackupJob(ord, jobService);
    return ord;
  }

  public static void finishFoxBackupJob(final BOrd ord, final BComponent component)
  {
    try
    {
      ((BComponentSpace)component.getSpace()).sync();
      // The space is synced first so the newly submitted job exists locally before the
      // station-prefixed ord is resolved.
      BOrd o = BOrd.make("station:|" + ord);
      BFoxBackupJob job = (BFoxBackupJob)o.get(component);
      // One subscriber is created lazily and shared by all callers; each job is subscribed to it
      // and removed when complete.
      if (jobCompleteSubscriber == null)
      {
        jobCompleteSubscriber = new JobCompleteSubscriber();
      }
      jobCompleteSubscriber.subscribe(job);
    }
    catch (Exception e)
    {
      // Failures are only logged, so the job keeps running but no 902 call will be made for it.
      BBackupService.log.error("Cannot finish cleaning up backup job", e);
    }
  }

  /**
   * Extract a FilePath ord from the specified ord.
   */
  static FilePath toFilePath(BOrd ord)
  {
    // Returns the first FilePath query in the parsed ord; an ord with no FilePath raises
    // IllegalStateException.
    OrdQuery[] qs = ord.parse();
    for(int i=0; i<qs.length; ++i)
      if (qs[i] instanceof FilePath) return (FilePath)qs[i];
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class Backup extends Command
  {
    Backup(BWidget owner) { super(owner, BBackupManager.lex, "backup"); }
    /**
     * Beyond the subscription made by promptAndSubmit, this also registers the view for the job's
     * events and shows its progress in the job bar.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      // submit the backup job on the backup service
      BOrd ord = promptAndSubmit(getOwner(), backupService);
      if (ord == null) return null;
      // Sync pulls the new job into the local space so ord.get can resolve it.
      backupService.getComponentSpace().sync();

      // register for events
      BFoxBackupJob job = (BFoxBackupJob)ord.get(backupService);
      // Job events then reach handleComponentEvent, which reloads the record list as the job
      // changes.
      registerForComponentEvents(job);

      // load job bar
      jobBar.load(job);

      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  class Model extends TableModel
  {
    public int getRowCount() { return recs.length; }
    /**
     * Must match the cases in getColumnName and getValueAt, where columns 0 to 3 are timestamp,
     * host, path and user.
     */
    public int getColumnCount() { return 4; }
    public String getColumnName(int i)
    {
      switch(i)
      {
        case 0: return BBackupRecord.timestamp.getDefaultDisplayName(null);
        case 1: return BBackupRecord.host.getDefaultDisplayName(null);
        case 2: return BBackupRecord.path.getDefaultDisplayName(null);
        case 3: return BBackupRecord.user.getDefaultDisplayName(null);
        // Out-of-range columns show a placeholder instead of throwing.
        default: return "???";
      }
    }

    public Object getSubject(int row)
    {
      // The record itself is the row subject, so a selection yields BBackupRecord objects.
      return recs[row];
    }

    public Object getValueAt(int row, int col)
    {
      BBackupRecord rec = recs[row];
      switch(col)
      {
        case 0: return rec.getTimestamp();
        case 1: return rec.getHost();
        case 2: return rec.getPath();
        case 3: return rec.getUser();
        default: return "???";
      }
    }

    public BImage getRowIcon(int row) { return icon; }
  }

////////////////////////////////////////////////////////////////
// JobCompleteSubscriber
////////////////////////////////////////////////////////////////

  private static class JobCompleteSubscriber
    extends Subscriber
  {
    public void event(BComponentEvent e)
    {
      // The subscriber is shared, so events from anything other than a backup job are ignored.
      if( e.getSourceComponent() instanceof BFoxBackupJob )
      {
        BFoxBackupJob job = (BFoxBackupJob)e.getSourceComponent();
        // Only id 0 events on the jobState slot are considered; other slot changes are ignored.
        if( e.getId() == 0 )
        {
          if( e.getSlot().equals(BJob.jobState) )
          {
            // Intermediate states leave the subscription in place until a complete state arrives.
            if( ((BJobState)e.getValue()).isComplete() )
            {
              try
              {
                BFoxSession session = (BFoxSession)BOrd.toSession(job);
                // The path stored by submitBackupJob is rebuilt as a FilePath and sent with code
                // 902.
                FilePath backup = new FilePath(job.getPostPath());
                session.getConnection().getChannels().getFileChannel().fw(
                  902,
                  backup,
                  null,
                  null,
                  null );
              }
              catch (Exception exc)
              {
                BBackupService.log.error("Cannot finish cleaning up backup job", exc);
              }
              finally
              {
                // Unsubscribing in finally releases the job once complete even when the 902 call
                // fails.
                unsubscribe(job);
              }
            }
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// lifecycle
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    cmdBackup = new Backup(this);
    // An empty array keeps getRowCount at zero until a service is loaded.
    recs = new BBackupRecord[0];
  }

  public BBackupManager()
  {
    initFields();

    // create gui components
    jobBar = new BJobBar();
    // The job bar is attached to the view, then wrapped in a solid border and an inset border.
    attach(jobBar);
    BBorderPane jpanel = new BBorderPane(jobBar, BBorder.solid, BInsets.make(0, 5, 0, 5));
    jpanel.setFill(Theme.widget().getWindowBackground());
    jpanel = new BBorderPane(jpanel, BBorder.inset, BInsets.DEFAULT);

    table = new BTable(new Model());
    BTitlePane tpanel = BTitlePane.makePane(lex.getText("backups"), table);

    // buttons
    BGridPane buttons = new BGridPane();
    // The button is driven by cmdBackup, so initFields must run before this point.
    buttons.add(null, new BButton(cmdBackup));

    // setup view
    BEdgePane panel = new BEdgePane();
    // Job bar on top, record table in the centre, backup button at the bottom.
    panel.setTop(new BBorderPane(jpanel, BInsets.make(0, 0, 5, 0)));
    panel.setCenter(tpanel);
    panel.setBottom(new BBorderPane(buttons, 10, 0, 0, 0));

    setContent(panel);
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  BJobBar jobBar;
  BTable table;

  Command cmdBackup;

  BBackupService backupService;
  BBackupRecord[] recs;

  /**
   * Created lazily in finishFoxBackupJob and shared by every manager instance.
   */
  static JobCompleteSubscriber jobCompleteSubscriber;

  /**
   * Last save directory, shared by all instances and set to the station's backups directory on the
   * first prompt.
   */
  static BOrd defaultDir = null;

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBackupManager.class);
  static final Lexicon lex = Lexicon.make(BBackupManager.class);
  /**
   * Every row in the table uses this same icon.
   */
  static final BImage icon = BImage.make("module://icons/x16/backup.png");
}
