/*
 * Displays one provisioning job, either a live job or a job log file, as four property labels
 * above a table of its per-station step records plus a row of command buttons. doLoadValue
 * resolves the job, fills the labels and the Model, and subscribes to component events only for a
 * live job. handleComponentEvent then keeps the labels, the rows and the enable state of cancel
 * and dispose in step with changes. The commands share the view's job, model and table selection,
 * so they rely on a completed load.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BStationStepLogFile;
import com.tridium.provisioning.job.BStationStepRecord;

import java.util.HashSet;
import java.util.Set;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BProvisioningJobView is the view for {@link BProvisioningJob}.
 *
 */
public class BProvisioningJobView
  extends BWbComponentView implements CommandBindings.Support
{

//////////////////////////////////////////////////////////////////////////
// View
//////////////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }

  public BProvisioningJobView()
  {
    // Automatic subscription is turned off because doLoadValue registers by hand, and only when
    // the loaded value is a live job rather than a log file.
    autoRegisterForComponentEvents = false;
    
    // create widgets
    
    BGridPane propPane = new BGridPane(2);
    propPane.setHalign(BHalign.left);
    
    LabelUtil.addLabelWidgetPair(propPane, LexiconText.make("provisioning", "ProvisioningJobView.user"),
                                 userLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(propPane, LexiconText.make("provisioning", "ProvisioningJobView.started"),
                                 startedLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(propPane, LexiconText.make("provisioning", "ProvisioningJobView.ended"),
                                 endedLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(propPane, LexiconText.make("provisioning", "ProvisioningJobView.state"),
                                 stateLabel = new BLabel());
    
    // Both bindings use single-selection enabling, and setBoundCommandEnabled is installed as the
    // support so it can veto the cancel-station command.
    CommandBindings cb = new CommandBindings();
    cb.addCommand(openCommand = new OpenCommand(this), BCommandEnablePolicy.singleSelection);
    cb.addCommand(cancelStationCommand = new CancelStationCommand(this), BCommandEnablePolicy.singleSelection);
    cb.setSupport(this);
    BCommandBoundTable table = JobTable.makeListTable(model = new Model(this), cb, 4, openCommand, null);

    BButtonPane buttonPane = new BButtonPane();
    buttonPane.add(viewLogCommand = new ViewLogCommand(this));
    buttonPane.add(jobListCommand = new JobListCommand(this));
    buttonPane.add(cancelJobCommand = new CancelJobCommand(this));
    // The same cancel-station instance is bound to the table selection and also placed in the
    // button pane, so one enable state drives both.
    buttonPane.add(cancelStationCommand);
    buttonPane.add(disposeCommand = new DisposeCommand(this));
    
    setContent(new BBorderPane(
        new BEdgePane(
            new BBorderPane(propPane, BInsets.make(4, 5, 4, 5)),
            new BBorderPane(buttonPane, BInsets.make(4, 5, 4, 5)),
            null, null, new BBorderPane(new BScrollPane(table), BBorder.inset, BInsets.DEFAULT)),
        BBorder.inset, BInsets.make(0, 0, 0, 0)));
  }

//////////////////////////////////////////////////////////////////////////
// Load value
//////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // A live job is leased for Integer.MAX_VALUE; a log file only yields its stored job, which is
    // not leased.
    if (value instanceof BProvisioningJob)
    {
      job = (BProvisioningJob)value;
      job.lease(Integer.MAX_VALUE);
    }
    else
    {
      job = ((BJobLogFile)value).getJob();
    }
    
    // The labels show the toString of each value, matching the strings handleComponentEvent writes
    // later.
    userLabel.setText(job.getSubmitUser());
    startedLabel.setText(job.getStartTime().toString());
    endedLabel.setText(job.getEndTime().toString());
    stateLabel.setText(job.getJobState().toString());

    model.load(job);

    // Enable state is recomputed after every load because it depends on the job state just shown.
    cancelJobCommand.checkEnabled();
    disposeCommand.checkEnabled();

    // Registration comes after the labels and model are filled, so incoming events update an
    // already loaded view.
    if (value instanceof BProvisioningJob)
      registerForComponentEvents(job, Integer.MAX_VALUE);
  }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////
  
  public BProvisioningJob getProvisioningJob()
    throws Exception
  {
    // The job is resolved from the current value rather than the job field, so it follows whatever
    // value is loaded.
    BObject value = getCurrentValue();
    if (value instanceof BProvisioningJob)
      return (BProvisioningJob)value;
    else
      return ((BJobLogFile)value).getJob();
  }
    
  public void handleComponentEvent(BComponentEvent event)
  {
    // A record added to the job arrives as a PROPERTY_ADDED event on the job itself; it is flagged
    // here so the first branch skips it and the last branch handles it.
    boolean stepRecordAdded = (event.getId() == BComponentEvent.PROPERTY_ADDED) &&
      (event.getValue() instanceof BStationStepRecord);
    if ((event.getSourceComponent() instanceof BProvisioningJob) && event.getSlot().isProperty()
        && !stepRecordAdded)
    {
      Property prop = (Property)event.getSlot();
      String str = event.getValue().toString();
      // Only the four displayed properties are acted on; other job property changes are ignored.
      if (prop == BProvisioningJob.submitUser)
        userLabel.setText(str);
      else if (prop == BProvisioningJob.startTime)
        startedLabel.setText(str);
      else if (prop == BProvisioningJob.endTime)
        endedLabel.setText(str);
      else if (prop == BProvisioningJob.jobState)
      {
        stateLabel.setText(str);
        // A job state change is the only event that rechecks cancel and dispose.
        cancelJobCommand.checkEnabled();
        disposeCommand.checkEnabled();
      }
    }
    else if (event.getSourceComponent() instanceof BStationStepRecord)
    {
      // A change inside a known record refreshes the table; the record is appended only if its
      // start time is new.
      model.updateRecord((BStationStepRecord)event.getSourceComponent());
    }
    // a newly added step record: show it and listen to its changes
    else if (stepRecordAdded)
    {
      model.updateRecord((BStationStepRecord)event.getValue());
      // Each newly added record gets its own subscription, because registering on the job does not
      // deliver the record's own changes here.
      registerForComponentEvents((BStationStepRecord)event.getValue(), Integer.MAX_VALUE);
    }
  }  

  public void setBoundCommandEnabled(Command command, boolean b)
  {
    // Enabling cancel-station also requires that the selected station is neither complete nor
    // canceling; disabling always passes straight through.
    if ((command == cancelStationCommand) && b)
    {
      BStationStepRecord rec = model.record(model.getTable().getSelection().getRow());
      BJobState state = job.getStationState(rec.getStationName());
      if (state.isComplete() || (state == BJobState.canceling))
        command.setEnabled(false);
      else
        command.setEnabled(b);
    }
    else
    {
      command.setEnabled(b);
    }
  }
  
  /**
   * A missing class is turned into an error, so a failure here is not hidden.
   */
  static Class classForName(String name)
  {
    // Callers get either the class or an Error, never a null.
    try { return Class.forName(name); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  private static class Model extends TableModel
  {
    private Model(BProvisioningJobView view)
    {
      this.view = view;
      // The record class is looked up once and cached in the static field, which is then reused by
      // later models.
      rows = new Array(bStationStepRecordClass == null ? bStationStepRecordClass = classForName("com.tridium.provisioning.job.BStationStepRecord") : bStationStepRecordClass);
      startTimes = new HashSet();
    }
      
    /**
     * Rows are keyed by start time: a record whose start time is already in the set is not added
     * again, but the table is still refreshed so its changed cells repaint.
     */
    public synchronized void updateRecord(BStationStepRecord rec)
    {
      if (!startTimes.contains(rec.getStartTime()))
      {
        rows.add(rec);
        startTimes.add(rec.getStartTime());
      }
      updateTable(true);
    }
      
    /**
     * Replaces rows and start times together, so a reload drops rows from any earlier job and the
     * duplicate check matches the new rows.
     */
    public synchronized void load(BProvisioningJob job)
      throws Exception
    {
      BStationStepRecord[] recs = job.getStepRecords();
      Set times = new HashSet();
      for (int i=0; i<recs.length; i++)
        times.add(recs[i].getStartTime());

      rows = new Array(recs);
      startTimes = times;
      
      updateTable(true);
    }

    public int getRowCount()     { return rows.size(); }
    /**
     * Five columns, matching COL_STATION through COL_BUTTONS.
     */
    public int getColumnCount()  { return 5; }

    public String getColumnName(int col)
    {
      switch (col)
      {
        // Headers come from the view's lexicon; the buttons column has an empty header.
        case COL_STATION: return view.getLexicon().getText("ProvisioningJobView.col.station");
        case COL_TYPE:    return view.getLexicon().getText("ProvisioningJobView.col.type");
        case COL_START:   return view.getLexicon().getText("ProvisioningJobView.col.start");
        case COL_END:     return view.getLexicon().getText("ProvisioningJobView.col.end");
        case COL_BUTTONS: return "";
        // Any column outside 0 to 4 is an error rather than a blank.
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }
    
    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_STATION: return record(row).getStationName();
        case COL_TYPE:    return record(row).getStepDescription();
        case COL_START:   return record(row).getStartTime().toString();
        // A step that has not ended has a null end time and shows an empty cell.
        case COL_END:     return record(row).getEndTime() == null ? "" : record(row).getEndTime().toString();
        // The buttons column carries the record's state object, not a string.
        case COL_BUTTONS: return record(row).getState();
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }

    public BStationStepRecord record(int row)
    {
      return (BStationStepRecord)rows.get(row);
    }      

    /**
     * The row icon is derived from the record state, so it changes as updateRecord repaints.
     */
    public BImage getRowIcon(int row)  { return JobTable.stateToIcon(record(row).getState()); }

    private final BProvisioningJobView view;
    private Array rows;
    private Set startTimes;
  }

//////////////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////////////
 
  /**
   * Open step record.
   */
  private static class OpenCommand extends Command
  {
    public OpenCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.openCommand");
      this.view = view;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Uses the table's current selection; single-selection enabling means exactly one row is
        // chosen.
        BStationStepRecord rec = view.model.record(view.model.getTable().getSelection().getRow());
        // A completed step opens its log file, found relative to the current value; a step still
        // in progress opens the live record.
        if (rec.getState().isComplete())
        {
          BStationStepLogFile logFile = BStationStepLogFile.find(rec, view.getCurrentValue());
          // The log file's session ord is appended to the current value's nav ord so it resolves
          // in the same session.
          BOrd ord = BOrd.make(((BINavNode)view.getCurrentValue()).getNavOrd(), logFile.getOrdInSession());
          view.getWbShell().hyperlink(ord);
        }
        else
        {
          view.getWbShell().hyperlink(rec.getNavOrd());
        }
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      // Every command returns null, so no undoable artifact is produced, and failures go to
      // CommandUtil.error instead of propagating.
      return null;
    }
    
    private final BProvisioningJobView view;
  }
  
  /**
   * Open log.
   */
  private static class ViewLogCommand extends Command
  {
    public ViewLogCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.viewLogCommand");
      this.view = view;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The table is passed as the dialog owner together with the job cached at load time.
        JobTable.showLogDialog(view.model.getTable(), view.job);
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private final BProvisioningJobView view;
  }

  /**
   * Open job list.
   */
  private static class JobListCommand extends Command
  {
    public JobListCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.jobListCommand");
      this.view = view;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The job list view is reached from the provisioning service resolved in the same space as
        // the current value, whether that value is a job or a log file.
        BOrd ord = BOrd.make(BOrd.toSpace(view.getCurrentValue()).getAbsoluteOrd(), "service:provisioning:ProvisioningService|view:provisioning:ProvisioningJobList");
        view.getWbShell().hyperlink(ord);
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private final BProvisioningJobView view;
  }
  
  /**
   * Cancel job.
   */
  private static class CancelJobCommand extends Command
  {
    public CancelJobCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.cancelJobCommand");
      this.view = view;
      // Starts disabled until doLoadValue calls checkEnabled.
      setEnabled(false);
    }

    public void checkEnabled()
    {
      // Enabled only while the job is running; checked exceptions from resolving the job are
      // rethrown unchecked because this method declares none.
      try { setEnabled(view.getProvisioningJob().getJobState() == BJobState.running); }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        view.job.cancel();
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private final BProvisioningJobView view;
  }
    
  /**
   * Cancel station.
   */
  private static class CancelStationCommand extends Command
  {
    public CancelStationCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.cancelStationCommand");
      this.view = view;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // After cancelling the selected record the selection is cleared, which through
        // single-selection enabling disables cancel-station again.
        BStationStepRecord rec = view.model.record(view.model.getSelection().getRow());
        rec.cancel();
        view.model.getSelection().deselectAll();
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private final BProvisioningJobView view;
  }
  
  /**
   * Dispose job.
   */
  private static class DisposeCommand extends Command
  {
    public DisposeCommand(BProvisioningJobView view)
    {
      super(view, view.getLexicon(), "ProvisioningJobView.disposeCommand");
      this.view = view;
      setEnabled(false);
    }

    public void checkEnabled()
    {
      // A log file value can always be disposed; a live job only once its state is complete.
      setEnabled(!(view.getCurrentValue() instanceof BProvisioningJob) || ((BProvisioningJob)view.getCurrentValue()).getJobState().isComplete());
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Nothing happens unless the user answers yes in the confirmation dialog.
        int btn = BDialog.confirm(view.model.getTable(),
                      view.getLexicon().getText("ProvisioningJobView.disposeCommand.dlgTitle"),
                      view.getLexicon().getText("ProvisioningJobView.disposeCommand.dlgMessage"));
        if (btn == BDialog.YES)
        {
          // The provisioning service is resolved relative to the current value.
          BProvisioningService service = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(view.getCurrentValue());
          BOrd ord = BOrd.make(service.getAbsoluteOrd(), "view:provisioning:ProvisioningJobList");
          // The view navigates to the job list before disposing, so it no longer shows the job
          // being removed.
          view.getWbShell().hyperlink(ord);
          // The job is identified to the service by its start time.
          service.disposeJob(view.job.getStartTime());
        }
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private final BProvisioningJobView view;
  }

  private BLabel userLabel;
  private BLabel startedLabel;
  private BLabel endedLabel;
  private BLabel stateLabel;
  private Model model;
  /**
   * Stays null until doLoadValue runs; the commands that read it need a prior load.
   */
  private BProvisioningJob job = null;
  private ViewLogCommand viewLogCommand;
  private JobListCommand jobListCommand;
  private CancelJobCommand cancelJobCommand;
  private CancelStationCommand cancelStationCommand;
  private DisposeCommand disposeCommand;
  private OpenCommand openCommand;

  /**
   * Column indexes used by both getColumnName and getValueAt; COL_BUTTONS displays the step state.
   */
  public static final int COL_STATION = 0;
  public static final int COL_TYPE = 1;
  public static final int COL_START = 2;
  public static final int COL_END = 3;
  public static final int COL_BUTTONS = 4;

  /**
   * Filled lazily by the Model constructor.
   */
  static Class bStationStepRecordClass;

  /**
   * Registers this class with the runtime type system and is returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BProvisioningJobView.class);
}
