/*
 * Builds and holds a column-oriented table in memory, where each DataColumn keeps one array
 * (double, float, boolean, int, long, String or BIDataValue) chosen by its type's data type
 * symbol. The table must be filled in a fixed order: addColumn for each column, startRows to size
 * the arrays, then per row startRow, one set call per column in column order, endRow, and at the
 * end endRows. The rowCount and colIndex fields form the write position shared by these calls, and
 * the arrays double in size when rowCount reaches bufferSize. Rows are read through BDataRow
 * views, and sort builds a new table with the same call sequence.
 */
package com.tridium.data;

import com.tridium.collection.BISortableTable;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;
import javax.baja.nre.util.SortUtil;

public final class BDataTable
  extends BObject
    implements BIDataTable, BISortableTable
{

  ////////////////////////////////////////////////////////////////
  // BICollection
  ////////////////////////////////////////////////////////////////
    
  public final BICollection filter(IFilter filter) { return this; }
  
  /**
   * Builds a new sorted table instead of reordering this one. The keys are the boxed cell values
   * of sortColumn, one per row, and the row copies are passed to SortUtil.sort next to them; rows
   * is then read back in index order. sortColumn must be a DataColumn of this table, since its
   * values are read by row index.
   */
  public final BITable sort(Column sortColumn, boolean ascending)
  {
    // Create temporary entities for sorting
    BDataTable table    = new BDataTable();
    // The cast works because list() creates a BDataRow[] array. It must be list() and not get(i),
    // because list() copies each view; the shared instance from get(i) would leave every entry
    // pointing at the last row.
    BDataRow[] rows     = ((BDataRow[]) list());
    BObject[]  sortList = new BObject[size()];
    
    // Fill the sort list
    for(int i = 0; i < size(); i++)
      sortList[i] = (BObject)((DataColumn)sortColumn).get(i);
        
    // Sort the rows
    SortUtil.sort(sortList, rows, ascending);
    
    // Table facets carry over. Cell facets come from rows[i].getFacets, which this class answers
    // with BFacets.NULL.
    table.setTableFacets(getTableFacets());
    
    // Fill the table from the sorted rows
    for (int i = 0; i < columnList.size(); i++)
    {
      Column col = columnList.get(i);
      table.addColumn(col.getName(), col.getDisplayName(null), col.getType(), 
                      col.getFlags(), col.getFacets());
    }
    // The buffers are sized to size() up front, so startRow never has to grow them while copying.
    table.startRows(size());
    for (int i = 0; i < size(); i++)
    {
      table.startRow();
      for (int j = 0; j < columnList.size(); j++)
      {
        Column col = columnList.get(j);
        BFacets facets = rows[i].getFacets(col);
        // The data type symbol picks the typed getter and set overload that match the column's
        // array; any symbol other than b, d, f, i, l or s goes through the BIDataValue path.
        char typeSym = col.getType().getDataTypeSymbol();
        if (typeSym == 'b')
          table.set(rows[i].getBoolean(col), facets);
        else if (typeSym == 'd')
               table.set(rows[i].getDouble(col), facets);
             else if (typeSym == 'f')
                    table.set(rows[i].getFloat(col), facets);
                  else if (typeSym == 'i')
                         table.set(rows[i].getInt(col), facets);
                       else if (typeSym == 'l')
                              table.set(rows[i].getLong(col), facets);
                            else if (typeSym == 's')
                                   table.set(rows[i].getString(col), facets);
                                 else
                                   table.set((BIDataValue)rows[i].get(col), facets);
      }
      table.endRow();
    }
    table.endRows();
    return table;
  }

  
  ////////////////////////////////////////////////////////////////
  // BCollection
  ////////////////////////////////////////////////////////////////
    
  public final Cursor cursor() { return new DataTableCursor(this); }
  
  public final BIList toList() { return this; }

  ////////////////////////////////////////////////////////////////
  // BIList
  ////////////////////////////////////////////////////////////////
    
  public final BObject[] list() 
  { 
    int len = size();
    BDataRow[] rows = new BDataRow[len];
    for(int i=0; i<len; ++i) rows[i] = ((BDataRow)get(i)).copy();
    return rows;
  }

  public final BObject[] list(BObject[] empty) { return list(); }
  
  /**
   * Returns a single cached BDataRow set to index, so an object from an earlier call now reads the
   * new row. The index is not checked against size().
   */
  public final BObject get(int index)
  {
    if(rowObject == null)
      rowObject =  new BDataRow(this, index);
    else
      rowObject.setRow(index);
    return rowObject;
  }

  ////////////////////////////////////////////////////////////////
  // BIDataTable 
  ////////////////////////////////////////////////////////////////

  public final BITable toTable() { return this; }
    
  public final ColumnList getColumns() { return columnList; }
  
  /**
   * Reads through the column object itself, which must be a DataColumn of this table. Primitive
   * and String cells are boxed by DataColumn.get, e.g. an 'i' column returns a BInteger.
   */
  public final BObject get(int row, Column column)  
  { 
    return (BObject)((DataColumn)column).get(row);
  }

  /**
   * Each typed getter casts the column's array to its own type, so calling one on a column of
   * another type throws ClassCastException, e.g. getDouble on an 'i' column.
   */
  public final String getString(int row, Column column)
  {
    return ((DataColumn)column).getString(row);
  }

  public final double getDouble(int row, Column column)
  {
    return ((DataColumn)column).getDouble(row);
  }

  public final float getFloat(int row, Column column)
  {
    return ((DataColumn)column).getFloat(row);
  }
    
  public final int getInt(int row, Column column)
  { 
    return ((DataColumn)column).getInt(row);
  }

  public final long getLong(int row, Column column)
  {
    return ((DataColumn)column).getLong(row);
  }

  public final boolean getBoolean(int row, Column column)
  {
    return ((DataColumn)column).getBoolean(row);
  }

  /**
   * DataColumn.set ignores its facets argument and no flags are kept per cell, so these return
   * constants.
   */
  public final int     getFlags(int row, Column column) { return 0; }

  public final BFacets getFacets(int row, Column column) { return BFacets.NULL; }
  
  public final BFacets getTableFacets() { return tableFacets; }

  /**
   * Counts rows closed by endRow, not the buffer capacity.
   */
  public final int size() { return rowCount; }

  ////////////////////////////////////////////////////////////////
  // Set
  ////////////////////////////////////////////////////////////////
    
  public final void setTableFacets(BFacets tableFacets)
  {
    this.tableFacets = tableFacets;
  }
    
  /**
   * The display name defaults to the name.
   */
  public final void addColumn(String name, Type type, int flags, BFacets f) 
  {   
    addColumn(name, name, type, flags, f); 
  }

  public final void addColumn(String name, String displayName, Type type, int flags, BFacets f) 
  { 
    // Created on demand so columns can be added before any rows are started.
    if(columnList == null) columnList = new DataColumnList();
    columnList.addColumn(new DataColumn(name, displayName, type, flags, f));
  }

  public final void startRows()
  {
    // 32 is only the first capacity; startRow doubles it as needed.
    startRows(32);
  }
    
  /**
   * Allocates a new array of initRows slots in every column, dropping earlier data, and resets
   * rowCount. A column added after this call has no array until startRows runs again.
   */
  public final void startRows(int initRows)
  {
    bufferSize = initRows;
    if(columnList == null) columnList = new DataColumnList();
    int numColumns = columnList.size();
    for(int i = 0; i < numColumns; i++)
      ((DataColumn)columnList.get(i)).init(bufferSize);
    rowCount = 0;
  }

  public final void startRow()    
  {         
    // The check is skipped for the first row, when colIndex is still 0. Later, colIndex below the
    // column count means the previous row was not fully set.
    if((rowCount != 0) && (colIndex < columnList.size()))
      throw new IllegalStateException("Cannot start a new row until the previous row is complete.");
    colIndex = 0;
    // When the buffer is full the capacity doubles, e.g. from 32 to 64 when the 33rd row starts,
    // and the rowCount finished rows are copied into the new arrays.
    if(rowCount == bufferSize)
    {
      bufferSize *= 2;
      int numColumns = columnList.size();
      for(int i = 0; i < numColumns; i++)
        ((DataColumn)columnList.get(i)).grow(bufferSize, rowCount);
    }
  }
  
  public final void endRow()  
  { 
    if(colIndex != columnList.size())
      throw new IllegalStateException("Cannot end a row until all columns have been set.");
    // Advancing rowCount commits the row and moves the slot that the next set calls write into.
    rowCount++; 
  }
  
  public final void endRows()
  {
    // A table with no rows and no cells written passes unchecked; otherwise the last row must have
    // every column set.
    if((rowCount != 0) || (colIndex != 0))
    {
      if(colIndex != columnList.size())   
        throw new IllegalStateException("Cannot end rows until the last column is complete.");
    }
  }

  /**
   * Each set overload writes into the column at colIndex for the current row and then advances
   * colIndex, so the calls must follow column order and match each column's storage type.
   */
  public final void set(double value, BFacets facets)  
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets); 
  }
  public final void set(float value, BFacets facets)   
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets); 
  }
  public final void set(boolean value, BFacets facets) 
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets);
  }                       
  public final void set(String value, BFacets facets)  
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets); 
  }
  public final void set(int value, BFacets facets)     
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets);
  }
  public final void set(long value, BFacets facets)     
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets);
  }
  public final void set(BIDataValue value, BFacets facets)  
  { 
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, value, facets);
  }

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataTable.class);

  
  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  static class DataColumn implements Column
  {
  
    public String getName() { return name; }
    public String getDisplayName(Context context) { return displayName; }

    public Type getType()     { return type; }
    public int  getFlags()    { return flags; }

    public BFacets getFacets() { return facets; }
    
    public void init(int bufferSize)
    {
      // Any symbol not listed stores BIDataValue references; e.g. 'd' gives double[]. Earlier
      // contents are replaced.
      switch (type.getDataTypeSymbol())
      {
        case 'd' :
          rowData = new double[bufferSize];
          break;
        case 'b' :
          rowData = new boolean[bufferSize];
          break;
        case 'f' :
          rowData = new float[bufferSize];
          break;
        case 's' :
          rowData = new String[bufferSize];
          break;
        case 'i' :
          rowData = new int[bufferSize];
          break;
        case 'l' :
          rowData = new long[bufferSize];
          break;
        default  :
          rowData = new BIDataValue[bufferSize];
          break;
      }
    }
    
    public void grow(int newBufferSize, int numberOfRowsToCopy)
    {
      // Copies the first numberOfRowsToCopy slots into a new array of newBufferSize. That count
      // must not exceed the length of either array, or arraycopy throws.
      switch (type.getDataTypeSymbol())
      {
        case 'd' :
          double[] destArray= new double[newBufferSize];
          System.arraycopy((double[])rowData, 0, destArray, 0, numberOfRowsToCopy);
          rowData = destArray;
          break;
        case 'b' :
          boolean[] destBArray= new boolean[newBufferSize];
          System.arraycopy((boolean[])rowData, 0, destBArray, 0, numberOfRowsToCopy);
          rowData = destBArray;
          break;
        case 'f' :
          float[] destFArray= new float[newBufferSize];
          System.arraycopy((float[])rowData, 0, destFArray, 0, numberOfRowsToCopy);
          rowData = destFArray;
          break;
        case 's' :
          String[] destSArray = new String[newBufferSize];
          System.arraycopy((String[])rowData, 0, destSArray, 0, numberOfRowsToCopy);
          rowData = destSArray;
          break;
        case 'i' :
          int[] destIArray = new int[newBufferSize];
          System.arraycopy((int[])rowData, 0, destIArray, 0, numberOfRowsToCopy);
          rowData = destIArray;
          break;
        case 'l' :
          long[] destLArray = new long[newBufferSize];
          System.arraycopy((long[])rowData, 0, destLArray, 0, numberOfRowsToCopy);
          rowData = destLArray;
          break;
        default  :
          BIDataValue[] destOArray = new BIDataValue[newBufferSize];
          System.arraycopy((BIDataValue[])rowData, 0, destOArray, 0, numberOfRowsToCopy);
          rowData = destOArray;
          break;
      }     
    }

    public BIDataValue get(int row)
    {
      // Primitive and String cells are boxed on every call, e.g. a 'd' cell holding 2.5 returns
      // BDouble.make(2.5); other columns return the stored BIDataValue itself.
      char symbol = type.getDataTypeSymbol();
      if(symbol == 'd')
        return BDouble.make(getDouble(row));
      if(symbol == 'f')
        return  BFloat.make(getFloat(row));
      if(symbol == 'b')
        return BBoolean.make(getBoolean(row));
      if(symbol == 's')
        return BString.make(getString(row));
      if(symbol == 'i')
        return BInteger.make(getInt(row));
      if(symbol == 'l')
        return BLong.make(getLong(row));
      else
        return ((BIDataValue[])rowData)[row];
    }
    
    public double getDouble(int row)
    {
      return ((double[])rowData)[row];
    }
    
    public float getFloat(int row)
    {
      return ((float[])rowData)[row];
    }

    public boolean getBoolean(int row)
    {
      return ((boolean[])rowData)[row];
    }

    public int getInt(int row)
    {
      return ((int[])rowData)[row];
    }

    public long getLong(int row)
    {
      return ((long[])rowData)[row];
    }

    public String getString(int row)
    {
      return ((String[])rowData)[row];
    }
    
    public void set(int row, double value, BFacets f)
    {
      try
      {
        ((double[])rowData)[row] = value;
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
      
    public void set(int row, float value, BFacets f)
    {
      try
      {
        ((float[])rowData)[row] = value;
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    
    public void set(int row, boolean value, BFacets f)
    {
      ((boolean[])rowData)[row] = value;
    }

    public void set(int row, String value, BFacets f)
    {
      ((String[])rowData)[row] = value;
    }
    
    public void set(int row, int value, BFacets f)
    {
      ((int[])rowData)[row] = value;
    }
    
    public void set(int row, long value, BFacets f)
    {
      ((long[])rowData)[row] = value;
    }

    public void set(int row, BIDataValue value, BFacets f)
    {
      // Unboxes the value into the column's storage type, so a BInteger given to an 'i' column is
      // stored as its int. A value of a class other than the one the symbol expects throws
      // ClassCastException.
      char symbol = type.getDataTypeSymbol();
      if(symbol == 's')
        set(row, ((BString)value).toString(), f);
      else if(symbol == 'b')
        set(row, ((BBoolean)value).getBoolean(), f);
      else if(symbol == 'i')
        set(row, ((BInteger)value).getInt(), f);
      else if(symbol == 'l')
        set(row, ((BLong)value).getLong(), f);
      else if(symbol == 'f')
        set(row, ((BFloat)value).getFloat(), f);
      else if(symbol == 'd')
        set(row, ((BDouble)value).getDouble(), f);
      else
          ((BIDataValue[])rowData)[row] = value;      
    }

    public DataColumn(String name, String displayName, Type type, int flags, BFacets f)
    {
      this.name        = name;
      this.displayName = displayName;
      this.type        = type;
      this.flags       = flags;
      this.facets      = f;
      // A null type falls back to BString.TYPE, so the column stores Strings.
      if(this.type == null) this.type = BString.TYPE;
    }
    
    public String   name;
    public String   displayName;
    public Type     type;
    public int      flags;
    public BFacets facets;
    /**
     * Stays null until init runs.
     */
    public Object   rowData;
  }

  private BFacets     tableFacets;
  private DataColumnList columnList;
  /**
   * Number of completed rows, and also the row index that set writes to.
   */
  private int         rowCount = 0;
  /**
   * Current length of every column array.
   */
  private int         bufferSize;
  /**
   * Column that the next set call writes to within the current row.
   */
  private int         colIndex = 0;
  /**
   * Shared view returned by get(int), created on first use.
   */
  private BDataRow    rowObject;
}
