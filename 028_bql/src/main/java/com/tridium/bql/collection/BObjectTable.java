package com.tridium.bql.collection;

import java.util.ArrayList;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BObjectTable shows the objects of a collection as rows. Without a column list the columns
 * are the properties of the first row's type.
 */
public class BObjectTable
  extends BObject
  implements BITable
{
  public BObjectTable(BICollection rows)
  {
    this(null, rows);
  }

  public BObjectTable(ColumnList columns, BICollection rows)
  {
    // Rows are copied here, so later changes to the collection do not show in the table.
    Cursor c = rows.cursor();
    while (c.next()) this.rows.add(c.get());
    // An empty table has no columns. Otherwise the columns come from the first row's type, which
    // rows of other types may not match.
    if (columns == null)
      columns = this.rows.isEmpty() ? new BqlColumnList(new BqlColumn[0])
        : new TypeColumnList(((BObject)this.rows.get(0)).getType(), null);
    this.columns = columns;
  }

  public ColumnList getColumns() { return columns; }

  public int size() { return rows.size(); }

  public BObject get(int rowIndex) { return (BObject)rows.get(rowIndex); }

  public BObject[] list() { return (BObject[])rows.toArray(new BObject[rows.size()]); }

  public BObject[] list(BObject[] a) { return (BObject[])rows.toArray(a); }

  public BObject get(int rowIndex, Column col)
  {
    Object row = rows.get(rowIndex);
    // Only a BqlColumn can read a row. Other columns give null, an empty string, NaN or false.
    if (col instanceof BqlColumn) return ((BqlColumn)col).get(row);
    return null;
  }

  public String getString(int rowIndex, Column col)
  {
    BObject v = get(rowIndex, col);
    return v == null ? "" : v.toString();
  }

  /**
   * The numeric getters narrow the double, so NaN becomes 0 for getInt and getLong.
   */
  public float getFloat(int rowIndex, Column col) { return (float)getDouble(rowIndex, col); }

  public double getDouble(int rowIndex, Column col)
  {
    if (col instanceof BqlColumn) return ((BqlColumn)col).getDouble(rows.get(rowIndex));
    return Double.NaN;
  }

  public int getInt(int rowIndex, Column col) { return (int)getDouble(rowIndex, col); }

  public long getLong(int rowIndex, Column col) { return (long)getDouble(rowIndex, col); }

  public boolean getBoolean(int rowIndex, Column col)
  {
    if (col instanceof BqlColumn) return ((BqlColumn)col).getBoolean(rows.get(rowIndex));
    return false;
  }

  /**
   * Flags and facets come from the column, and the row index is not used.
   */
  public int getFlags(int rowIndex, Column col) { return col.getFlags(); }

  public BFacets getFacets(int rowIndex, Column col) { return col.getFacets(); }

  public BFacets getTableFacets() { return BFacets.NULL; }

  /**
   * Cursors of a table carry no context.
   */
  public Cursor cursor() { return new BObjectList.ListCursor(rows.toArray(), null); }

  public BIList toList() { return new BObjectList(cursor()); }

  public BITable toTable() { return this; }

  public BICollection filter(IFilter filter) { return new BFilteredCollection(this, filter); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObjectTable.class);

  private final ArrayList rows = new ArrayList();
  private final ColumnList columns;
}
