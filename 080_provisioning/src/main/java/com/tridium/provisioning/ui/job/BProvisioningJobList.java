/*
 * Shows the provisioning jobs of a provisioning service in a workbench table, with buttons to
 * create a job, open it, view its log, cancel it or dispose of it. On load, Model gathers the
 * incomplete jobs held by the job service and the stored summaries of completed jobs, sorts them
 * newest first and indexes them by start time. The view then registers for component events on
 * both services. handleComponentEvent passes those events to Model: new jobs are added at the top
 * and subscribed, changed jobs refresh their row, and disposal notices remove rows. A job's start
 * time is the key shared by the map, the row lookup and disposeJob.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.install.installable.ClosableCursor;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobSummary;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;
import javax.baja.workbench.view.BWbComponentView;

public class BProvisioningJobList
  extends BWbComponentView
  implements CommandBindings.Support
{
  public Type getType() { return TYPE; }
  
  public BProvisioningJobList()
  {
    // component events are registered manually when the value is loaded
    autoRegisterForComponentEvents = false;
    
    CommandBindings bindings = new CommandBindings();
    // With this support set, the bindings call setBoundCommandEnabled, which can disable cancel or
    // dispose depending on the states of the selected jobs.
    bindings.setSupport(this);
    
    bindings.addCommand(new MakeJobCommand(this), BCommandEnablePolicy.always);
    // Kept in a field because it is also the double-click command; dispose and cancel are kept so
    // setBoundCommandEnabled can find them by identity.
    bindings.addCommand(logCommand = new LogCommand(this), BCommandEnablePolicy.singleSelection);
    OpenCommand openCommand;
    bindings.addCommand(openCommand = new OpenCommand(this), BCommandEnablePolicy.singleSelection);
    bindings.addCommand(cancelCommand = new CancelCommand(this), BCommandEnablePolicy.anySelection);
    bindings.addCommand(disposeCommand = new DisposeCommand(this), BCommandEnablePolicy.anySelection);

    bindings.setDoubleClickCommand(logCommand);
    
    model = new Model(this);
    // The open and dispose commands are also passed to the table builder, along with the bindings
    // that drive the button pane.
    BTable table = JobTable.makeListTable(model, bindings, 3, openCommand, disposeCommand);
    // Multiple selection serves cancel and dispose, which loop over every selected row; open and
    // log use only the first selected row under their single-selection policy.
    table.setMultipleSelection(true);
    
    BBorderPane boundButtons = new BBorderPane(new BButtonPane(bindings.getCommands()),
      BInsets.make( 4, 5, 4, 5));

    BEdgePane center = new BEdgePane(null, boundButtons, null, null,
      new BBorderPane(
        new BScrollPane(table),  
        BBorder.inset, BInsets.DEFAULT)); 
    
    setContent(new BBorderPane(center, BBorder.inset, BInsets.make(0, 0, 0, 0)));
  }
  
  protected void doLoadValue(BObject component, Context context)
    throws Exception
  {
    // The loaded value must be a BProvisioningService, or this cast throws ClassCastException.
    model.load((BProvisioningService)component);
  }
  
  public void handleComponentEvent(BComponentEvent event)
  {
    if (event.getSourceComponent() instanceof BProvisioningService)
    {
      BProvisioningService prov = (BProvisioningService)event.getSourceComponent();
      
      // Only event id 5 on the jobDisposed slot is handled; its value is the start time of the
      // disposed job, which Model uses as its row key.
      if (event.getId() == 5 && 
          event.getSlot()  == BProvisioningService.jobDisposed)
      {
        model.handleJobDisposed((BAbsTime)event.getValue());
      }
    }
    else if (event.getSourceComponent() instanceof BJobService)
    {
      BJobService jobService = (BJobService)event.getSourceComponent();
      // A new BProvisioningJob in the job service is added as a row, then subscribed so its later
      // changes reach the branch below.
      if (event.getId() == 1 &&
          event.getValue() instanceof BProvisioningJob)
      {
        BProvisioningJob newJob = (BProvisioningJob)event.getValue();
        model.updateJob(newJob);
        registerForComponentEvents(newJob, 1);
      }
    }
    else if (event.getSourceComponent() instanceof BProvisioningJob)
    {
      // Any event from a subscribed job resends the whole job, so its summary and row are
      // refreshed.
      model.updateJob((BProvisioningJob)event.getSourceComponent());
    }
  }
  
  public BProvisioningService getProvisioningService()
  {
    return (BProvisioningService)getCurrentValue();
  }
  
  /**
   * Narrows the selection policy: dispose needs every selected job complete and cancel needs every
   * selected job running. Example: one running row plus one complete row disables both commands.
   */
  public void setBoundCommandEnabled(Command cmd, boolean enabled)
  {
    if (cmd == disposeCommand)
    {
      int[] rows = model.getSelection().getRows();
      for (int i = 0; i < rows.length; i++)
      {
        if (!model.summary(rows[i]).getJobState().isComplete())
        {
          cmd.setEnabled(false);
          return;
        }
      }
    }
    else if (cmd == cancelCommand)
    {
      int[] rows = model.getSelection().getRows();
      for (int i = 0; i < rows.length; i++)
      {
        if (model.summary(rows[i]).getJobState() != BJobState.running)
        {
          cmd.setEnabled(false);
          return;
        }
      }
    }
    // When no selected row fails the check, or nothing is selected, the policy's own decision
    // stands.
    cmd.setEnabled(enabled);
  }
  
  /////////////////////////////////////////////////////////////////
  //  Table
  /////////////////////////////////////////////////////////////////

  private static class Model extends TableModel
  {
    private Model(BProvisioningJobList jobList)
    {
      this.jobList = jobList;
      // The Array element class is loaded once through loadClass and cached in a static field for
      // later calls.
      rows = new Array(jobSummaryClass != null ? jobSummaryClass : (jobSummaryClass = loadClass("com.tridium.provisioning.job.BProvisioningJobSummary")));
      summaryByStartTime = new HashMap();
    }
    
    /**
     * Synchronized because event handling and load both replace or edit rows and the start time
     * map.
     */
    public synchronized void updateJob(BProvisioningJob job)
    {
      // Rows are found by start time alone, so two jobs with the same start time would share one
      // summary.
      BProvisioningJobSummary summary = (BProvisioningJobSummary)summaryByStartTime.get(job.getStartTime());
      if (summary == null)
      {
        summary = new BProvisioningJobSummary(job);
        // New jobs go in at index 0, keeping the newest-first order that load sets.
        rows.add(0, summary);
        summaryByStartTime.put(job.getStartTime(), summary);
      }
      else
      {
        summary.updateJob(job);
      }

      updateTable(true);
    }
    
    public synchronized void handleJobDisposed(BAbsTime disposeTime)
    {
      // A start time with no row, such as one already removed, is ignored.
      BProvisioningJobSummary summary = (BProvisioningJobSummary)summaryByStartTime.get(disposeTime);
      if (summary != null)
      {
        rows.remove(summary);
        summaryByStartTime.remove(disposeTime);

        updateTable(false);
      }
    }
    
    /**
     * Only asks the service to dispose each job; rows leave the table later, when the jobDisposed
     * event arrives.
     */
    public synchronized void dispose(int[] rows)
    {
      for (int i = 0; i < rows.length; i++)
      {
        jobList.getProvisioningService().disposeJob(summary(rows[i]).getStartTime());
      }
    }

    public synchronized void cancel(int[] rows)
      throws Exception
    {
      for (int i = 0; i < rows.length; i++)
      {
        // The job is resolved from the summary relative to the view's current value.
        BProvisioningJob job = summary(rows[i]).getJob(jobList.getCurrentValue());
        // An exception here stops the loop, so the remaining selected jobs are not cancelled.
        job.cancel();
      }
    }    
    
    /**
     * Builds new collections and swaps them in only at the end, so an exception before the swap
     * leaves the old rows showing.
     */
    public synchronized void load(BProvisioningService prov)
      throws Exception
    {
      
      BOrd jobOrd = BOrd.make("service:baja:JobService");
      // The job service is resolved relative to the provisioning service through a service ord.
      BJobService jobService = (BJobService)jobOrd.get(prov);      
      jobService.lease(2);
      
      Array newRows = new Array(jobSummaryClass != null ? jobSummaryClass : (jobSummaryClass = loadClass("com.tridium.provisioning.job.BProvisioningJobSummary")));
      Map newRowSetByTime = new HashMap();
      Map newSummaryByStartTime = new HashMap();
      
      // get active jobs
      SlotCursor c = jobService.getProperties();
      // The cursor only stops on properties of the BProvisioningJob class, skipping other slots of
      // the job service.
      while(c.next(jobClass != null ? jobClass : (jobClass = loadClass("com.tridium.provisioning.job.BProvisioningJob"))))
      {
        BProvisioningJob job = (BProvisioningJob)c.get();
        // Complete jobs are skipped here because their stored summaries are read in the next step.
        if (!job.getJobState().isComplete())
        {
          BProvisioningJobSummary summary = new BProvisioningJobSummary(job);
          newRows.add(summary);
          newRowSetByTime.put(job.getStartTime(), summary);
        }
      }
      
      // get completed jobs
      ClosableCursor copen = BProvisioningJobSummary.list(prov);
      // The finally block closes the summary cursor even if reading a summary throws.
      try
      {
        while(copen.next(jobSummaryClass != null ? jobSummaryClass : (jobSummaryClass = loadClass("com.tridium.provisioning.job.BProvisioningJobSummary"))))
        {
          BProvisioningJobSummary summary = (BProvisioningJobSummary)copen.get();
          newRows.add(summary);
          newRowSetByTime.put(summary.getStartTime(), summary);          
        }
      }
      finally
      {
        copen.close();
      }
      
      Array sorted = newRows.sort(new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          BProvisioningJobSummary s1 = (BProvisioningJobSummary)o1;
          BProvisioningJobSummary s2 = (BProvisioningJobSummary)o2;
          // Negating the comparison sorts newest first: a job started at 11:00 comes before one
          // started at 10:00.
          return -1 * s1.getStartTime().compareTo(s2.getStartTime());
        }
      });
      summaryByStartTime = newRowSetByTime;
      rows = sorted;
      
      updateTable(true);
      
      // Registration comes after the swap, so incoming events act on the new rows and map.
      jobList.registerForComponentEvents(jobService, 2);
      jobList.registerForComponentEvents(prov, 1);
    } 
    
    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return 4; }
    public String getColumnName(int column)
    {
      switch(column)
      {
        case COL_JOB_START: return jobList.getLexicon().getText("ProvisioningJobList.col.jobStart");
        case COL_JOB_END: return jobList.getLexicon().getText("ProvisioningJobList.col.jobEnd");
        case COL_JOB_USER: return jobList.getLexicon().getText("ProvisioningJobList.col.user");
        case COL_BUTTONS: return "";
      }
      // A column outside 0 to 3 throws.
      throw new ArrayIndexOutOfBoundsException();
    }

    public Object getValueAt(int row, int column)
    {
      switch(column)
      {
        case COL_JOB_START: return summary(row).getStartTime().toString();
        // A job that has not ended has no end time, so its cell is blank.
        case COL_JOB_END: return summary(row).getEndTime() == null ? "" : summary(row).getEndTime().toString();
        case COL_JOB_USER: return summary(row).getSubmitUser();
        // The buttons column gets the job state rather than text, so the table can show controls
        // that depend on the state.
        case COL_BUTTONS: return summary(row).getJobState();
      }
      throw new ArrayIndexOutOfBoundsException();
    }
    
    public BProvisioningJobSummary summary(int row)
    {
      return (BProvisioningJobSummary)rows.get(row);      
    }

    public BImage getRowIcon(int row)
    {
      // The row icon comes from the job state, so it changes when updateJob refreshes a running
      // job.
      return JobTable.stateToIcon(summary(row).getJobState());
    }
    
    private Array rows;
    private Map summaryByStartTime;
    
    private final BProvisioningJobList jobList;
  }
  
  /////////////////////////////////////////////////////////////////
  //  Command Classes
  /////////////////////////////////////////////////////////////////

  private static class MakeJobCommand
    extends Command
  {
    public MakeJobCommand(BProvisioningJobList view)
    {
      super(view, view.getLexicon(), "ProvisioningJobList.makeJobCommand");
      this.jobList = view;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        BProvisioningService prov = (BProvisioningService)jobList.getCurrentValue();
        // Opens the job builder view on the same provisioning service instance.
        BOrd builderOrd = BOrd.make(prov.getAbsoluteOrd(), new ViewQuery(BProvisioningJobBuilder.TYPE.toString()));
        jobList.getWbShell().hyperlink(builderOrd);
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobList jobList;
  }
  
  private static class OpenCommand
    extends Command
  {
    public OpenCommand(BProvisioningJobList view)
    {
      super(view, view.getLexicon(), "ProvisioningJobList.openCommand");
      this.jobList = view;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Uses the first selected row; the single-selection policy keeps the command disabled
        // otherwise.
        BProvisioningJobSummary summary = jobList.model.summary(jobList.model.getTable().getSelection().getRow());
        BProvisioningJob job = summary.getJob(jobList.getCurrentValue());
        BOrd hyperlink = null;
        // A job still parented by the job service is linked through its handle; any other job is
        // opened through its log file.
        if (job.getParent() instanceof BJobService)
        {
          hyperlink = BOrd.make(((BProvisioningService)jobList.getCurrentValue()).getAbsoluteOrd(),
            job.getHandleOrd());
        }
        else
        {
          BJobLogFile logFile = BJobLogFile.find(job, jobList.getCurrentValue());
          hyperlink = BOrd.make(((BProvisioningService)jobList.getCurrentValue()).getAbsoluteOrd(), logFile.getOrdInSession());
        }        
        jobList.getWbShell().hyperlink(hyperlink);        
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobList jobList;    
  }
  
  private static class LogCommand
    extends Command
  {
    public LogCommand(BProvisioningJobList view)
    {
      super(view, view.getLexicon(), "ProvisioningJobList.logCommand");
      this.jobList = view;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        BProvisioningJobSummary summary = jobList.model.summary(jobList.model.getTable().getSelection().getRow());
        BProvisioningJob job = summary.getJob(jobList.getCurrentValue());
        
        // The dialog is anchored to the table and shows the log of the resolved job.
        JobTable.showLogDialog(jobList.model.getTable(), job);
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobList jobList;    
  }
  
  private static class DisposeCommand
    extends Command
  {
    public DisposeCommand(BProvisioningJobList view)
    {
      super(view, view.getLexicon(), "ProvisioningJobList.disposeCommand");
      this.jobList = view;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // only proceed when the dialog answer is "yes" (4)
        if (BDialog.confirm(jobList.model.getTable(), 
          jobList.getLexicon().getText("ProvisioningJobList.disposeCommand.dlgTitle"),
          jobList.getLexicon().getText("ProvisioningJobList.disposeCommand.dlgMessage")) != 4)
        {
          return null;
        }
        // Disposes every selected row, not just the first, after the user confirms.
        jobList.model.dispose(jobList.model.getTable().getSelection().getRows());
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobList jobList;    
  }
  
  private static class CancelCommand
    extends Command
  {
    public CancelCommand(BProvisioningJobList view)
    {
      super(view, view.getLexicon(), "ProvisioningJobList.cancelCommand");
      this.jobList = view;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // only proceed when the dialog answer is "yes" (4)
        if (BDialog.confirm(jobList.model.getTable(), 
          jobList.getLexicon().getText("ProvisioningJobList.cancelCommand.dlgTitle"),
          jobList.getLexicon().getText("ProvisioningJobList.cancelCommand.dlgMessage")) != 4)
        {
          return null;
        }
        // Every selected row is cancelled; the enable check already required each of them to be
        // running.
        jobList.model.cancel(jobList.model.getTable().getSelection().getRows());
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobList jobList;    
  }
  
  private LogCommand logCommand;
  private DisposeCommand disposeCommand;
  private CancelCommand cancelCommand;  
  private Model model;
  
  public static final Type TYPE = Sys.loadType(BProvisioningJobList.class);

  public static final int COL_JOB_START = 0;
  public static final int COL_JOB_END = 1;
  public static final int COL_JOB_USER = 2;
  public static final int COL_BUTTONS = 3;
  
  /**
   * Cached classes for the typed Array and the cursor filters, filled in the first time they are
   * needed.
   */
  static Class jobSummaryClass;
  static Class jobClass;
  
  /**
   * A missing class is rethrown as an unchecked NoClassDefFoundError. Callers therefore need no
   * checked handling.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // Keeps the message of the original exception so the missing class name is still reported.
      NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
      throw err;
    }
  }
}
