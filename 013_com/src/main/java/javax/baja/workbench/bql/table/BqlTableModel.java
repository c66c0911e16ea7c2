package javax.baja.workbench.bql.table;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.table.TableModel;

/**
 * BqlTableModel is a table model backed by the result
 * of a bql query built from its columns.
 *
 */
public class BqlTableModel
  extends TableModel
{      

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BqlTableModel()
  {
    // Empty array rather than null, so column counts and queries work before columns are set.
    this.columns = new BqlTableColumn[0];
  }

  public BqlTableModel(BqlTableColumn[] columns)
  {
    setColumns(columns);
  }

  public BObject getBase()
  {
    return base;
  }
  
  public void setBase(BObject base)
  {
    setBase(base, (BOrd)null);
  }
  
  public void setBase(BObject base, BOrd prefix)
  {
    // Changing base or prefix does not clear a cached ord; the prefix only affects ords built
    // afterward.
    this.base = base;
    this.prefix = prefix;
  }
  
  public void setBase(BObject base, String prefix)
  {
    setBase(base, BOrd.make(prefix));
  }

////////////////////////////////////////////////////////////////
// Extent
////////////////////////////////////////////////////////////////

  /** Return the query extent */
  public String getExtent()
  {
    return extent;
  }

  /** Set the query extent */
  public void setExtent(String extent)
  {
    this.extent = extent;
  }

////////////////////////////////////////////////////////////////
// Predicate
////////////////////////////////////////////////////////////////

  /** Return the query predicate */
  public String getPredicate()
  {
    return predicate;
  }

  /** Set the query predicate */
  public void setPredicate(String predicate)
  {
    this.predicate = predicate;
  }
  
////////////////////////////////////////////////////////////////
// Ord
////////////////////////////////////////////////////////////////

  /**
   * Get the bql ord used to query the values
   */
  public BOrd getOrd()
  {
    // The ord is built lazily and cached; later extent, predicate or column changes are not
    // reflected once built.
    if (ord == null) updateOrd();
    
    return ord;
  }
  
  /**
   * Get the status column if available.
   */
  public BqlTableColumn.Status getStatusColumn()
  {
    return statusColumn;
  }

  /**
   * Get the icon column if available
   */
  public BqlTableColumn.Icon getIconColumn()
  {
    return iconColumn;
  }
  
  /**
   * Get the nav column if available
   */
  public BqlTableColumn.Nav getNavColumn()
  {
    return navColumn;
  }
  
////////////////////////////////////////////////////////////////
// Bql Columns
////////////////////////////////////////////////////////////////

  /**
   * Set the columns for this table model.
   */
  public void setColumns(BqlTableColumn[] columns)
  {
    // make a copy of the column array
    this.columns = new BqlTableColumn[columns.length];
    // Copying means later changes to the caller's array do not alter this model.
    System.arraycopy(columns, 0, this.columns, 0, columns.length);
    
    // look for handy columns
    this.statusColumn = null;
    this.iconColumn = null;
    this.navColumn = null;

    // Only the last column of each special kind is kept; a column matches at most one kind due to
    // the else chain.
    for(int i=0; i<columns.length; i++)
    {
      // grab specialty columns
      if (columns[i] instanceof BqlTableColumn.Status)
        statusColumn = (BqlTableColumn.Status)columns[i];
      else if (columns[i] instanceof BqlTableColumn.Icon)
        iconColumn = (BqlTableColumn.Icon)columns[i];
      else if (columns[i] instanceof BqlTableColumn.Nav)
        navColumn = (BqlTableColumn.Nav)columns[i];
    }
  }

  public int getBqlColumnCount()
  {
    return columns.length;
  }

  /**
   * Get the column descriptor for the specified index.
   */
  public BqlTableColumn getBqlColumn(int index)
  {
    return columns[index];
  }

////////////////////////////////////////////////////////////////
// TableModel
////////////////////////////////////////////////////////////////
  
  @Override
  public int getRowCount()
  {
    // Until a load finishes there are no rows, even though columns exist.
    if (!loaded || resultTable == null)
      return 0;
    
    return resultTable.size();
  }

  @Override
  public int getColumnCount()
  {
    if (columns == null)
      return 0;
    
    return columns.length;
  }
  
  @Override
  public String getColumnName(int columnIndex)
  {
    // Names come from the query result, so this needs a completed load; before that resultColumns
    // is null.
    if (resultColumns == null)
      return "";
    return resultColumns.get(columnIndex).getDisplayName(null); 
  }
 
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    return columns[columnIndex].getValueAt(rowIndex);
  }
  
  /**
   * Get the row icon from the icon column, if there is one.
   */
  public BImage getRowIcon(int rowIndex)
  {
    if (iconColumn == null)
      return null;
    
    return (BImage)iconColumn.getValueAt(rowIndex);
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////
  
  private BOrd updateOrd()
  {
    // use projection from the columns
    StringBuffer s = new StringBuffer(128);
    
    // Example: columns projecting "name" and "out" with the default extent give "bql:select name,
    // out from baja:Component".
    s.append("bql:select ");
    
    int len = columns.length;
    for (int i = 0; i < len; i++)
    {
      if (i != 0)
        s.append(", ");
      s.append(columns[i].getProjection());
    }
    
    if (extent != null)
      s.append(" from ").append(extent);
    
    if (predicate != null)
      s.append(" where ").append(predicate);
    
    ord = BOrd.make(prefix, s.toString());
    return ord;
  }
  
  /**
   * Reset the result table to force a reload.
   */
  private void reset()
  {
    // Clearing loaded makes getRowCount report zero and doIntervalElapsed skip reloading.
    resultTable = null;
    resultColumns = null;
    
    loaded = false;
    
    updateTable();
  }
  
  /**
   * Determine if the result of the load
   * has been loaded or not.
   */
  public boolean isLoaded()
  {
    return loaded;
  }

  /**
   * Load this model.  This simply runs the query and
   * saves the result into the local table.  All other 
   * methods work off of this table.
   */
  public void load()
  {  
    // guarantee simple synchronization
    synchronized(loadLock)
    {
      // A load already in progress makes this call return at once rather than queue a second
      // query.
      if (loading) return;
      loading = true;
    }
    
    try
    {
      if (ord == null)
        ord = updateOrd();
      
      // The ord is resolved relative to base; a null base is passed through unchanged.
      BObject result = ord.resolve(base).get();
      
      if (!(result instanceof BICollection))
        throw new BajaRuntimeException("Ord does not resolve to a collection.");
  
      resultTable = ((BICollection)result).toTable();
      resultColumns = resultTable.getColumns();
      
      int numCols = resultColumns.size();
      
      // Columns are paired with result columns by index, so the projection order must match; fewer
      // table columns than results would overrun the array.
      for(int i = 0; i < numCols; i++)
        columns[i].load(resultTable, resultColumns.get(i));
      
      updateTable();

      // loaded is set before notifying so the table's rescheduled tick sees the model as loaded.
      synchronized(loadLock)
      {
        loaded = true;
        loading = false;
      }
      notifyTable();
    }
    catch(RuntimeException e)
    {
      synchronized(loadLock)
      {
        // A failed load still counts as loaded and clears loading, so the timer keeps retrying;
        // the exception is rethrown after notifying.
        loaded = true;
        loading = false;
      }
      notifyTable();
      throw e;
    }
  }
  
  private void notifyTable()
  {
    BBqlTable table = (BBqlTable)getTable();
    
    // A model not yet attached to a table has no ticket to restart.
    if (table == null)
      return;
    
    table.queryComplete();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BObject base;
  private BOrd prefix;
  private BOrd ord;
  private BITable resultTable;
  private ColumnList resultColumns;
  private String predicate;
  /**
   * Queries cover all components unless an extent is set; a null extent omits the from clause.
   */
  private String extent = "baja:Component";

  private BqlTableColumn[] columns;
  
  private BqlTableColumn.Status statusColumn;
  private BqlTableColumn.Icon iconColumn;
  private BqlTableColumn.Nav navColumn;
  
  private Object loadLock = new Object();
  private boolean loading = false;
  private boolean loaded = false;
}
