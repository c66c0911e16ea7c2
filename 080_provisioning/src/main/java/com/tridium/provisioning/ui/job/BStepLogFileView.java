/*
 * Shows a station step log file with the same layout as the record view, reusing that view's
 * loadRecord to fill the labels, log table and refresh button. doLoadValue takes the step record
 * and job start time from the log file, gets the record's default agent as a
 * BStationStepRecordView, adds a go-job button, and then calls loadRecord with this view's panes
 * and model. The go-job button waits until it is pressed to find its target: a mounted job with
 * that start time if there is one, otherwise that job's log file.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BStationStepLogFile;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.agent.AgentFilter;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.view.BWbView;

/**
 * View for a station step log file.
 */
public class BStepLogFileView extends BWbView
{
  public Type getType() { return TYPE; }

  protected JobTable.LogModel model;
  /**
   * Unlike the button pane, the grid is created where the field is declared, so it exists before
   * the constructor body sets its alignment.
   */
  protected BGridPane upperPane = new BGridPane(2);
  protected BButtonPane buttons;

  public BStepLogFileView()
  {
    upperPane.setHalign(BHalign.left);

    buttons = new BButtonPane();

    BTable table = JobTable.makeLogDisplay();    
    model = (JobTable.LogModel)table.getModel();
    setContent(
      new BBorderPane(
        new BEdgePane(
          new BBorderPane(upperPane, BInsets.make(4.0, 5.0, 4.0, 5.0)),
          new BBorderPane(buttons, BInsets.make(4.0, 5.0, 4.0, 5.0)),
          null,
          null,
          new BBorderPane(new BScrollPane(table), BBorder.inset, BInsets.DEFAULT)
        ),
        BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
  }

  /**
   * Do load value
   */
  protected void doLoadValue(BObject in, Context cx) throws Exception
  {                          
    BStationStepLogFile logFile = (BStationStepLogFile)in;
    BStationStepRecord record = logFile.getRecord();
    BAbsTime jobStartTime = logFile.getJobStartTime();
    // The cast assumes the record's default agent is a BStationStepRecordView. Any other default
    // agent makes this throw a ClassCastException.
    BStationStepRecordView view = 
             (BStationStepRecordView)record.getAgents().filter(AgentFilter.is(BStationStepRecordView.TYPE)).getDefault().getInstance();
    upperPane.removeAll();
    buttons.removeAll();

    // Added before loadRecord runs, so the go-job button comes before the refresh button that
    // loadRecord adds.
    buttons.add(new GoJobCommand(this, jobStartTime));
    
    view.loadRecord(this, in, record, upperPane, buttons, model);
  }

  private static class GoJobCommand
    extends Command
  {
    public GoJobCommand(BStepLogFileView view, BAbsTime jobStartTime)
    {
      super(view, view.getLexicon(), "StationStepRecordView.goJobCommand");
      this.view = view;
      this.jobStartTime = jobStartTime;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {   
        BOrd ord;
        // The lookup happens at invoke time, so a job mounted or removed after the view loaded is
        // still found or skipped correctly.
        BProvisioningJob job = BProvisioningJob.findMounted(jobStartTime, view.getCurrentValue());
        if (job == null)
        {
          BJobLogFile logFile = BJobLogFile.find(jobStartTime, view.getCurrentValue());
          // The log file's session ord is appended to the nav ord of the node being viewed. If no
          // log file is found, the resulting exception is caught below and reported.
          ord = BOrd.make(((BINavNode)view.getCurrentValue()).getNavOrd(), logFile.getOrdInSession());
        }
        else
          ord = job.getOrdInSession();

        view.getWbShell().hyperlink(ord);
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    /**
     * The job's start time is the only key used to find the job or its log file.
     */
    private BAbsTime jobStartTime;
    private final BStepLogFileView view;
  }

  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStepLogFileView.class);

}
