/*
 * Edits an ordered list of alarm instruction texts: the field shows the instruction count next to
 * an edit button, and the dialog shows a numbered table with add, edit, remove, move-up and
 * move-down commands. The table, commands and dialog pane are built once in the constructor and
 * reused. Each edit press refills the table from the loaded instructions, and unless the dialog is
 * cancelled the rows are read back as formats into a new instruction list. The commands work
 * directly on the table model through their owner, and links from the table's modification, action
 * and selection events drive setEnabledStates so the buttons follow the selection and read-only
 * state.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

public class BInstructionsFE extends BDialogFE
{
    BLabel label = new BLabel();
    BList list ;
    
    BTable table;
    /**
     * Current value; replaced only when the dialog is accepted, and returned as is by save.
     */
    BAlarmInstructions instructions;
    Context ctx;
    BEdgePane mainPane = null;
    MoveDownCommand moveDownCommand = null;
    MoveUpCommand moveUpCommand = null;
    RemoveCommand removeCommand = null;
    EditCommand editCommand = null;
    AddCommand addCommand = null;
    
    public BInstructionsFE()
    {
        BFlowPane pane = new BFlowPane();
        pane.add(null,label);
        pane.add(null,getEditButton());
                        
        setContent(pane);
        
        // Commands must exist before doSetEnabledStates runs below, since it sets each one's
        // enabled state.
        addCommand=new AddCommand(this); 
        editCommand=new EditCommand(this);
        removeCommand=new RemoveCommand(this);
        moveUpCommand=new MoveUpCommand(this); 
        moveDownCommand=new MoveDownCommand(this);
        
        // The model numbers rows itself, so the header and vertical grid are hidden.
        table=new BTable(new NumberedTableModel(this));
        table.setHeaderVisible(false); 
        table.setVgridVisible(false); 
        BConstrainedPane tablePane2 = new BConstrainedPane(table);
        tablePane2.setMinSize(400, 200);
        
        mainPane = new BEdgePane();
        BGridPane buttons = new BGridPane(1); 
        buttons.setColumnAlign(BHalign.fill);
        buttons.add(null,new BButton(addCommand));
        buttons.add(null,new BButton(editCommand));
        buttons.add(null,new BButton(removeCommand)); 
        buttons.add(null,new BLabel(""));
        buttons.add(null,new BButton(moveUpCommand));
        buttons.add(null,new BButton(moveDownCommand));

        // All three table events rerun the enabling rules, so the buttons track every selection
        // change and edit.
        linkTo(null, table, BTable.tableModified, setEnabledStates);       
        linkTo(null, table, BTable.actionPerformed, setEnabledStates); 
        linkTo(null, table, BTable.selectionModified, setEnabledStates);

        doSetEnabledStates();
        
        mainPane.setCenter(new BBorderPane(tablePane2));
        mainPane.setRight(new BBorderPane(buttons));
    }    

    public void doLoadValue(BObject obj, Context cx) 
    {
        this.instructions = (BAlarmInstructions) obj;
        this.ctx = cx;      
        // Label text is the count followed by the lexicon's alarm.instructions text; two
        // instructions give "2 " plus that text.
        label.setText(instructions.size()+" "+lexicon.getText("alarm.instructions"));
    }

    public BObject doSaveValue(BObject obj, Context cx) 
    { 
        // Returns the field and ignores the passed value; the field changes only when the dialog
        // is accepted.
        return instructions;  
    }

    
    public void doSetReadonly(boolean readonly){
        // Going read-only disables every command; going writable re-enables only add, leaving
        // remove, edit and the moves to the next setEnabledStates, which checks the selection.
        if(readonly){
        		moveDownCommand.setEnabled(!readonly);
        		moveUpCommand.setEnabled(!readonly);
        		removeCommand.setEnabled(!readonly);
        		editCommand.setEnabled(!readonly); 
        		addCommand.setEnabled(!readonly); 
        }
        else{
        	addCommand.setEnabled(true); 
        }
        table.setEnabled(!readonly);
        mainPane.setEnabled(!readonly);
    }
    
    public void setEnabled(boolean state)
    { 
        // Enabling is routed through the read-only state, so setEnabled(false) behaves like
        // setReadonly(true).
        setReadonly(!state);
    }


    public void doEditPressed()
    {         
        ((NumberedTableModel)table.getModel()).removeAllRows();
        // The shared table is cleared first so rows left from an earlier or cancelled dialog are
        // dropped before reloading.
        for(int i=0; i<instructions.size(); ++i)
        {  
            ((NumberedTableModel)table.getModel()).addRow(instructions.get(i));
        }

        // 3 = OK/Cancel buttons, 2 = Cancel pressed
        int btn = BDialog.open(this, "Edit", mainPane, 3);
        // Any result other than 2 is taken as acceptance.
        if (btn == 2) 
        {   
            return;
        }

        BAlarmInstructions oldInstructions = instructions;
        // Each row is read back through getFormat, which also converts strings stored by the edit
        // command into formats.
        BFormat[] val = new BFormat[table.getModel().getRowCount()];
        for (int i=0; i<table.getModel().getRowCount(); i++)
        {
            NumberedTableModel tm = (NumberedTableModel)table.getModel(); 
            val[i] = tm.getFormat(i);
        }
        instructions = BAlarmInstructions.make(val);                

        // equivalent compares content, so an accepted dialog with unchanged text neither updates
        // the label nor marks the editor modified.
        if(!instructions.equivalent(oldInstructions))
        {
            label.setText(instructions.size()+" "+lexicon.getText("alarm.instructions"));
            setModified();
        }
    }

    /**
     * Column 0 is computed from the row index, so moving or removing rows renumbers them; only
     * column 1 is stored, holding a BFormat or, after an edit, a String.
     */
    public static class NumberedTableModel extends DefaultTableModel
    {
        private final BInstructionsFE owner; 
        public NumberedTableModel(BInstructionsFE owner)
        {
            super(new String[] { "", "" });
            this.owner = owner;
        }
                 
        public void addRow(BFormat format){
            // Column 0 is stored as null because getValueAt computes it instead of reading it.
            super.addRow(new Object[] { null, format });
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int modelCol){
            return "";
        }

        public BFormat getFormat(int row){
            // Converts whatever is stored through toString, so String and BFormat cells both yield
            // a format.
            return BFormat.make(super.getValueAt(row, 1).toString());
        }

        @Override 
        public Object getValueAt(int row, int col){
            if(col == 0){
                // Row index 0 shows "1." and index 4 shows "5.".
                return new String((row+1)+".");
            }
            return getFormat(row);
        }        
    }

    
    private static class MoveDownCommand extends Command 
    {
        private final BInstructionsFE owner;      
        public MoveDownCommand(BInstructionsFE owner)  
        {
            super(owner, TYPE.getModule(), "commands.moveDown");
            this.owner = owner;

        }
        
        public CommandArtifact doInvoke()
        {        
            // Enabled only with exactly one row selected; swaps the stored values of the row and
            // the one below and moves the selection, e.g. with four rows and row 1 selected, rows
            // 1 and 2 swap and row 2 becomes selected, while the last row changes nothing.
            int row = owner.table.getSelection().getRow();
            if( row < owner.table.getModel().getRowCount()-1 )
            {
                Object o = owner.table.getModel().getValueAt( row, 1 );       
                Object o2 = owner.table.getModel().getValueAt ( row+1, 1 );    
                ((NumberedTableModel)owner.table.getModel()).setValueAt(row, 1, o2);
                ((NumberedTableModel)owner.table.getModel()).setValueAt(row+1, 1, o );   
                owner.table.getSelection().deselectAll();
                owner.table.getSelection().select(row+1);

            }   
            return null;
        }   
    }

    private static class MoveUpCommand extends Command 
    {
        private final BInstructionsFE owner;
        public MoveUpCommand(BInstructionsFE owner)
        {
            super(owner, TYPE.getModule(), "commands.moveUp");
            this.owner = owner;

        }
        
        public CommandArtifact doInvoke()
        {
            // Mirror of move down: row 0 stays put, otherwise the row swaps with the one above and
            // the selection follows it.
            int row = owner.table.getSelection().getRow();
            if( row > 0 )
            {     
                Object o = owner.table.getModel().getValueAt( row, 1 );       
                Object o2 = owner.table.getModel().getValueAt ( row-1, 1 );          
                ((NumberedTableModel)owner.table.getModel()).setValueAt(row, 1, o2);
                ((NumberedTableModel)owner.table.getModel()).setValueAt(row-1, 1, o );   
                owner.table.getSelection().deselectAll();
                owner.table.getSelection().select(row-1);
            }
            return null;
        }
    }
    
    private static class  RemoveCommand extends Command 
    { 
        private final BInstructionsFE owner;
        public RemoveCommand(BInstructionsFE owner)
        {
            super(owner, TYPE.getModule(), "commands.removeMsg");
            this.owner = owner;
        }
        
        public CommandArtifact doInvoke()
        {
            int[]rows=owner.table.getSelection().getRows();            
            // Works from the last entry of the selection back to the first, so with rows [1, 3]
            // row 3 goes before row 1 and index 1 still names the same row when its turn comes.
            for(int i=rows.length-1;i>=0;--i)
                ((NumberedTableModel)owner.table.getModel()).removeRow(rows[i]); 
            return null;
        }
    }

    
    private static class EditCommand extends Command 
    {
        private final BInstructionsFE owner;
        public EditCommand(BInstructionsFE owner)  
        {
            super(owner, TYPE.getModule(), "commands.editMsg");
            this.owner = owner;

        }
        
        public CommandArtifact doInvoke()
        {
            // Enabled only with exactly one row selected; the prompt starts with the row's current
            // text in a 40-column field.
            int row = owner.table.getSelection().getRow();
            String ret = BDialog.prompt(owner, "Edit", owner.table.getModel().getValueAt(row, 1).toString(), 40);
            // A cancelled prompt returns null and leaves the row; a blank answer removes the row;
            // other text is stored as a String that getFormat converts later.
            if (ret != null)
            {
                ret = ret.trim();
                if(ret.equals(""))
                {
                    //remove
                    ((NumberedTableModel)owner.table.getModel()).removeRow(row);
                } else {                
                    ((NumberedTableModel)owner.table.getModel()).setValueAt(row, 1, ret);
                    owner.table.sizeColumnsToFit();
                }
            }
            return null;
        }
    }
    
    private static class AddCommand extends Command 
    {
        private final BInstructionsFE owner;
        public AddCommand(BInstructionsFE owner)  
        {
            super(owner, TYPE.getModule(), "commands.addMsg");
            this.owner = owner;

        }

        public CommandArtifact doInvoke()
        {  
            BTextDropDown box = new BTextDropDown();
            // The alarm service's master instructions are offered as choices, except when the
            // instructions being edited equal them.
            BAlarmService masterService  = (BAlarmService)owner.loadService(BAlarmService.TYPE);
            masterService.lease();
            BAlarmInstructions masterInstructions = masterService.getMasterAlarmInstructions();
            if(!owner.instructions.equals(masterInstructions)){
                for(int i=0; i< masterInstructions.size(); i++){
                    box.getList().addItem(masterInstructions.get(i));
                }
            }

            int val = BDialog.open(owner, "Add", new BBorderPane(box), 3);
            if( val ==  1)
            {
                // Blank text adds nothing; otherwise the text becomes a new last row.
                String ret = box.getText().trim();
                if(ret == null || ret.equals(""))
                    return null;
                    
                ((NumberedTableModel)owner.table.getModel()).addRow(BFormat.make(ret));        		  
                owner.table.sizeColumnsToFit();
            }
            return null;    		
        }

    }
    
    
    public final BComponent loadService(Type type)
    {
       // Resolves the service by the type's string form, relative to the shell's active ord.
       BOrd ord = BOrd.make(this.getWbShell().getActiveOrd(), "service:" + type.toString());
       BComponent service = (BComponent) ord.get();
       return service;
    }

    /**
     * Action with no argument; the table links invoke it so that doSetEnabledStates runs on each
     * table event.
     */
    public static final Action setEnabledStates = newAction(0, null);
    public void setEnabledStates(){ invoke(setEnabledStates, null, null); }
    
    public void doSetEnabledStates()
    {
    	  // Read-only disables everything; otherwise add is always available, remove needs any
    	  // selection, and edit and both moves need exactly one selected row, so two selected rows
    	  // enable only add and remove.
    	  if(isReadonly())
          {
	          moveDownCommand.setEnabled(false);
	          moveUpCommand.setEnabled(false);
	          removeCommand.setEnabled(false);
	          editCommand.setEnabled(false); 
	          addCommand.setEnabled(false);  
          }
          else
          { 
	          addCommand.setEnabled(true);
	          boolean rowsSelected = !(table.getSelection().isEmpty());
	          removeCommand.setEnabled(rowsSelected);
	          boolean oneRowSelected = table.getSelection().getRows().length == 1;
	          moveDownCommand.setEnabled(oneRowSelected);
	          moveUpCommand.setEnabled(oneRowSelected);
	          editCommand.setEnabled(oneRowSelected);
          }
    }
    
    /**
     * Supplies the text shown after the count in the field label.
     */
    public static final UiLexicon lexicon = new UiLexicon(BInstructionsFE.class);

    //////////////////////////////////////////////////////////////////
    // Override for TYPE
    ////////////////////////////////////////////////////////////////// 

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType( BInstructionsFE.class );

    
}
