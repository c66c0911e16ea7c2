package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

////////////////////////////////////////////////////////////////
/**
 * Model manages the data of a table which can be edited by a
 * manager.
 *
 **/
public class HxMgrModel
{   
  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////
    
  public final MgrOp getMgrOp()        { return op; }
  public final BComponent[] getRows()  { return rows; }
  
  ////////////////////////////////////////////////////////////////
  // Value <=> Row
  ////////////////////////////////////////////////////////////////

  /**
   * Get the value to use to uniquely identify a row.
   */ 
  public String toRowValue(BComponent row, int index) 
  { 
    // A row value is the row's index in rows, as a decimal string. For example, the third row is
    // "2". valueToIndex must reverse whatever this produces, so override both together. An index
    // stays valid only while the rows match between writing the page and posting it.
    return Integer.toString(index); 
  }
  
  /**
   * Convert a value to a row index.
   */
  public int valueToIndex(String val)
  {
    // A non-numeric value throws NumberFormatException. An out-of-range value fails when it is
    // used to index rows.
    return Integer.parseInt(val);
  }
  
  /**
   * Convert a value back to an object from the list.
   */
  public BComponent valueToComponent(String val) 
  { 
    return rows[valueToIndex(val)];
  }

  ////////////////////////////////////////////////////////////////
  // Columns
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the columns supported by the model.
   */
  public final HxMgrColumn[] getColumns() 
  { 
    // Returns a copy, so callers cannot reorder or replace the model's own columns. The column
    // objects themselves are shared.
    return cols.clone();      
  }
  
  /**
   * Get a specific column by its index.
   */
  public final HxMgrColumn getColumn(int index)
  {
    return cols[index];      
  }
  
  /**
   * Get the columns that are editable.
   */
  public final HxMgrColumn[] getEditableColumns() 
  { 
    // Keeps the same order as getColumns. Edit form names depend on this order.
    return editable.clone();      
  }  

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the commands supported by the model.
   */
  public final HxMgrCommand[] getCommands()   { return cmds.clone(); }
                     
  ////////////////////////////////////////////////////////////////
  // New
  ////////////////////////////////////////////////////////////////  

  /**
   * Get the title to use to show the table of components.
   */
  public String getTableTitle() { return BHxAbstractManager.lexDatabaseObjects; } 
  
  /**
   * Get the descriptor index name for the type of objects
   * in table.  Default is "objects".
   */
  public String getRowType() { return "objects"; } 
    
  /** 
   * Return the types supported by the new command, or null.
   * By default returns null.
   */
  public Type[] getNewTypes() { return null; }

  /** 
   * Get the set of types which the manager includes in its table.
   * By default this is base component.
   */
  public Type[] getIncludeTypes()
  {
    return new Type[] { BComponent.TYPE };
  }

  /** 
   * Does the manager accept a given component as a row in
   * its table.  By default this method always returns true.
   */
  public boolean accept(BComponent comp) { return true; }
  
  /**
   * If supported, instantiate a new instance of the specified type.
   * By default this makes use of the backend Java Type's instance
   * factories.
   */
  public BComponent newInstance(Type t) throws Exception 
  { 
    // The cast assumes the type creates a BComponent.
    return (BComponent)t.getInstance();
  }
  
  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////    
  
  /** 
   * Initialize with the MgrOp.
   */
  public void init(MgrOp op)
  { 
    // op is assigned first, because makeRows reads it.
    this.op    = op;
    this.rows  = makeRows();
    // The arrays from the factory methods are copied, so later changes to them do not reach the
    // model.
    this.cols  = makeColumns().clone();
    this.cmds  = makeCommands().clone();

    // build editable column list
    ArrayList acc = new ArrayList();
    for(int i =0; i<cols.length; ++i)
    {
      HxMgrColumn col = cols[i];
      // Every column gets its model reference. Only the EDITABLE ones join the editable list, and
      // they keep column order.
      col.init(this);
      if (col.isEditable()) acc.add(col);
    }
    this.editable = (HxMgrColumn[])acc.toArray(new HxMgrColumn[acc.size()]);
  }
  
  /**
   * Build the set of rows based on actual components in the db.
   * The default implementation uses getIncludeTypes() and accept().
   */
  protected BComponent[] makeRows()
  {
    // Rows are the direct child components of the operation's target, kept when they match an
    // include type and accept() returns true.
    BComponent parent = (BComponent)op.get().asComponent();    
    BComponent[] kids = parent.getChildComponents();

    Type[] types = getIncludeTypes();
    ArrayList list = new ArrayList();    
    for(int i=0; i<kids.length; ++i)
    {
      BComponent kid = kids[i];
      for(int j=0; j<types.length; ++j)
        if (kid.getType().is(types[j]) && accept(kid))
          list.add(kids[i]);
    }

    return (BComponent[]) list.toArray(new BComponent[list.size()]);
  }
  
  /**
   * Return an array of the columns to display in the table.
   * You can add, remove or format columns.
   * The default implementation returns Name and Type columns.
   */
  protected HxMgrColumn[] makeColumns()
  {
    return new HxMgrColumn[]
    { 
      new HxMgrColumn.Name(), 
      new HxMgrColumn.Type(), 
    };
  }
  
  /**
   * Return an array of the commands supported when a row
   * is selected.  The default implementation returns an empty array.
   */
  protected HxMgrCommand[] makeCommands()
  {
    return new HxMgrCommand[0];
  }


  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  MgrOp op;
  BComponent[] rows;
  HxMgrColumn[] cols;  
  HxMgrColumn[] editable;
  HxMgrCommand[] cmds;

}
