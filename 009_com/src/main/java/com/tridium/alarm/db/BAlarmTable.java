/*
 * Base for tables of alarm records: a subclass supplies the starting database cursor through
 * inner(), and this class wraps that cursor with the table filter and serves list and cell access
 * from it. The first size, get, list or cell read runs load(), which walks cursor() once and keeps
 * a copy of every accepted record. Later reads use those cached rows and do not see database
 * changes. There is one column per property of an alarm record, and each cell read casts the
 * column to BqlColumn and reads it from the cached record at that row.
 */
package com.tridium.alarm.db;

import com.tridium.alarm.AlarmTableCursor;
import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.collection.BqlColumnList;
import com.tridium.bql.collection.PropertyColumn;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BAlarmTable is the base class for alarm query
 * based tables. All alarm tables implement the same
 * functionality. All you have to do is provide a
 * starting database cursor.
 *
 */
public abstract class BAlarmTable
  extends    BObject
  implements BITable
{
  private BAlarmDatabase db;
  /**
   * May be null, meaning no filter; it is passed to each cursor and combined by and() when the
   * table is filtered further.
   */
  private IFilter filter;
  private Context context;

  private BqlColumnList columns;
  private ArrayList recs;   // BAlarmRecord

  /**
   * Construct with the alarm database
   */
  public BAlarmTable(BAlarmDatabase db)
  {
    this(db, null);
  }

  public BAlarmTable(BAlarmDatabase db, IFilter filter)
  {
    this.db = db;
    this.filter = filter;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTable.class);

  /**
   * Get the database
   */
  public BAlarmDatabase getAlarmDb()
  {
    return db;
  }

  public Cursor cursor()
  {
    // Each call asks the subclass for a fresh database cursor, so cursor() can be walked again
    // even after the rows are cached.
    return new AlarmTableCursor(
      BAlarmTable.this,
      inner(),
      filter);
  }

  protected abstract Cursor inner();

///////////////////////////////////////////////////////////////
// BCollection
///////////////////////////////////////////////////////////////    

  public BIList toList()
  {
    return this;
  }

  public BITable toTable()
  {
    return this;
  }

  public abstract BICollection filter(IFilter filter);

  /**
   * This table's filter and then the given one, so that filtering a filtered table keeps both.
   */
  protected IFilter and(IFilter next)
  {
    return IFilter.and(filter, next);
  }

///////////////////////////////////////////////////////////////
// BIList
///////////////////////////////////////////////////////////////    

  public int size()
  {
    load();
    return recs.size();
  }

  public BObject get(int index)
  {
    load();
    return (BObject)recs.get(index);
  }

  public BObject[] list()
  {
    // The array has exactly size() entries, in cursor order.
    load();
    return (BObject[])recs.toArray(new BObject[recs.size()]);
  }

  public BObject[] list(BObject[] a)
  {
    load();
    return (BObject[])recs.toArray(a);
  }

///////////////////////////////////////////////////////////////
// BITable
///////////////////////////////////////////////////////////////    

  public ColumnList getColumns()
  {
    if (columns == null)
    {
      // Columns come from the properties of a default record, so every alarm table has the same
      // columns in property order; they are built once and reused.
      Property[] p = new BAlarmRecord().getPropertiesArray();

      // create the column list from the metadata
      BqlColumn[] col = new BqlColumn[p.length];
      for (int i = 0; i < p.length; ++i)
      {
        BqlColumn c = new PropertyColumn(p[i]);
        col[i] = c;
      }
      columns = new BqlColumnList(col);
    }

    return columns;
  }

  public BObject get(int row, Column column)
  {
    load();
    // row indexes the cached records in cursor order. An index outside 0 to size()-1 throws from
    // the list, and a column that is not a BqlColumn fails the cast.
    return ((BqlColumn)column).get((BAlarmRecord)recs.get(row));
  }

  public String getString(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getString((BAlarmRecord)recs.get(row));
  }

  public float getFloat(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getFloat((BAlarmRecord)recs.get(row));
  }

  public double getDouble(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getDouble((BAlarmRecord)recs.get(row));
  }

  public int getInt(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getInt((BAlarmRecord)recs.get(row));
  }

  public long getLong(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getLong((BAlarmRecord)recs.get(row));
  }

  public boolean getBoolean(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getBoolean((BAlarmRecord)recs.get(row));
  }

  public int getFlags(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getFlags((BAlarmRecord)recs.get(row));
  }

  public BFacets getFacets(int row, Column column)
  {
    load();
    return ((BqlColumn)column).getFacets((BAlarmRecord)recs.get(row));
  }

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  private final void load()
  {
    // Loads only once, so a table keeps the rows it read at its first access.
    if (recs != null) return;

    // load all the records into an array
    recs = new ArrayList(1000);

    Cursor cursor = cursor();
    while (cursor.next())
    {
      // Keeps a new copy of each record rather than the object the cursor returned.
      BAlarmRecord r = (BAlarmRecord)((BAlarmRecord)cursor.get()).newCopy();
      recs.add(r);
    }
  }

  private BFacets tableFacets;
}
