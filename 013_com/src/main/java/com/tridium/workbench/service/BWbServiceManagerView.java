/*
 * Shows every service spec from the manager in a four-column sortable table, with Start, Stop and
 * an auto-start checkbox below it. Rows wrap specs and are rebuilt from the manager after each
 * command; the model reads straight from the rows array and sorting reorders that array, so a
 * table row index is also a rows index. Each selection change refreshes which commands are
 * enabled, and inUpdate stops that refresh from echoing back through the auto-start checkbox as a
 * user change.
 */
package com.tridium.workbench.service;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbView;

/**
 * BWbServiceManagerView lists the Workbench Services and lets
 * them be started, stopped and set to start automatically.
 */
public class BWbServiceManagerView extends BWbView
{ 

//
// Static
//

  public static final Type TYPE = Sys.loadType( BWbServiceManagerView.class);
  
  public Type getType() { return TYPE; }
  
//////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////
  
  final UiLexicon lex = UiLexicon.bajaui();                                                         
  /**
   * Instance initializers run before the constructor body, so these labels exist when the model
   * first asks for column names.
   */
  final String LEX_SERVICE = lex.getText("serviceManager.service");
  final String LEX_INSTALLED = lex.getText("serviceManager.installed");
  final String LEX_AUTO_START  = lex.getText("serviceManager.autoStart");
  final String LEX_RUNNING = lex.getText("serviceManager.running");
  final String LEX_TITLE = lex.getText("serviceManager.wbServiceManager"); 
 
  /**
   * Column indexes shared by Row.valueAt and Model.getColumnName; getColumnCount returns 4 to
   * match.
   */
  static final int COL_SERVICE = 0;
  static final int COL_INSTALLED = 1;
  static final int COL_AUTO_START = 2;
  static final int COL_RUNNING = 3;
  
  BTable table;
  /**
   * Starts empty so the model reports zero rows until updateRows fills it in the constructor.
   */
  Row[] rows = new Row[0];
  Command start, stop;
  ToggleCommand autoStart;
   
//////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////
  
  public BWbServiceManagerView()
  {   
    // table
    table = new BTable(new Model(this), new Controller(this));
    table.setSelection(new Selection(this));
    // With single selection, getSelectedSpec reads one row index.
    table.setMultipleSelection(false);          
    
    // command panel
    BGridPane commands = new BGridPane(3);
    commands.setValign(BValign.top);
    // The assignments inside these calls store the commands that updateCommands enables and
    // disables, so they must happen before updateCommands runs below.
    commands.add(null, new BButton(start = new Start(this, this)));
    commands.add(null, new BButton(stop = new Stop(this, this)));
    commands.add(null, new BBorderPane(new BCheckBox(autoStart = new AutoStart(this, this)), BInsets.make(0.0, 0.0, 0.0, 10.0)));
    
    // layout
    updateRows();
    // The initial order is by service name, ascending.
    table.sortByColumn(0, true);
    updateCommands();
    BEdgePane main = new BEdgePane();
    main.setCenter(BTitlePane.makePane(LEX_TITLE, table));
    main.setBottom(new BBorderPane(commands, 10.0, 10.0, 0.0, 10.0));
    setContent(main);
  }  
   
//////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////

  public BWbServiceSpec getSelectedSpec()
  { 
    // A negative row means nothing is selected.
    int index = table.getSelection().getRow();
    if (index < 0) return null;
    return rows[index].spec;
  }
     
//////////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////////
  
  boolean inUpdate;

  public void updateCommands()
  { 
    // Set while the checkbox is changed below, so AutoStart.setSelected neither writes the spec
    // nor refreshes again.
    inUpdate = true;
    BWbServiceSpec spec = getSelectedSpec();             
    // An uninstalled spec is treated like no selection, disabling all three commands. For an
    // installed, running spec, Start is off and Stop is on.
    if (spec != null && !spec.getInstalled()) spec = null;
    start.setEnabled(spec != null && !spec.getRunning());
    stop.setEnabled(spec != null && spec.getRunning());                                  
    autoStart.setEnabled(spec != null);
    autoStart.setSelected(spec != null && spec.getAutoStart());
    inUpdate = false;
  } 

  public void updateRows()
  { 
    BWbServiceSpec[] specs = BWbServiceManager.make().getSpecs();
    // Rebuilt rows are sorted again by the table's current sort order.
    rows = new Row[specs.length];
    for(int i=0; i<specs.length; ++i)
      rows[i] = new Row(specs[i]);
    // A sort column below zero means no sort was chosen, so the order from getSpecs stays.
    if (table.getSortColumn() >= 0) table.getModel().sortByColumn(table.getSortColumn(), table.isSortAscending());
    repaint();
  }
 
//////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////

  public void open()
  { 
    BWbServiceSpec spec = getSelectedSpec();
    // typeInfo is set only for installed services, so an uninstalled one does not open.
    if (spec != null && spec.typeInfo != null)
      getWbShell().hyperlink(BOrd.make("workbench:/tools/" + spec.typeInfo));
  }      
               
// 
// Row
// 
  
  static class Row  
  { 
    Row(BWbServiceSpec spec) { this.spec = spec; }

    public Object valueAt(int col)
    { 
      switch(col)
      {
        case COL_SERVICE: return spec.getDisplayName(null);
        // Booleans become the strings true or false, so these columns sort on that text.
        case COL_INSTALLED: return String.valueOf(spec.getInstalled());
        case COL_AUTO_START:  return String.valueOf(spec.getAutoStart());
        case COL_RUNNING:  return String.valueOf(spec.getRunning());
      }
      // Reached only for a column outside the four indexes.
      return "?";
    }

    BWbServiceSpec spec;
  }
  
// 
// Model
// 
  
  static class Model extends TableModel
  {
    Model(BWbServiceManagerView owner) { this.owner = owner; }
    
    /**
     * The icon comes from the spec, which falls back to a default image when the type gives none.
     */
    public BImage getRowIcon(int row)              
    { 
      return owner.rows[row].spec.getServiceIcon(); 
    } 
    
    public int getRowCount() { return owner.rows.length; }                 
    
    public int getColumnCount() { return 4; }             
 
    public String getColumnName(int col)
    {    
      switch(col)
      {
        case COL_SERVICE: return owner.LEX_SERVICE;  
        case COL_INSTALLED: return owner.LEX_INSTALLED;
        case COL_AUTO_START:  return owner.LEX_AUTO_START;
        case COL_RUNNING:  return owner.LEX_RUNNING;
      }
      return "?";
    }
     
    // Provide the spec as the subject of each row
    public Object getSubject(int row)
    {
      return owner.rows[row].spec;
    }

    public Object getValueAt(int row, int col)
    {
      return owner.rows[row].valueAt(col);
    }

    public boolean isColumnSortable(int col) { return true; }

    public void sortByColumn(int col, boolean asc) 
    {
      Object[] sortBy = new Object[owner.rows.length];
      for(int i=0; i<sortBy.length; ++i)
        sortBy[i] = owner.rows[i].valueAt(col);
      // SortUtil.sort receives the keys and owner.rows together, so the rows array itself is
      // reordered; the model keeps no separate index map.
      SortUtil.sort(sortBy, owner.rows, asc);
    }
    
    BWbServiceManagerView owner;
  }  
 
//////////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////////

  static class Controller extends TableController
  {
    Controller(BWbServiceManagerView owner) { this.owner = owner; }

    public void keyPressed(BKeyEvent e)
    {
      // enter key opens the selected service
      if (e.getKeyCode() == 10)
      {
        // Marks the event handled; super.keyPressed still runs afterwards.
        e.consume();                         
        owner.open();
      }
      super.keyPressed(e);
    }

    public void cellDoubleClicked(BMouseEvent e, int row, int col) 
    { 
      // The base handling runs first, then open acts on whichever row the selection holds.
      super.cellDoubleClicked(e, row, col);
      owner.open();  
    }               

    BWbServiceManagerView owner; 
  }  

//////////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////////

  static class Selection extends TableSelection
  {                         
    Selection(BWbServiceManagerView owner)
    {
      this.owner = owner;
    }

    public void updateTable()
    {
      super.updateTable();
      // Every selection change re-evaluates the command states.
      owner.updateCommands();
    }

    BWbServiceManagerView owner;
  }  
  
//////////////////////////////////////////////////////////////////////
// Command
//////////////////////////////////////////////////////////////////////
  
  // START   
  
  static class Start extends Command
  {
    Start(BWbServiceManagerView owner, BWidget widget)
    {
      super(widget, owner.lex.module, "serviceManager.start");
      this.owner = owner;
    }

    public CommandArtifact doInvoke()
    {
      // Expects a selected, installed, stopped spec, the only case in which updateCommands enables
      // this command; updateRows then refreshes the Running column.
      owner.getSelectedSpec().start();
      owner.updateRows();
      owner.updateCommands(); 
      return null;
    }

    BWbServiceManagerView owner;
  }    

  // STOP
  
  static class Stop extends Command
  {
    Stop(BWbServiceManagerView owner, BWidget widget) 
    {
      super(widget, owner.lex.module, "serviceManager.stop"); 
      this.owner = owner;
    }

    public CommandArtifact doInvoke()
    {
      // As with Start, this is enabled only for a selected, installed, running spec.
      owner.getSelectedSpec().stop();
      owner.updateRows();
      owner.updateCommands();
      return null;
    }

    BWbServiceManagerView owner;
  }    

  // AutoStart
  
  static class AutoStart extends ToggleCommand
  {
    AutoStart(BWbServiceManagerView owner, BWidget widget)
    {
      super(widget, owner.lex.module, "serviceManager.autoStart");                 
      this.owner = owner;
    }

    public void setSelected(boolean b)
    {
      // The base state changes first, so the checkbox reflects b even when the early return below
      // skips the rest.
      super.setSelected(b);
      if(owner.inUpdate) return;

      BWbServiceSpec spec = owner.getSelectedSpec();
      if(spec != null)
      {
        // updateAutoStart saves the options and, when b is true, also starts the service.
        spec.updateAutoStart(b);
      }
      // Rows and commands refresh even when nothing is selected; updateCommands sets inUpdate, so
      // its setSelected call returns early instead of recursing.
      owner.updateRows();
      owner.updateCommands(); 
    }

    BWbServiceManagerView owner;
  }    

}
