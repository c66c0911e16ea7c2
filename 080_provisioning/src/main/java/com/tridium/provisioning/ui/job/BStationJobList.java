/*
 * Shows, for one station, a table of provisioning job steps that ran on it, newest first, and
 * keeps that table current as jobs change. When a station proxy is loaded, the model gathers step
 * records for the station from unfinished jobs in the job service and from archived step
 * summaries. It then registers the view for component events from the job and provisioning
 * services. handleComponentEvent merges new or changed step records into the model and drops every
 * row of a job once its disposal is reported. Three single-selection commands act on the selected
 * row: show its log, open its step, or open its job.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.install.installable.ClosableCursor;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BJobStepSummary;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.job.BStationStepLogFile;
import com.tridium.provisioning.job.BStationStepRecord;
import com.tridium.provisioning.station.BStationProxy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.view.BWbComponentView;

public class BStationJobList extends BWbComponentView
{
  public static final Type TYPE = Sys.loadType(BStationJobList.class);
  public Type getType() { return TYPE; }

  public BStationJobList()
  {
    // Automatic registration is turned off so the view only gets events from the services and the
    // jobs, steps and records it registers for explicitly.
    this.autoRegisterForComponentEvents = false;

    CommandBindings bindings = new CommandBindings();
    bindings.addCommand(logCommand = new LogCommand(this),
                BCommandEnablePolicy.singleSelection);

    StepCommand stepCommand;
    bindings.addCommand(stepCommand = new StepCommand(this),
    	               BCommandEnablePolicy.singleSelection);

    JobCommand jobCommand;
    bindings.addCommand(jobCommand = new JobCommand(this),
    		               BCommandEnablePolicy.singleSelection);

    // Double-clicking a row runs the same action as the log command.
    bindings.setDoubleClickCommand(logCommand);

    model = new Model(this);
    // The buttons column index and the step command are handed to the shared JobTable helper that
    // builds the table.
    BTable table = JobTable.makeListTable(model, bindings,
                                          COL_BUTTONS,
                                          stepCommand, null);
    // Single selection matches the singleSelection enable policy of all three commands, which each
    // read just one selected row.
    table.setMultipleSelection(false);

    BScrollPane scrolls = new BScrollPane(table);
    BBorderPane scrollBorder = new BBorderPane(scrolls, BBorder.inset,
      BInsets.DEFAULT);

    BBorderPane buttonPane = new BBorderPane(
      new BButtonPane(bindings.getCommands()),
      BInsets.make( 4.0, 5.0, 4.0, 5.0 ));

    BEdgePane edgePane = new BEdgePane(null, buttonPane, null, null,
      scrollBorder);
    BBorderPane downLinkBorder = new BBorderPane(edgePane, BBorder.inset,
      BInsets.make(0, 0, 0, 0));

    setContent(downLinkBorder);
  }

  @Override
  protected void doLoadValue(BObject cur, Context cx) throws Exception
  {
    BStationProxy ext = (BStationProxy)cur;
    // A faulted station replaces the whole table layout with a text label holding the fault cause,
    // and no model load is attempted.
    if (ext.getStatus().isFault())
    {
      setContent(
        new BLabel(getLexicon().getText("StationJobList.fault", new Object[]{ext.getFaultCause()})) );
    }
    else
    {
      model.load(ext);
    }
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    if (event.getSourceComponent() instanceof BProvisioningService)
    {
      BProvisioningService jobService = (BProvisioningService)event.getSourceComponent();
      // Only events with id 5 on the jobDisposed slot are handled here; their value is taken as
      // the start time of the disposed job, which keys summariesByJobStartTime.
      if ((event.getId() == 5)
          && (event.getSlot() == BProvisioningService.jobDisposed))
      {
        model.handleJobDisposed((BAbsTime)event.getValue());
      }
    }
    else
    {
      // Event id 1 is handled by the value it carries, whether a whole job, a single step or a
      // single record. Every step record inside it is merged and the view registers for its later
      // events, so record changes then arrive through the last branch below.
      if (event.getId() == 1)
      {
        if (event.getValue() instanceof BProvisioningJob)
        {
          SlotCursor jsc = ((BProvisioningJob)event.getValue()).getProperties();
          while (jsc.next(BProvisioningJobStep.class))
          {
            SlotCursor rsc = ((BProvisioningJobStep)jsc.get()).getProperties();
            while (rsc.next(BStationStepRecord.class))
            {
              BStationStepRecord rec = (BStationStepRecord)rsc.get();
              model.updateRecord(rec);
            }
          }
          // Registration happens after merging, so records already present are counted once here,
          // and later changes to them come back as events from a BStationStepRecord source.
          registerForComponentEvents((BProvisioningJob)event.getValue(), Integer.MAX_VALUE);
        }
        else if (event.getValue() instanceof BProvisioningJobStep)
        {
          BProvisioningJobStep step = (BProvisioningJobStep)event.getValue();
          SlotCursor rsc = step.getProperties();
          while (rsc.next(BStationStepRecord.class))
          {
            BStationStepRecord rec = (BStationStepRecord)rsc.get();
            model.updateRecord(rec);
          }
          registerForComponentEvents(step, Integer.MAX_VALUE);
        }
        else if (event.getValue() instanceof BStationStepRecord)
        {
          BStationStepRecord rec = (BStationStepRecord)event.getValue();
          model.updateRecord(rec);
          registerForComponentEvents(rec, Integer.MAX_VALUE);
        }
      }
      else if (event.getSourceComponent() instanceof BStationStepRecord)
      {
        model.updateRecord((BStationStepRecord)event.getSourceComponent());
      }
    }
  }

  /**
   * Valid only after a value is loaded, since it casts the current value straight to a station
   * proxy.
   */
  protected BStationProxy getStationExt()
  {
    return (BStationProxy)getCurrentValue();
  }

  protected String getStationName()
  {
    return getStationExt().getNiagaraStation().getStationName();
  }

  /**
   * Walks up exactly two parents, from record to step to job. It returns null when the record is
   * not directly under a job step or the step is not directly under a job.
   */
  protected BProvisioningJob getJob(BStationStepRecord rec)
  {
    if (rec.getParent() instanceof BProvisioningJobStep)
    {
      BProvisioningJobStep step = (BProvisioningJobStep)rec.getParent();
      
      if (step.getParent() instanceof BProvisioningJob)
      {
        BProvisioningJob rv = (BProvisioningJob)step.getParent();
        return rv;
      }
    }
    return null;
  }
  
  private Model model;
  private LogCommand logCommand;
  
  public static final int COL_STEP_DESC = 0;
  public static final int COL_STEP_START = 1;
  public static final int COL_STEP_END = 2;
  public static final int COL_BUTTONS = 3;

  /////////////////////////////////////////////////////////////////
  // Key
  /////////////////////////////////////////////////////////////////

  private static class Key
  {
    public Key(BStationStepRecord rec)
    {
      this(rec.getStationName(), rec.getStartTime(), rec.getStepType());
    }

    public Key(BJobStepSummary sum)
    {
      this(sum.getStationName(), sum.getStartTime(), sum.getStepType());
    }

    public Key(String stationName, BAbsTime stepStart, BTypeSpec stepType)
    {
      this.stationName = stationName;
      this.stepStart = stepStart;
      this.stepType = stepType;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof Key)
      {
        Key key = (Key)obj;
        return key.stationName.equals(stationName)
          && key.stepStart.equals(stepStart)
          && key.stepType.equals(stepType);
      }
      else
        return false;
    }

    @Override
    public String toString()
    {
      return stationName + ":" + stepStart + ":" + stepType;
    }

    /**
     * The hash comes from the text form that joins all three fields, so keys that are equal field
     * by field give the same text and the same hash.
     */
    @Override
    public int hashCode()
    {
      return toString().hashCode();
    }

    private String stationName;
    private BAbsTime stepStart;
    private BTypeSpec stepType;

  }

  /////////////////////////////////////////////////////////////////
  // Model
  /////////////////////////////////////////////////////////////////

  private static class Model extends TableModel
  {
    private Model(BStationJobList jobList)
    {
      this.jobList = jobList;
      rows = new Array<>(BJobStepSummary.class);
      summaryByKey = new HashMap<>();
      summariesByJobStartTime = new HashMap<>();
    }

    /*
     * Update the summary matching the record, or add a new summary if the
     * record belongs to a step of a live job
     */
    public synchronized void updateRecord(BStationStepRecord rec)
    {
      // Records of other stations are ignored, so a shared job only adds rows for the station this
      // view shows.
      if (rec.getStationName().equals(jobList.getStationName()))
      {
        Key key = new Key(rec);
        BJobStepSummary summary = summaryByKey.get(key);
        // No summary yet means a new step run. A row is added only when the record sits under a
        // job step whose parent is not null, and the start time of that job is filed with the
        // summary.
        if (summary == null)
        {          
          if (rec.getParent() instanceof BProvisioningJobStep)
          {
            BProvisioningJobStep parent = (BProvisioningJobStep)rec.getParent();
            BProvisioningJob job = (BProvisioningJob)parent.getParent();
           
            if (job != null)
            {
              summary = new BJobStepSummary(rec, parent.getType().getTypeSpec(), job.getStartTime());
              Array<BJobStepSummary> jobSummaries = summariesByJobStartTime.get(job.getStartTime());
              if (jobSummaries == null)
              {
                jobSummaries = new Array(BJobStepSummary.class);
                summariesByJobStartTime.put(job.getStartTime(), jobSummaries);
              }
              jobSummaries.add(summary);
              // Inserting at index 0 keeps the newest step on top, matching the descending order
              // that load sorts into.
              rows.add(0, summary);  
              summaryByKey.put(key, summary);
              updateTable(true);
            } 
          }
        }
        else
        {
          // An existing summary is updated in place, so its row position stays the same.
          summary.update(rec);
          updateTable(true);
        }
      }

    }

    /**
     * Remove the summaries of the disposed job with the given start time.
     */
    public synchronized void handleJobDisposed(BAbsTime jobStart)
    {
      // The summaries are removed one by one from both rows and summaryByKey, so that a step
      // record with the same key later on builds a fresh summary. An unknown start time changes
      // nothing.
      Array<BJobStepSummary> jobSummaries = summariesByJobStartTime.get(jobStart);
      if (jobSummaries != null)
      {
        for (int x = 0; x < jobSummaries.size(); x++)
        {
          BJobStepSummary summary = (BJobStepSummary)jobSummaries.get(x);
          rows.remove(summary);
          summaryByKey.remove(new Key(summary));
        }
        summariesByJobStartTime.remove(jobStart);
        updateTable(false);
      }
    }

    /**
     * Load steps for this station by scanning both Job Engine job steps and archived jobs
     */
    public synchronized void load(BStationProxy ext) throws Exception
    {
      // Both services are resolved through ords relative to the station proxy; a failure here
      // throws out of load before any model state changes.
      BJobService jobService = (BJobService)BOrd.make("service:baja:JobService").get(ext);
      BProvisioningService provService = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(ext);
      String stationName = ext.getNiagaraStation().getStationName();
      // Everything is built into new collections and swapped in at the end, so the table never
      // shows a half-built mix of old and new rows.
      Array<BJobStepSummary> newRows = new Array<>(BJobStepSummary.class);
      Map<BAbsTime, Array<BJobStepSummary>> newSummariesByJobStartTime = new HashMap<>();
      Map<Key, BJobStepSummary> newSummaryByKey = new HashMap<>();

      // look at Job Engine
      SlotCursor c = jobService.getProperties();
      while (c.next(BProvisioningJob.class))
      {
        BProvisioningJob job = (BProvisioningJob)c.get();
        // skip completed jobs
        if (!job.getJobState().isComplete())
        {
          Array<BJobStepSummary> jobSummaries = null;

          SlotCursor jsc = job.getProperties();
          while (jsc.next(BProvisioningJobStep.class))
          {
            BProvisioningJobStep step = (BProvisioningJobStep)jsc.get();
            SlotCursor rsc = step.getProperties();
            while (rsc.next(BStationStepRecord.class))
            {
              BStationStepRecord rec = (BStationStepRecord)rsc.get();
              if (rec.getStationName().equals(stationName))
              {
                BJobStepSummary summary = new BJobStepSummary(rec, step.getType().getTypeSpec(), job.getStartTime());
                // The per-job list is made only once a record of this station is found, so jobs
                // with no matching record get no entry in the map.
                if (jobSummaries == null)
                {
                  jobSummaries = new Array<>(BJobStepSummary.class);
                }
                jobSummaries.add(summary);
                newSummaryByKey.put(new Key(rec), summary);
                newRows.add(summary);
              }
            }
          }
          if (jobSummaries != null)
          {
            newSummariesByJobStartTime.put(job.getStartTime(), jobSummaries);
          }
        }
      }
      // get the archived step summaries of this station
      ClosableCursor archiveCursor = BJobStepSummary.list(ext.getNiagaraStation());
      try
      {
        while (archiveCursor.next(BJobStepSummary.class))
        {
          BJobStepSummary summary = (BJobStepSummary)archiveCursor.get();
          newRows.add(summary);
          newSummaryByKey.put(new Key(summary), summary);
          Array<BJobStepSummary> jobSummaries = newSummariesByJobStartTime.get(summary.getJobStartTime());
          if (jobSummaries == null)
          {
            jobSummaries = new Array<>(BJobStepSummary.class);
            newSummariesByJobStartTime.put(summary.getJobStartTime(), jobSummaries);
          }
          jobSummaries.add(summary);
        }
      }
      finally
      {
        // Closing in finally releases the archive cursor even if reading a summary throws.
        archiveCursor.close();
      }
      newRows = newRows.sort(new Comparator()
      {
        @Override
        public int compare(Object o1, Object o2)
        {
          BJobStepSummary s1 = (BJobStepSummary)o1;
          BJobStepSummary s2 = (BJobStepSummary)o2;
          // Negating the comparison sorts by start time in descending order; for steps started at
          // 10:00 and 11:00, the 11:00 row comes first.
          return -1 * s1.getStartTime().compareTo(s2.getStartTime());
        }
      });
      summaryByKey = newSummaryByKey;
      rows = newRows;
      summariesByJobStartTime = newSummariesByJobStartTime;
      updateTable(true);
      // Registration comes after the swap, so events handled from here on work on the freshly
      // loaded collections.
      jobList.registerForComponentEvents(jobService, Integer.MAX_VALUE);
      jobList.registerForComponentEvents(provService, Integer.MAX_VALUE);
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public int getColumnCount()
    {
      // Four columns, matching the constants COL_STEP_DESC through COL_BUTTONS, which run from 0
      // to 3.
      return 4;
    }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_STEP_DESC:
          return jobList.getLexicon().getText("StationJobList.col.stepDesc");
        case COL_STEP_START:
          return jobList.getLexicon().getText("StationJobList.col.stepStart");
        case COL_STEP_END:
          return jobList.getLexicon().getText("StationJobList.col.stepEnd");
        case COL_BUTTONS:
          return "";
      }
      // Any column outside 0 to 3 falls through the switch and throws.
      throw new ArrayIndexOutOfBoundsException();
    }

    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_STEP_DESC:
          return summary(row).getStepDescription();
        case COL_STEP_START:
          return summary(row).getStartTime().toString();
        case COL_STEP_END:
          // A step that has not ended has no end time and shows an empty cell.
          return summary(row).getEndTime() == null ? "" : summary(row).getEndTime().toString();
        case COL_BUTTONS:
          // The buttons column carries the step state, the same value getRowIcon uses to pick the
          // row icon.
          return summary(row).getStepState();
        default:
          throw new ArrayIndexOutOfBoundsException();
      }
    }

    public BJobStepSummary summary(int key)
    {
      return (BJobStepSummary)rows.get(key);
    }

    public BImage getRowIcon(int row)
    {
      return JobTable.stateToIcon(summary(row).getStepState());
    }


    private Array<BJobStepSummary> rows;
    private Map<Key, BJobStepSummary> summaryByKey;
    private Map<BAbsTime, Array<BJobStepSummary>> summariesByJobStartTime;
    private final BStationJobList jobList;

  }
  
  /////////////////////////////////////////////////////////////////
  // LogCommand
  /////////////////////////////////////////////////////////////////

  private static class LogCommand extends Command
  {
    public LogCommand(BStationJobList jobList)
    {
      super(jobList, jobList.getLexicon(), "StationJobList.logCommand");
      this.jobList = jobList;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        Model model = jobList.model;
        // The selected row's summary resolves its step record against the loaded station proxy,
        // whether the record is live or archived; the log text of that record is then shown in a
        // dialog over the table.
        BStationStepRecord rec = model.summary(jobList.model.getTable().getSelection().getRow()).getStepRecord(jobList.getCurrentValue());
        
        JobTable.showLogDialog(jobList.model.getTable(), rec.readLog().toString());
      }
      catch (Exception e)
      {
        // Any failure, including one with no row selected, is reported through CommandUtil and the
        // command returns no artifact.
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BStationJobList jobList;
  }
  
  /////////////////////////////////////////////////////////////////
  // JobCommand
  /////////////////////////////////////////////////////////////////

  private static class JobCommand extends Command
  {
    public JobCommand(BStationJobList jobList)
    {
      super(jobList, jobList.getLexicon(), "StationJobList.jobCommand");
      this.jobList = jobList;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        Model model = jobList.model;
        BProvisioningJob job = model.summary(jobList.model.getTable().getSelection().getRow()).getJob(jobList.getCurrentValue());
        BOrd target;
        
        // A job still held by the job service is opened directly by its own ord. Otherwise the
        // shell opens the job log file that BJobLogFile.find locates for it.
        if (job.getParent() instanceof BJobService)
        {
          target = job.getAbsoluteOrd();
        }
        else
        {
          // job is not in the job service; link to its log file instead
          target = BJobLogFile.find(job, jobList.getCurrentValue()).getAbsoluteOrd();
        }
        
        if (job != null)
        {
          jobList.getWbShell().hyperlink(target);
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;

    }

    private final BStationJobList jobList;
  }
  /////////////////////////////////////////////////////////////////
  // StepCommand
  /////////////////////////////////////////////////////////////////

  private static class StepCommand extends Command
  {
    public StepCommand(BStationJobList jobList)
    {
      super(jobList, jobList.getLexicon(), "StationJobList.stepCommand");
      this.jobList = jobList;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        Model model = jobList.model;
        BJobStepSummary summary = model.summary(jobList.model.getTable().getSelection().getRow());
        BStationStepRecord stepRec = summary.getStepRecord(jobList.getCurrentValue());
        BOrd target;
        
        // A record still under a live job step is opened by its handle ord, resolved inside the
        // station proxy's ord.
        if (stepRec.getParent() instanceof BProvisioningJobStep)
        {
          target = BOrd.make(jobList.getStationExt().getAbsoluteOrd(),
                             stepRec.getHandleOrd()); 
        }
        else
        {
          // record is not part of a live job step; link to its station step log file instead
          BStationStepLogFile logFile = BStationStepLogFile.find(summary.getStationName(), summary.getStartTime(), summary.getStepType(), jobList.getStationExt());
          target = BOrd.make(jobList.getStationExt().getAbsoluteOrd(), logFile.getOrdInSession());
        }
        jobList.getWbShell().hyperlink(target);
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;

    }

    private final BStationJobList jobList;
  }
  
}
