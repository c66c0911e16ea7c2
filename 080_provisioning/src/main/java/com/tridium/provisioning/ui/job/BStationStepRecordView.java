/*
 * Shows one station step record in a Workbench view as a two-column grid of label/value pairs, a
 * row of buttons and a scrolling log table filled from the record's log text. doLoadValue clears
 * the panes and adds a button that opens the nearest enclosing provisioning job, then hands off to
 * loadRecord, which another view can also call with its own panes and log model. While the record
 * is mounted and not complete, the view subscribes to its events, and handleComponentEvent keeps
 * the labels current and reloads the log once the state turns complete. The label fields are
 * created by loadRecord and read by handleComponentEvent, so loadRecord must run before any event
 * arrives.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.gx.BInsets;
import javax.baja.job.BJobState;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BStationStepRecordView is the view for BStationStepRecords
 *  
 */
public class BStationStepRecordView extends BWbComponentView
{
  public Type getType() { return TYPE; }
  protected JobTable.LogModel model;
  protected BGridPane upperPane;
  protected BButtonPane buttons;
  protected Command refreshLogCommand;

  public BStationStepRecordView()
  {
    // Automatic subscription is turned off so that loadRecord alone decides whether to subscribe,
    // and only for a mounted record that has not finished.
    autoRegisterForComponentEvents = false;
    upperPane = new BGridPane(2);
    upperPane.setHalign(BHalign.left);

    buttons = new BButtonPane();

    BTable table = JobTable.makeLogDisplay();    
    // The table's model is kept so that later loads and the refresh command can replace the table
    // rows with fresh log text.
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
    // Both panes are emptied first so that loading a value again does not stack a second set of
    // rows and buttons.
    upperPane.removeAll();
    buttons.removeAll();

    BStationStepRecord record = (BStationStepRecord)in;
    
    BComplex p = record.getParent();
    // The walk goes up the parent chain and stops at the first provisioning job. If no ancestor is
    // a job, no go-job button is added.
    while (p != null)
    {
      if (p instanceof BProvisioningJob)
      {
        buttons.add(new GoJobCommand(this, (BProvisioningJob)p));
        break;
      }
      p = p.getParent();
    }
    
    loadRecord(this, in, record, upperPane, buttons, model);
  }

  /**
   * Load record.
   */
  public void loadRecord(BWidget owner, BObject in, BStationStepRecord record, BGridPane upper, BButtonPane buttons, JobTable.LogModel model) 
    throws Exception
  {
    // The labels are new on each call and are stored in this view's fields, which
    // handleComponentEvent later updates.
    stationLabel = new BLabel();
    typeLabel    = new BLabel();
    startedLabel = new BLabel();
    endedLabel   = new BLabel();
    stateLabel   = new BLabel();

    LabelUtil.addLabelWidgetPair(upper, LexiconText.make("provisioning", "StationStepRecordView.station"), stationLabel);
    LabelUtil.addLabelWidgetPair(upper, LexiconText.make("provisioning", "StationStepRecordView.type"),    typeLabel);
    LabelUtil.addLabelWidgetPair(upper, LexiconText.make("provisioning", "StationStepRecordView.started"), startedLabel);
    LabelUtil.addLabelWidgetPair(upper, LexiconText.make("provisioning", "StationStepRecordView.ended"),   endedLabel);
    LabelUtil.addLabelWidgetPair(upper, LexiconText.make("provisioning", "StationStepRecordView.state"),   stateLabel);
    

    stationLabel.setText(record.getStationName());
    typeLabel.setText(   record.getStepDescription());
    startedLabel.setText(record.getStartTime().toString());
    endedLabel.setText(  record.getEndTime().toString());
    stateLabel.setText(  record.getState().toString());
    model.load(record.readLog().toString());
    refreshLogCommand = new RefreshLogCommand(this, record);
    // Refresh is enabled only while the step is still running, because the log of a completed step
    // no longer changes.
    refreshLogCommand.setEnabled(!record.getState().isComplete());
    buttons.add(refreshLogCommand);

    // A completed or unmounted record gets no subscription, so its labels stay as loaded here.
    if (record.isMounted() && !record.getState().isComplete())
      registerForComponentEvents(record, Integer.MAX_VALUE);
  }
  
  public void handleComponentEvent(BComponentEvent event)
  {
    // event id 0: property changed
    if ((event.getSourceComponent() instanceof BStationStepRecord) && (event.getId() == 0))
    {
      // Slots are compared by identity against the record's static slot constants. Changes to any
      // other slot are ignored.
      if (event.getSlot() == BStationStepRecord.stationName)
      {
        stationLabel.setText(event.getValue().toString());
      }
      else if (event.getSlot() == BStationStepRecord.startTime)
      {
        startedLabel.setText(event.getValue().toString());
      }
      else if (event.getSlot() == BStationStepRecord.endTime)
      {
        endedLabel.setText(  event.getValue().toString());
      }
      else if (event.getSlot() == BStationStepRecord.state)
      {
        BJobState state = (BJobState)event.getValue();        
        // The full log is reloaded once, when the state changes to complete, and refresh is then
        // disabled. A failure while reading the log is swallowed, so the state label below is
        // still updated.
        if (state.isComplete())
        {
          try
          {
            BStationStepRecord record = (BStationStepRecord)event.getSourceComponent();
            model.load(record.readLog().toString());
            refreshLogCommand.setEnabled(false);
          }
          catch (Exception e) { }
        }
        stateLabel.setText(  event.getValue().toString());
      }
    }
  }
  
  /**
   * These are null until loadRecord has run.
   */
  private BLabel stationLabel;
  private BLabel typeLabel;
  private BLabel startedLabel;
  private BLabel endedLabel;
  private BLabel stateLabel;
  
  /**
   * Opens the given job by hyperlinking the shell to the job's nav ord. Any failure is reported
   * through CommandUtil.error, not thrown.
   */
  private static class GoJobCommand
    extends Command
  {
    public GoJobCommand(BStationStepRecordView view, BProvisioningJob job)
    {
      super(view, view.getLexicon(), "StationStepRecordView.goJobCommand");
      this.view = view;
      this.job = job;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {   
        view.getWbShell().hyperlink(job.getNavOrd());
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private BProvisioningJob job;
    private final BStationStepRecordView view;
  }

  /**
   * Rereads the record's log on demand and reloads it into the view's log model, replacing what
   * the table showed. Errors are reported, not thrown.
   */
  private static class RefreshLogCommand
    extends Command
  {
    public RefreshLogCommand(BStationStepRecordView view, BStationStepRecord record)
    {
      super(view, view.getLexicon(), "StationStepRecordView.refreshLogCommand");
      this.view = view;
      this.record = record;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {   
        view.model.load(record.readLog().toString());
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      return null;
    }
    
    private BStationStepRecord record;
    private final BStationStepRecordView view;
  }  

  ////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  /**
   * Registers this class with the type system once.
   */
  public static final Type TYPE = Sys.loadType(BStationStepRecordView.class);

}
