/*
 * Walks a BIDataTable by row index, reading every cell through the table's own row and column
 * getters at the current index. A call to next() must come before any getter, because the index
 * starts before the first row. The cursor has no context and does not support component or
 * type-filtered navigation.
 */
package com.tridium.data;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class DataTableCursor
  implements TableCursor
{
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////
    
  public DataTableCursor(BIDataTable table)
  {
    this.table = table;
    // -1 means "before the first row", so the first next() moves to row 0.
    row = -1;
  }
    
///////////////////////////////////////////////////////////////
// Cursor
///////////////////////////////////////////////////////////////
    
  public Context getContext()
  {
    return null;
  }
  
  public BITable getTable()
  {
    return table;
  }
  
  /**
   * Trace for size 2: -1→0 true, 0→1 true, 1→2 false, and later calls stay at 2 returning false.
   * For size 0 the first call goes -1→0 and returns false.
   */
  public boolean next()
  {
    int size = table.size();
    if (row==size)
      return false;
    row++;
    return (row!=size);
  }
  
  public boolean nextComponent()
  {
    return false;
  }
  
  public boolean next(Class type)
  {
    return false;
  }
  
  /**
   * Like BToDataTable.get(int), one BDataRow is reused and moved to the current row. A caller who
   * must keep a row needs a copy.
   */
  public BObject get()
  {
    if (rowObject == null) 
      rowObject = new BDataRow(table, row);
    else 
      rowObject.setRow(row);
      
    return rowObject;
  }
  
////////////////////////////////////////////////////////////////
// Cursor getters
////////////////////////////////////////////////////////////////

  public BObject get(Column c)
  {
    // Every getter reads the table at the cursor's current row index.
    return table.get(row, c);
  }

  public String getString(Column c)
  {
    return table.getString(row, c);
  }
  
  public double getDouble(Column c)
  {
    return table.getDouble(row, c);
  }
  
  public float getFloat(Column c)
  {
    return table.getFloat(row, c);
  }

  public int getInt(Column c)
  {
    return table.getInt(row, c);
  }
  
  public long getLong(Column c)
  {
    return table.getLong(row, c);
  }

  public boolean getBoolean(Column c)
  {
    return table.getBoolean(row, c);
  }
  
  public int getFlags(Column c)
  {
    return table.getFlags(row, c);
  }

  public BFacets getFacets(Column c)
  {
    return table.getFacets(row, c);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIDataTable table;
  private int row;
  private BDataRow rowObject;
}
