package com.tridium.bql;

import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

import com.tridium.collection.GenericColumn;
import com.tridium.collection.GenericColumnList;

/**
 * BBqlResult is the table that a bql query over a component tree yields: one row for each
 * accepted component, one column for each selected field path (a missing field reads as null,
 * or as "" in getString).
 */
public class BBqlResult
  extends BObject
  implements BITable
{
  /**
   * There is one column for each of the query's selected paths, typed BObject because the values
   * differ from row to row. The rows array is held as given, not copied.
   */
  public BBqlResult(BqlQuery query, BComponent[] rows)
  {
    this.query = query;
    this.rows = rows;
    String[] names = query.getColumns();
    GenericColumn[] cols = new GenericColumn[names.length];
    for (int i=0; i<names.length; ++i)
      cols[i] = new GenericColumn(names[i], names[i], BObject.TYPE);
    this.columns = new GenericColumnList(cols);
  }

  /**
   * An empty result: a query made from "" and no rows.
   */
  public BBqlResult()
  {
    this(BqlQuery.make(""), new BComponent[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlResult.class);

  public BqlQuery getQuery() { return query; }

////////////////////////////////////////////////////////////////
// BICollection / BIList
////////////////////////////////////////////////////////////////

  public Cursor cursor() { return new RowCursor(rows); }

  /**
   * The result serves as its own list and its own table.
   */
  public BIList toList() { return this; }

  public BITable toTable() { return this; }

  /**
   * Keeps the rows the filter accepts, in their order, with the same query and columns.
   */
  public BICollection filter(IFilter filter)
  {
    java.util.ArrayList acc = new java.util.ArrayList();
    for (int i=0; i<rows.length; ++i)
      if (filter.accept(rows[i])) acc.add(rows[i]);
    return new BBqlResult(query, (BComponent[])acc.toArray(new BComponent[acc.size()]));
  }

  public int size() { return rows.length; }

  public BObject get(int index) { return rows[index]; }

  /**
   * Returns a copy, so callers cannot change this result's rows.
   */
  public BObject[] list() { return (BObject[])rows.clone(); }

  /**
   * When a is too short, a new array of a's component type and the rows' length takes its place.
   * Slots of a past the rows are left as they were.
   */
  public BObject[] list(BObject[] a)
  {
    if (a.length < rows.length) a = (BObject[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), rows.length);
    System.arraycopy(rows, 0, a, 0, rows.length);
    return a;
  }


////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  public ColumnList getColumns() { return columns; }

  /**
   * Each call evaluates the column's path on the row afresh. Nothing is cached.
   */
  public BObject get(int row, Column col) { return query.getColumnValue(rows[row], col.getName()); }

  public String getString(int row, Column col)
  {
    BObject v = get(row, col);
    if (v == null) return "";
    if (v instanceof BString) return ((BString)v).getString();
    return v.toString();
  }

  public float getFloat(int row, Column col) { return (float)getDouble(row, col); }

  /**
   * Null or a non-number throws ClassCastException. getInt and getLong truncate, so 2.9 gives 2.
   */
  public double getDouble(int row, Column col)
  {
    BObject v = get(row, col);
    if (v instanceof BNumber) return ((BNumber)v).getDouble();
    if (v instanceof BINumeric) return ((BINumeric)v).getNumeric();
    throw new ClassCastException("Not a number: " + col.getName());
  }

  public int getInt(int row, Column col) { return (int)getDouble(row, col); }

  public long getLong(int row, Column col) { return (long)getDouble(row, col); }

  /**
   * Only BIBoolean values are read. Null throws as well.
   */
  public boolean getBoolean(int row, Column col)
  {
    BObject v = get(row, col);
    if (v instanceof BIBoolean) return ((BIBoolean)v).getBoolean();
    throw new ClassCastException("Not a boolean: " + col.getName());
  }

  /**
   * Cells carry no flags and no facets.
   */
  public int getFlags(int row, Column col) { return 0; }

  public BFacets getFacets(int row, Column col) { return BFacets.NULL; }

  public BFacets getTableFacets() { return BFacets.NULL; }

  public String toString(Context cx)
  {
    return query + " (" + rows.length + " rows)";
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  final class RowCursor
    implements TableCursor
  {
    /**
     * The cursor starts before the first row (i = -1), so next must be called before the first
     * get. Past the last row, next keeps returning false and get throws.
     */
    RowCursor(BComponent[] rows) { this.rows = rows; }

    public BITable getTable() { return BBqlResult.this; }

    public BObject get(Column col) { return BBqlResult.this.get(row(), col); }

    public String getString(Column col) { return BBqlResult.this.getString(row(), col); }

    public float getFloat(Column col) { return BBqlResult.this.getFloat(row(), col); }

    public double getDouble(Column col) { return BBqlResult.this.getDouble(row(), col); }

    public int getInt(Column col) { return BBqlResult.this.getInt(row(), col); }

    public long getLong(Column col) { return BBqlResult.this.getLong(row(), col); }

    public boolean getBoolean(Column col) { return BBqlResult.this.getBoolean(row(), col); }

    public int getFlags(Column col) { return BBqlResult.this.getFlags(row(), col); }

    public BFacets getFacets(Column col) { return BBqlResult.this.getFacets(row(), col); }

    private int row()
    {
      if (i < 0 || i >= rows.length) throw new IllegalStateException("No current row");
      return i;
    }

    public Context getContext() { return null; }

    public boolean next() { return ++i < rows.length; }

    public boolean nextComponent() { return next(); }

    /**
     * Skips rows that are not of the given type. When none is left, the cursor ends past the last
     * row.
     */
    public boolean next(Class type)
    {
      while (next()) if (type.isInstance(rows[i])) return true;
      return false;
    }

    public BObject get()
    {
      if (i < 0 || i >= rows.length) throw new IllegalStateException("No current row");
      return rows[i];
    }

    final BComponent[] rows;
    int i = -1;
  }

  private final BqlQuery query;
  private final BComponent[] rows;
  private final GenericColumnList columns;
}
