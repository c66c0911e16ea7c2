/*
 * Presents any BITable as a BIDataTable without copying its rows. Each source column is wrapped
 * once, at construction, in a TranslatedColumn. IsDataColumn passes values through unchanged for
 * columns whose type is already a data type, and ToDataColumn converts each value with
 * toDataValue() as it is read. The typed getters on the table and on ToDataCursor cast the Column
 * argument to TranslatedColumn and hand it the wrapped table or the wrapped cursor. So callers
 * must pass columns taken from this wrapper's getColumns(), not from the source table. get(int)
 * hands out one shared BDataRow that is repositioned on each call.
 */
package com.tridium.data;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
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
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

public class BToDataTable
  extends BObject
  implements BIDataTable
{
  /**
   * The translated column list is built once here from the source's columns at this moment, in the
   * same order, so column indexes match the source table.
   */
  public BToDataTable(BITable table)
  {
    this.table = table;
    ColumnList columns = table.getColumns();
    int ncols = columns.size();
    this.columns = new DataColumnList();
    
    for(int i = 0; i < ncols; ++i)
      this.columns.addColumn(translateColumn(columns.get(i)));
  }

  /**
   * A table that already is a BIDataTable is returned as is, so repeated calls never stack
   * wrappers.
   */
  public static BIDataTable toDataTable(BITable table)
  {
    if (table instanceof BIDataTable) return (BIDataTable)table;
    else return new BToDataTable(table);
  } 

  /**
   * Filtering runs on the source table. The result is turned into a table and wrapped again, so
   * its columns are translated afresh rather than reusing this wrapper's columns.
   */
  public BICollection filter(IFilter filter)
  {
    return new BToDataTable(table.filter(filter).toTable());
  }
  
  /**
   * The source cursor must be a TableCursor or the cast fails. Row navigation stays with the
   * source cursor, while column reads go through the translated columns.
   */
  public Cursor cursor() { return new ToDataCursor(this, (TableCursor)table.cursor()); }
  /**
   * This object serves as its own list and table view, so no copy is made.
   */
  public BIList toList() { return this; }
  
////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  /** Get the current row count. */
  public int size() { return table.size(); }
  
  /** 
   * Return a BObject reference to the row using 
   * BDataRow.  WARNING: this object is reused.
   */
  public BObject get(int row)
  {
    // The row object is created lazily and then only moved with setRow. A caller that keeps a
    // reference from an earlier call will see it point at the latest row.
    if (rowObject == null) 
      rowObject = new BDataRow(this, row);
    else 
      rowObject.setRow(row);
      
    return rowObject;
  }

  /**
   * Each row is copied because get(i) returns the same shared object each time. For a size of 3,
   * three separate BDataRow copies for rows 0, 1 and 2 are returned.
   */
  public BObject[] list()
  {
    int ncol = size();
    BDataRow[] rows = new BDataRow[ncol];
    
    for(int i = 0; i < ncol; ++i)   
      rows[i] = ((BDataRow)get(i)).copy();
    
    return rows;
  }

  /**
   * The port argument is ignored, and a fresh BDataRow array is always returned.
   */
  public BObject[] list(BObject[] port) { return list(); }
  
  public BITable toTable() { return this; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Get the table facets. */
  public BFacets getTableFacets() { return table.getTableFacets(); }
  
  /** Get the columns. */
  public ColumnList getColumns() { return columns; }
  
////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  public BObject get(int row, Column c) 
  { return ((TranslatedColumn)c).get(row, table); }
  
  public String getString(int row, Column c) 
  { return ((TranslatedColumn)c).getString(row, table); }

  public double getDouble(int row, Column c) 
  { return ((TranslatedColumn)c).getDouble(row, table); }
  
  public float getFloat(int row, Column c) 
  { return ((TranslatedColumn)c).getFloat(row, table); }
  
  public boolean getBoolean(int row, Column c) 
  { return ((TranslatedColumn)c).getBoolean(row, table); }
  
  public int getInt(int row, Column c) 
  { return ((TranslatedColumn)c).getInt(row, table); }
  
  public long getLong(int row, Column c) 
  { return ((TranslatedColumn)c).getLong(row, table); }
  
  public int getFlags(int row, Column c) 
  { return ((TranslatedColumn)c).getFlags(row, table); }
  
  public BFacets getFacets(int row, Column c) 
  { return ((TranslatedColumn)c).getFacets(row, table); }

////////////////////////////////////////////////////////////////
// translateColumn
////////////////////////////////////////////////////////////////

  public Column translateColumn(Column col)
  {
    // Choosing per column keeps data-type columns free of conversion cost. Only columns of other
    // types pay for toDataValue() on each read.
    if (col.getType().isDataType()) 
      return new IsDataColumn(col);
    else 
      return new ToDataColumn(col);
  }

////////////////////////////////////////////////////////////////
// Type management
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The type is registered with the runtime type system for this class.
   */
  public static final Type TYPE = Sys.loadType(BToDataTable.class);

  /**
   * The source table that all row counts, facets and values are read from.
   */
  private BITable table;
  /**
   * The translated columns handed out by getColumns(); the getters rely on these being
   * TranslatedColumn instances.
   */
  private DataColumnList columns;
  /**
   * The shared row object returned by get(int), or null until the first call.
   */
  private BDataRow rowObject;

////////////////////////////////////////////////////////////////
// TranslatedColumn
//////////////////////////////////////////////////////////////// 

  abstract static class TranslatedColumn
    implements Column
  {
    /**
     * Name, display name, flags and facets come from the wrapped column, so only the type and the
     * values can differ from the source.
     */
    public TranslatedColumn(Column c) { this.innerColumn = c; }
  
    public String getName() { return innerColumn.getName(); }
    public String getDisplayName(Context context) { return innerColumn.getDisplayName(context); }
    public int getFlags() { return innerColumn.getFlags(); }
    public BFacets getFacets() { return innerColumn.getFacets(); }

    public abstract BObject get(int row, BITable table);
    public abstract String getString(int row, BITable table);
    public abstract double getDouble(int row, BITable table);
    public abstract float getFloat(int row, BITable table);
    public abstract boolean getBoolean(int row, BITable table);
    public abstract int getInt(int row, BITable table);
    public abstract long getLong(int row, BITable table);
    
    /**
     * Per-row flags and facets are always read from the source with the untranslated column, in
     * both subclasses.
     */
    public int getFlags(int row, BITable table) { return table.getFlags(row, innerColumn); }
    public BFacets getFacets(int row, BITable table) { return table.getFacets(row, innerColumn); }

    public abstract BObject get(TableCursor c);
    public abstract String getString(TableCursor c);
    public abstract double getDouble(TableCursor c);
    public abstract float getFloat(TableCursor c);
    public abstract boolean getBoolean(TableCursor c);
    public abstract int getInt(TableCursor c);
    public abstract long getLong(TableCursor c);
    
    public int getFlags(TableCursor c) { return c.getFlags(innerColumn); }
    public BFacets getFacets(TableCursor c) { return c.getFacets(innerColumn); }
    
    /**
     * Produces "name:typeSpec" using this column's type, which for a converted column is the data
     * type rather than the source type.
     */
    public String toString()
    {
      StringBuffer s = new StringBuffer();
      s.append(getName()).append(':').append(getType().getTypeSpec());
      return s.toString();
    }

    protected Column innerColumn;    
  }

////////////////////////////////////////////////////////////////
// IsDataColumn
//////////////////////////////////////////////////////////////// 

  static class IsDataColumn 
    extends TranslatedColumn
  {
    public IsDataColumn(Column c) { super(c); }
    
    /**
     * The type is reported unchanged because the source type is already a data type.
     */
    public Type getType() { return innerColumn.getType(); }

    /**
     * Each read goes straight to the source table with the inner column; nothing is converted.
     */
    public BObject get(int row, BITable table) { return table.get(row, innerColumn); }
    public String getString(int row, BITable table) { return table.getString(row, innerColumn); }
    public double getDouble(int row, BITable table) { return table.getDouble(row, innerColumn); }
    public float getFloat(int row, BITable table) { return table.getFloat(row, innerColumn); }
    public boolean getBoolean(int row, BITable table) { return table.getBoolean(row, innerColumn); }
    public int getInt(int row, BITable table) { return table.getInt(row, innerColumn); }
    public long getLong(int row, BITable table) { return table.getLong(row, innerColumn); }

    public BObject get(TableCursor c) { return c.get(innerColumn); }
    public String getString(TableCursor c) { return c.getString(innerColumn); }
    public double getDouble(TableCursor c) { return c.getDouble(innerColumn); }
    public float getFloat(TableCursor c) { return c.getFloat(innerColumn); }
    public boolean getBoolean(TableCursor c) { return c.getBoolean(innerColumn); }
    public int getInt(TableCursor c) { return c.getInt(innerColumn); }
    public long getLong(TableCursor c) { return c.getLong(innerColumn); }
  }


////////////////////////////////////////////////////////////////
// ToDataColumn
//////////////////////////////////////////////////////////////// 

  static class ToDataColumn 
    extends TranslatedColumn
  {
    /**
     * The data type is worked out once here. Abstract types, interfaces and non-BValue types
     * become BString. Otherwise a default instance of the type is made and asked for its data
     * value, and that value's type is used. When the result differs from the source type, the
     * column's facets gain an "origType" entry holding the source type spec, so a reader can still
     * see the original type.
     */
    public ToDataColumn(Column c) 
    { 
      super(c); 
      
      // get the column's type
      Type type = c.getType();
      
      // if the type is not an instantiatable BValue then assume its a string
      if (type.isAbstract() || type.isInterface() || !type.is(BValue.TYPE))
      {
        columnType = BString.TYPE;
      }
      else
      {
        // The instance exists only to learn which data type this value type converts to. The type
        // must therefore be instantiable.
        BValue inst = (BValue)type.getInstance();
        BIDataValue val = inst.toDataValue();
        columnType = val.getType();
      }

      // column facets are null by default... if the column
      // type is non data, then save the non data type string
      // in the facets under "origType"
      if (type.equals(columnType))
      {
        // No facets are stored here, so getFacets() falls back to the inner column's facets.
        facets = null;
      } 
      else
      {
        // get column type as string
        BString orig = BString.make(type.getTypeSpec().toString());
        
        // set column facets with original type
        facets = BFacets.make(c.getFacets(), "origType", orig);
      }
    }
    
    /**
     * Reports the converted data type, which the encoder uses to pick the wire format for each
     * cell.
     */
    public Type getType() { return columnType; }
    public BFacets getFacets() { if (facets == null) return super.getFacets(); else return facets; }

    /**
     * Every value is converted when it is read, so the source table is never changed.
     */
    public BObject get(int row, BITable table) 
    { return (BObject)table.get(row, innerColumn).toDataValue(); }
    /**
     * Strings are built from the converted data value's toString().
     */
    public String getString(int row, BITable table) { return table.get(row, innerColumn).toDataValue().toString(); }
    /**
     * These typed reads cast the converted value to a specific wrapper class. They work only when
     * the column's data type matches the getter.
     */
    public double getDouble(int row, BITable table) { return ((BDouble)table.get(row, innerColumn).toDataValue()).getDouble(); }
    public float getFloat(int row, BITable table) { return ((BFloat)table.get(row, innerColumn).toDataValue()).getFloat(); }
    public boolean getBoolean(int row, BITable table) { return ((BBoolean)table.get(row, innerColumn).toDataValue()).getBoolean(); }
    public int getInt(int row, BITable table) { return ((BInteger)table.get(row, innerColumn).toDataValue()).getInt(); }
    public long getLong(int row, BITable table) { return ((BLong)table.get(row, innerColumn).toDataValue()).getLong(); }

    public BObject get(TableCursor cursor) { return (BObject)cursor.get(innerColumn).toDataValue(); }
    /**
     * Unlike the row-based getString, this reads the inner cursor's string directly without
     * toDataValue().
     */
    public String getString(TableCursor cursor) { return cursor.getString(innerColumn); }
    public double getDouble(TableCursor cursor) { return ((BDouble)cursor.get(innerColumn).toDataValue()).getDouble(); }
    public float getFloat(TableCursor cursor) { return ((BFloat)cursor.get(innerColumn).toDataValue()).getFloat(); }
    public boolean getBoolean(TableCursor cursor) { return ((BBoolean)cursor.get(innerColumn).toDataValue()).getBoolean(); }
    public int getInt(TableCursor cursor) { return ((BInteger)cursor.get(innerColumn).toDataValue()).getInt(); }
    public long getLong(TableCursor cursor) { return ((BLong)cursor.get(innerColumn).toDataValue()).getLong(); }

    private Type columnType;
    private BFacets facets = null;
  }

////////////////////////////////////////////////////////////////
// ToDataCursor
//////////////////////////////////////////////////////////////// 

  static class ToDataCursor
    implements TableCursor
  {
    /**
     * The table kept here is the wrapper, so getTable() on this cursor returns the data-table view
     * rather than the source table.
     */
    public ToDataCursor(BITable table, TableCursor inner)
    {
      this.table = table;
      this.inner = inner;
    }
    
    public Context getContext() { return inner.getContext(); }
    /**
     * Row movement is entirely the inner cursor's, so the translated reads always follow its
     * current position.
     */
    public boolean next() { return inner.next(); }
    public boolean nextComponent() { return inner.nextComponent(); }
    public boolean next(Class type) { return inner.next(type); }
    /**
     * Returns the inner cursor's current object unchanged.
     */
    public BObject get() { return inner.get(); }
    public BITable getTable() { return table; }

    /**
     * Columns must come from the wrapper's column list. Each one then reads from the inner cursor
     * with its own inner column.
     */
    public BObject get(Column col) { return ((TranslatedColumn)col).get(inner); }
    public String getString(Column col) { return ((TranslatedColumn)col).getString(inner); }
    public double getDouble(Column col) { return ((TranslatedColumn)col).getDouble(inner); }
    public float getFloat(Column col) { return ((TranslatedColumn)col).getFloat(inner); }
    public int getInt(Column col) { return ((TranslatedColumn)col).getInt(inner); }
    public long getLong(Column col) { return ((TranslatedColumn)col).getLong(inner); }
    public boolean getBoolean(Column col) { return ((TranslatedColumn)col).getBoolean(inner); }
    
    public int getFlags(Column col) { return ((TranslatedColumn)col).getFlags(inner); }
    public BFacets getFacets(Column col) { return ((TranslatedColumn)col).getFacets(inner); }

    BITable table;
    TableCursor inner;
  }
}
