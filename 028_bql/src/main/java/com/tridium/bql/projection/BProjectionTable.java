package com.tridium.bql.projection;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

import com.tridium.bql.collection.BFilteredCollection;
import com.tridium.bql.collection.BObjectList;

/**
 * BProjectionTable is the table of a select's projection: the rows of a base table with only
 * the selected columns (each a ColumnProjectionColumn of a base column), in select order.
 */
public class BProjectionTable
  extends BObject
  implements BITable
{
  /**
   * The projection of the named columns of the base table; an unknown name is refused.
   */
  public BProjectionTable(BITable base, String[] columnNames)
  {
    this.base = base;
    // The columns keep the order of columnNames, not the base table's order, and a name may appear
    // more than once.
    final ColumnProjectionColumn[] cols = new ColumnProjectionColumn[columnNames.length];
    ColumnList bc = base.getColumns();
    for (int i = 0; i < columnNames.length; ++i)
    {
      Column c = bc.get(columnNames[i]);
      // One unknown name fails the whole projection; nothing is built.
      if (c == null) throw new IllegalArgumentException("No column \"" + columnNames[i] + "\"");
      cols[i] = new ColumnProjectionColumn(c);
    }
    // The list is fixed here. list() hands out a copy, so callers cannot change the column order.
    this.columns = new ColumnList()
    {
      public int size() { return cols.length; }
      public Column get(int index) { return cols[index]; }
      public Column get(String name) { int i = indexOf(name); return i < 0 ? null : cols[i]; }
      public int indexOf(String name)
      {
        // Linear search by name; with a repeated name the first position wins.
        for (int i = 0; i < cols.length; ++i) if (cols[i].getName().equals(name)) return i;
        return -1;
      }
      public Column[] list() { return (Column[])cols.clone(); }
    };
  }

  public BITable getBaseTable() { return base; }

  private Column baseOf(Column c)
  {
    // A projection column maps to its base column. Any other column is passed through unchanged,
    // so base columns can be read here too.
    return c instanceof ColumnProjectionColumn ? ((ColumnProjectionColumn)c).getBaseColumn() : c;
  }

  public ColumnList getColumns() { return columns; }
  /**
   * Every cell read goes to the base table at the same row through the base column.
   */
  public BObject get(int row, Column col) { return base.get(row, baseOf(col)); }
  public String getString(int row, Column col) { return base.getString(row, baseOf(col)); }
  public float getFloat(int row, Column col) { return base.getFloat(row, baseOf(col)); }
  public double getDouble(int row, Column col) { return base.getDouble(row, baseOf(col)); }
  public int getInt(int row, Column col) { return base.getInt(row, baseOf(col)); }
  public long getLong(int row, Column col) { return base.getLong(row, baseOf(col)); }
  public boolean getBoolean(int row, Column col) { return base.getBoolean(row, baseOf(col)); }
  public int getFlags(int row, Column col) { return base.getFlags(row, baseOf(col)); }
  public BFacets getFacets(int row, Column col) { return base.getFacets(row, baseOf(col)); }
  public BFacets getTableFacets() { return base.getTableFacets(); }

  /**
   * The rows are the base table's rows in its order, none dropped; only the column list differs.
   */
  public int size() { return base.size(); }
  public BObject get(int index) { return base.get(index); }
  /**
   * list and cursor give the base rows themselves, which still hold every base column.
   */
  public BObject[] list() { return base.list(); }
  public BObject[] list(BObject[] a) { return base.list(a); }

  public Cursor cursor() { return base.cursor(); }
  public BIList toList() { return new BObjectList(cursor()); }
  /**
   * Already a table, so it returns itself.
   */
  public BITable toTable() { return this; }
  /**
   * The filtered collection wraps this projection rather than the base table.
   */
  public BICollection filter(IFilter filter) { return new BFilteredCollection(this, filter); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProjectionTable.class);

  private final BITable base;
  private final ColumnList columns;
}
