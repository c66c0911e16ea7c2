/*
 * Extends the alarm database view with a maintenance panel, placed under its table, for deleting
 * records. doLoadValue rebuilds the content as the table above a grid of three mutually exclusive
 * options and a run button: clear records before a chosen date, clear using the selected row's
 * timestamp, or clear everything. runMaintenance asks for confirmation on the calling thread, then
 * hands the work to a MaintenanceThread, which reads the same options again, calls the alarm
 * database channel and re-queries the table. The option commands and the date editor are fields
 * set in doLoadValue, so doLoadValue must run before runMaintenance.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.TableController;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAlarmDbMaintenance view for maintenance of the Alarm DB
 */
public class BAlarmDbMaintenance
       extends BAlarmDbView
{
  ////////////////////////////////////////////////////////////////
  // Slot-o-matic
  ////////////////////////////////////////////////////////////////
  /**
   * Slot-o-matic type definition.
   */
  public final static Type TYPE =
		  	 Sys.loadType(BAlarmDbMaintenance.class);
  
  /**
   * Get the slot-o-matic type.
   */
  public Type getType() { return TYPE; }    

  /**
   * Lexicon for "alarm", the source of every label and dialog text used here.
   */
  private static Lexicon lex = Lexicon.make("alarm");
  /**
   * These are set in doLoadValue and read by runMaintenance, the option group and the worker
   * thread.
   */
  private ToggleCommand clearRecordsBeforeSelected;
  private ToggleCommand clearAllRecords;
  private ToggleCommand clearOldRecords;
  private Command runMaintenance;
  private BWbEditor dateEditor;

  ////////////////////////////////////////////////////////////////
  // View
  ////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject object, Context ctx)
  {
    super.doLoadValue(object, ctx);
    
    // The table built by the superclass is taken out and replaced with an empty label first, which
    // detaches it so it can be placed in the new layout.
    BWidget table = getContent();
    BLabel empty = new BLabel("");
    setContent(empty);

    // Two-column grid: each option's radio button is followed by its extra widget, or by an empty
    // label that keeps the rows aligned.
    BGridPane optionPane = new BGridPane(2);
    optionPane.setHalign(BHalign.left);
    optionPane.setValign(BValign.top);
        
    // Adding all three toggles to one group makes them behave as radio buttons, and the group also
    // switches the date editor's read-only state.
    OptionGroup group = new OptionGroup(this);
    ClearOldRecords clo = new ClearOldRecords(this);
    this.clearOldRecords = clo;
	group.add(clo);
    BRadioButton rb = new BRadioButton(clo);
    optionPane.add("clearOld", rb);

    // A field editor for absolute times; its value is read back with saveValue when old records
    // are cleared.
    BWbEditor editor = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    dateEditor = editor;
	
	BAbsTime now = Clock.time();
	int year = now.getYear();
	BMonth month = now.getMonth();
	int day = now.getDay();
	
	// The default date is five years before today, with the day clamped to the target month's
	// length, so February 29 becomes February 28 when the year five back is not a leap year.
	int targetYear = year - 5;	
	day = Math.min(day, BAbsTime.getDaysInMonth(targetYear, month));
	BAbsTime fiveYearsAgo = BAbsTime.make(targetYear, month, day);

    editor.loadValue(fiveYearsAgo);
    
    BFlowPane left = new BFlowPane();
    left.add("before", new BLabel(lex.getText("before")));
    left.add("dateEditor", editor);
    
    optionPane.add("date", new BBorderPane(left,0,0,0,10));
    
    ClearRecordsBeforeSelected cbs = new ClearRecordsBeforeSelected(this);
    this.clearRecordsBeforeSelected = cbs;
	group.add(cbs);
    BRadioButton rb2 = new BRadioButton(cbs);
    optionPane.add("clearBeforeSelected", rb2);
    
    // An empty label fills the second column of this row.
    optionPane.add(null, new BLabel(""));

    ClearAllRecords car = new ClearAllRecords(this);
	this.clearAllRecords = car;
	group.add(car);
    BRadioButton rb3 = new BRadioButton(car);
    optionPane.add("clearAll", rb3);
    
    optionPane.add(null, new BLabel(""));
      
    RunMaintenance rm = new RunMaintenance(this);
	this.runMaintenance = rm;
    BButton button = new BButton(rm);
    BGridPane rmPane = new BGridPane(1);
    rmPane.add("run", button);
    
    // The option grid and the run button sit below the table.
    BEdgePane mem = new BEdgePane();
    mem.setCenter(new BBorderPane(optionPane));
    mem.setBottom(rmPane);
    
    BEdgePane all = new BEdgePane();
    all.setCenter(table);
    all.setBottom(mem);
    
    setContent(all);

    // Loads the table rows once the layout is in place.
    query();
  }

////////////////////////////////////////////////////////////////
// Panel callbacks
////////////////////////////////////////////////////////////////

  public void runMaintenance()
  {
  	// Each branch asks for confirmation, and any dialog result other than 4 ends the run with
  	// nothing deleted.
  	try
    {
      if(clearAllRecords.isSelected())
      {
        int result =
          BDialog.confirm(this,
                          lex.getText("confirmClear.title"),
                          lex.getText("confirmClear"));
        if(result != 4) return;
      }
      else if(clearRecordsBeforeSelected.isSelected())
      {
       	int selectedRow = table.getSelection().getRow();
        // A row of -1 means nothing is selected; this is reported as an error and nothing runs.
        if(selectedRow == -1)
        {
          BDialog.error(this,
	              lex.getText("confirmClear.title"),
	              lex.getText("alarm.noRecordSelected"));
          return;
        }
        else
        {
          BAbsTime timestamp = model.getRecord(selectedRow).getTimestamp();

          int result =
	        BDialog.confirm(this,
	                        lex.getText("confirmClear.title"),
	                        lex.getText("confirmClear"));
	      if(result != 4) return;
        }
      }
      else if(clearOldRecords.isSelected())
      {
   	    // The chosen date appears in the confirmation text.
   	    BAbsTime absTime = (BAbsTime)dateEditor.saveValue();
        int result =
	      BDialog.confirm(this,
	                      lex.getText("confirmClear.title"),
	                      lex.getText("confirmClear.before",new Object[]{absTime.toString()}));
	    if(result != 4) return;
      }
      
      // With no option selected, no dialog appears and the run still goes ahead, doing only this
      // refresh and the one in the thread.
      query();
    }
    catch(Exception e)
    {
      // A failure here prints the trace and returns before the worker thread starts.
      e.printStackTrace();
      return;
    }
    
    // This line only runs when the checks above completed without an exception.
    new MaintenanceThread(this).start();
  }
  
////////////////////////////////////////////////////////////////
// Private classes
////////////////////////////////////////////////////////////////

  static class Controller
    extends TableController
  {
    Controller(BAlarmDbMaintenance viewer) { view = viewer; }

    protected void cellReleased(BMouseEvent e, int row, int col)
    {
      super.cellReleased(e, row, col);
      // Only a double click opens the details dialog for the clicked row's record, after the
      // default release handling has run.
      if (e.getClickCount() == 2)
      {
        BAlarmDbMaintenance av = view;
        av.showDetailsDialog(av.model.getRecord(row));
      }
    }

    BAlarmDbMaintenance view;
  }
  
  /**
   * Toggle for wiping every record. Like the other commands, it is built from this class's module
   * and a "command." lexicon key, and the class it needs is cached in dbMaintenanceClass.
   */
  private static class ClearAllRecords
    extends ToggleCommand
  {
    public ClearAllRecords(BAlarmDbMaintenance maintenance)
    {
      super(maintenance, 
  	        Sys.getModuleForClass(dbMaintenanceClass == null ?
  		      dbMaintenanceClass = BAlarmDbMaintenance.loadClass("com.tridium.alarm.ui.BAlarmDbMaintenance") :
        	  dbMaintenanceClass),
            "command.clearAllRecords");
      
      this.maintenance = maintenance;
    }
    
    private final BAlarmDbMaintenance maintenance; 
  }
  
  /**
   * Toggle that passes the selected row's timestamp to the channel's clearOldRecords.
   */
  private static class ClearRecordsBeforeSelected
    extends ToggleCommand
  {
    public ClearRecordsBeforeSelected(BAlarmDbMaintenance maintenance)
    {
      super(maintenance, 
  	        Sys.getModuleForClass(dbMaintenanceClass == null ?
  		      dbMaintenanceClass = BAlarmDbMaintenance.loadClass("com.tridium.alarm.ui.BAlarmDbMaintenance") :
        	  dbMaintenanceClass),
            "command.clearRecordsBeforeSelected");
      
      this.maintenance = maintenance;
    }
    
    private final BAlarmDbMaintenance maintenance; 
  }
  
  /**
   * Toggle that passes the date editor's value to clearOldRecords; it is the only option that
   * makes the date editor writable.
   */
  private static class ClearOldRecords
    extends ToggleCommand
  {
    public ClearOldRecords(BAlarmDbMaintenance maintenance)
    {
      super(maintenance, 
  	        Sys.getModuleForClass(dbMaintenanceClass == null ?
  		      dbMaintenanceClass = BAlarmDbMaintenance.loadClass("com.tridium.alarm.ui.BAlarmDbMaintenance") :
        	  dbMaintenanceClass),
            "command.clearOldRecords");
      
      this.maintenance = maintenance;
    }
    
    private final BAlarmDbMaintenance maintenance; 
  }
  
  /**
   * Button command; invoking it calls runMaintenance and returns no artifact.
   */
  private static class RunMaintenance
    extends Command
  {
    public RunMaintenance(BAlarmDbMaintenance maintenance)
    {
      super(maintenance, 
  	        Sys.getModuleForClass(dbMaintenanceClass == null ?
  		      dbMaintenanceClass = BAlarmDbMaintenance.loadClass("com.tridium.alarm.ui.BAlarmDbMaintenance") :
        	  dbMaintenanceClass),
            "command.runMaintenance");
      
      this.maintenance = maintenance;
    }

    public CommandArtifact doInvoke() { maintenance.runMaintenance(); return null; }
    
    private final BAlarmDbMaintenance maintenance; 
  }
  
  private static class OptionGroup
    extends ToggleCommandGroup
  {
    private OptionGroup(BAlarmDbMaintenance maintenance)
    {    	
      this.maintenance = maintenance;
    }
      
    /**
     * Runs on each selection change: the date editor is read-only unless the old-records option is
     * picked, and the null check covers a selection made before the editor exists.
     */
    public void selected(ToggleCommand cmd)
    {
      if(maintenance.dateEditor != null)
	      maintenance.dateEditor.setReadonly(cmd != maintenance.clearOldRecords);
    }
    
    private final BAlarmDbMaintenance maintenance;
  }
  
  
  private static class MaintenanceThread
  extends Thread
  {
    public MaintenanceThread(BAlarmDbMaintenance maintenance)
    { this.maintenance = maintenance; }
    
    public void run()
    {
      // enterBusy and exitBusy bracket the work, with exitBusy in finally so the view leaves its
      // busy state even when a channel call fails.
      maintenance.enterBusy();
      try
      {
	    if(maintenance.clearAllRecords.isSelected())
		  maintenance.getAlarmDbChannel().clearAllRecords();
	    else if(maintenance.clearRecordsBeforeSelected.isSelected())
	    {
	  	  // The selection is read again when the thread runs, not carried over from the
	  	  // confirmation step.
	  	  int selectedRow = maintenance.table.getSelection().getRow();
   	  	  BAbsTime timestamp = maintenance.model.getRecord(selectedRow).getTimestamp();
  		  maintenance.getAlarmDbChannel().clearOldRecords(timestamp);
  		  maintenance.model.getSelection().deselectAll();
	    }
        else if(maintenance.clearOldRecords.isSelected())
        {  	
          BAbsTime absTime = (BAbsTime)maintenance.dateEditor.saveValue();
	      maintenance.getAlarmDbChannel().clearOldRecords(absTime);
        }
	    
	    // Refreshes the table so the removed records disappear.
	    maintenance.query();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        maintenance.exitBusy();
      }
    }
    
    private final BAlarmDbMaintenance maintenance;
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the command
   * constructors can call this inline.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Filled by the first command constructed and reused by the rest.
   */
  static Class dbMaintenanceClass;
}
