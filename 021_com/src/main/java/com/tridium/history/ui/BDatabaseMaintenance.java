/*
 * A workbench view over a history space that lets the user pick histories and run one of three
 * maintenance operations on them: clear records older than a date, clear all records, or delete
 * the histories. The three operations are toggle commands in one group, each shown as a radio
 * button; the group's selected callback makes the date editor editable only for clearing old
 * records. The chooser's selectionModified event invokes updateCommands, which enables the run
 * button only when histories are chosen. Running asks for confirmation, then sends the chosen ords
 * to the history space in batches.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistorySpace;
import javax.baja.history.HistoryException;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BDatabaseMaintenance is the view which is used to perform some
 * administrative tasks on the database.
 *
 */
public class BDatabaseMaintenance
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Action - update commands
////////////////////////////////////////////////////////////////
 
  public static final Action updateCommands = newAction(0, null);
  /**
   * Invoked through the link from the chooser; doUpdateCommands does the work.
   */
  public void updateCommands() { invoke(updateCommands, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDatabaseMaintenance.class);

////////////////////////////////////////////////////////////////   
// Class variables
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("history");
  /**
   * The most ords passed to the history space in one call.
   */
  private static int BATCH_SIZE = 5;
      
////////////////////////////////////////////////////////////////
// BWbView overrides
////////////////////////////////////////////////////////////////   
    
  public void doLoadValue(BObject value, Context cx)
  {
    // Gives the history space to the chooser for listing; the operations later fetch the same
    // space through getCurrentValue.
    this.chooser.setHistorySpace((BHistorySpace)value);
  }
  
  public void runMaintenance()
  {
    // Runtime exceptions pass through unchanged; checked ones, such as those from the date editor
    // or the history space, are wrapped in HistoryException.
    try
    {
      // With nothing chosen there is nothing to do; the run command is also disabled in that
      // state.
      if(chooser.getResultSize() == 0)
        return;
        
      BOrd[] ords = chooser.getResult();           
              
      // a confirm result of 4 means the user answered yes
      BAbsTime date = null;
      // One branch asks for confirmation; declining, or having no option selected, returns before
      // any change is made.
      if(clearAllRecords.isSelected())
      {
        if(BDialog.confirm(this, lex.getText("confirmClear.title"), 
               lex.getText("confirmClear")) != 4)
          return;
      }                           
      else if(clearOldRecords.isSelected())  
      {
        // The cutoff date is read before confirming so that it can appear in the message.
        date = (BAbsTime)dateEditor.saveValue();
        if(BDialog.confirm(this, lex.getText("confirmClear.title"), 
               lex.getText("confirmClear.before", new Object[]{date.toString()}))
               != 4)
          return;
      }           
      else if(deleteHistories.isSelected())  
      {
        if(BDialog.confirm(this, lex.getText("confirmDelete.title"), 
               lex.getText("confirmDelete")) != 4)
          return;
      }           
      else 
        return;
      
      String label = null;
      int len = ords.length;      
      // Ceiling division: for 12 ords, 12 / 5 = 2 with remainder 2, giving 3 batches of 5, 5 and
      // 2.
      int numBatches = len / BATCH_SIZE;
      if(len % BATCH_SIZE != 0) numBatches++;
      
      int offset = 0;
      for(int i = 0; i < numBatches; i++)
      { 
        int count = Math.min(BATCH_SIZE, len - offset);
        // Stops once offset has used up every ord.
        if(count <= 0) break;
        
        BOrd[] batch = new BOrd[count];
        for(int j = 0; j < count; j++)
          batch[j] = ords[offset + j];
        offset += count;
        
        // The selected option is read again for each batch, and label ends up naming the last
        // operation run.
        if(clearAllRecords.isSelected())
        {
          ((BHistorySpace)this.getCurrentValue()).clearAllRecords(batch, null); 
          label = lex.getText("command.clearAllRecords.label");
        }    
        else if(clearOldRecords.isSelected())
        {  
          ((BHistorySpace)this.getCurrentValue()).clearOldRecords(batch, date, null); 
          label = lex.getText("command.clearOldRecords.label");
        }    
        else if(deleteHistories.isSelected())
        {   
          ((BHistorySpace)this.getCurrentValue()).deleteHistories(batch, null);
          label = lex.getText("command.deleteHistories.label");
        }    

      }
      
      // After deletion the chosen histories are gone, so the chooser is cleared.
      if(deleteHistories.isSelected())
      {  
        this.chooser.clear();
      }
            
      // label is set only after at least one batch ran, so success is reported only then.
      if(label != null)
        BDialog.info(this, label, lex.getText("maintenance.success"));          
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  
  public void doUpdateCommands()
  {
    // The run command is enabled only while the chooser holds at least one result.
    this.runMaintenance.setEnabled(chooser.getResultSize() != 0);
  }

    
////////////////////////////////////////////////////////////////   
// Construct
////////////////////////////////////////////////////////////////
        
  public BDatabaseMaintenance()
  {
    // create base
    BEdgePane pane = new BEdgePane();

    // create controls - layout handled below
    chooser = new BHistoryChooser();
    // The chooser fills the centre inside a titled border; the options and run button sit below
    // it.
    pane.setCenter(new BBorderPane(chooser, lex.getText("histories")));  
    
    // layout options
    BGridPane grid = new BGridPane(2);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    // Adding all three toggles to one group makes them behave as mutually exclusive radio buttons.
    OptionGroup options = new OptionGroup();
    {
      clearOldRecords = new ClearOldRecords();
      options.add(clearOldRecords);   
      grid.add("clearOld", new BRadioButton(clearOldRecords));
      
      dateEditor = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
      BAbsTime time = Clock.time();
      // The default cutoff is today's year, month and day, five years back.
      time = BAbsTime.make(time.getYear() - 5, time.getMonth(), time.getDay());
      dateEditor.loadValue(time);
      BFlowPane datePane = new BFlowPane();
      datePane.add("before", new BLabel(lex.getText("before")));   
      datePane.add("dateEditor", dateEditor);
      
      // The border pane pads the date row away from its radio button.
      grid.add("date", new BBorderPane(datePane, 0.0, 0.0, 0.0, 10.0));
      
      clearAllRecords = new ClearAllRecords();
      options.add(clearAllRecords);     
      grid.add("clearAll", new BRadioButton(clearAllRecords));
      // Blank labels fill the second column so that each radio button starts a new row.
      grid.add(null, new BLabel(""));
      
      deleteHistories = new DeleteHistories();
      options.add(deleteHistories);     
      grid.add("deleteHistories", new BRadioButton(deleteHistories));
      grid.add(null, new BLabel(""));
    }          
    
    // change command
    runMaintenance = new RunMaintenance();
    // Stays disabled until the chooser reports a selection through updateCommands.
    runMaintenance.setEnabled(false);
    
    BButton changeBtn = new BButton(runMaintenance);   
    BGridPane cmdPane = new BGridPane(1);
    cmdPane.add("run", changeBtn);
    
    // layout bottom controls
    BEdgePane bottomPane = new BEdgePane();
    bottomPane.setCenter(new BBorderPane(grid));
    bottomPane.setBottom(cmdPane);
    pane.setBottom(bottomPane);
  
       
    // link commands
    add(null, new BLink(chooser, BHistoryChooser.selectionModified, updateCommands));  
    
    // set content
    setContent(pane);
  }

  private class OptionGroup 
    extends ToggleCommandGroup
  {
    public void selected(ToggleCommand command)
    {
      // dateEditor is assigned only after clearOldRecords joins the group, so this check covers
      // calls made before it exists.
      if(dateEditor != null)
      {
        // The date is editable only while clearing old records is the chosen option.
        dateEditor.setReadonly(command != clearOldRecords);  
      }
    }
    
  }
  
  
////////////////////////////////////////////////////////////////   
// Command Inners
////////////////////////////////////////////////////////////////    
    
  private class ClearOldRecords
    extends ToggleCommand
  {
     public ClearOldRecords()
     {
       // Bound to this view and to this class's module under the command.clearOldRecords key; the
       // two toggles below follow the same pattern.
       super(BDatabaseMaintenance.this, Sys.getModuleForClass(BDatabaseMaintenance.class),
             "command.clearOldRecords");
     }
  }
  
  private class ClearAllRecords
    extends ToggleCommand
  {
     public ClearAllRecords()
     {
       super(BDatabaseMaintenance.this, Sys.getModuleForClass(BDatabaseMaintenance.class),
             "command.clearAllRecords");
     }
  }      

  private class DeleteHistories
    extends ToggleCommand
  {
     public DeleteHistories()
     {
       super(BDatabaseMaintenance.this, Sys.getModuleForClass(BDatabaseMaintenance.class),
             "command.deleteHistories");
     }
  } 
  
  private class RunMaintenance
    extends Command
  {
     public RunMaintenance()
     {
       super(BDatabaseMaintenance.this, Sys.getModuleForClass(BDatabaseMaintenance.class),
             "command.runMaintenance");
     }

     public CommandArtifact doInvoke()
     {   
       // Runs the maintenance on the calling thread and returns no artifact.
       runMaintenance(); 
       return null; 
     }
  }      

////////////////////////////////////////////////////////////////   
// Attributes
////////////////////////////////////////////////////////////////   

  private BHistoryChooser chooser;
  private ToggleCommand clearAllRecords;
  private ToggleCommand clearOldRecords;
  private ToggleCommand deleteHistories;
  private Command runMaintenance;
  
  /**
   * Holds the cutoff date used when clearing old records.
   */
  private BWbEditor dateEditor;
}
