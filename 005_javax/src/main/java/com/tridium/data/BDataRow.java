/*
 * Presents one row of a BIDataTable as a BObject: it keeps the table and a row index, and each
 * typed getter passes that index and the requested column to the table. Because setRow moves the
 * same instance to another row, a caller that must hold on to a particular row takes a copy first.
 */
package com.tridium.data;

import javax.baja.collection.Column;
import javax.baja.data.BIDataTable;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataRow
  extends BObject
{
    public Type getType() { return TYPE; } 

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public BDataRow(BIDataTable table, int row)
  {
    this.table = table;
    this.row   = row;
  }

  /**
   * Returns a new row bound to the same table and current index, so later setRow calls on this
   * instance leave the copy where it was.
   */
  public BDataRow copy()
  {
    return new BDataRow(table, row);
  }

  ////////////////////////////////////////////////////////////////
  // Row Index
  ////////////////////////////////////////////////////////////////

  public void setRow(int row) { this.row = row; }

  ////////////////////////////////////////////////////////////////
  // Get
  ////////////////////////////////////////////////////////////////

  public BObject get(Column column)  { return table.get(row, column); }

  public String  getString(Column column)  { return table.getString(row, column); }
  public double  getDouble(Column column)  { return table.getDouble(row, column); }
  public float   getFloat(Column column)   { return table.getFloat(row, column); }
  public int     getInt(Column column)     { return table.getInt(row, column); }
  public long    getLong(Column column)    { return table.getLong(row, column); }
  public boolean getBoolean(Column column) { return table.getBoolean(row, column); }
  /**
   * Flags and facets are looked up per cell in the table; BDataTable answers 0 and BFacets.NULL
   * for every cell.
   */
  public int     getFlags(Column column)   { return table.getFlags(row, column); }

  public BFacets getFacets(Column column) { return table.getFacets(row, column); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDataRow.class);

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BIDataTable table;
  private int         row;

}
