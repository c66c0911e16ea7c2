/*
 * Presents the history configurations of one history database as a read-only table and list. Its
 * cursor walks the database's own cursor and passes on only configs whose history the cursor's
 * context may read at operator level and, when a filter is set, that the filter accepts. The list
 * and table reads fill a config cache once, on first use, by draining that cursor, and then answer
 * from it. Filtering returns a new instance with an empty cache rather than changing this one.
 */
package com.tridium.history.db;

import com.tridium.bql.collection.ColumnUtil;
import com.tridium.bql.collection.PropertyColumn;

import java.util.ArrayList;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BSysHistories is a light-weight BITable that maintains a list
 * of all the BHistoryConfig within a BHistoryDatabase.  It caches the list 
 * of configurations lazily as needed.
 *
 */
public class BSysHistories
  extends BSystemTable
{
  public BSysHistories(BHistoryDatabase db, Context cx)
  {
    // A null filter means only the permission check limits which configs appear.
    this(db, cx, null);
  }

  public BSysHistories(BHistoryDatabase db, Context cx, IFilter filter)
  {
    this.db = db;
    this.cx = cx;
    this.filter = filter;
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    // Only the database is compared, not the context or filter, so two tables over the same
    // database instance are equal; without a database on both sides, only the same object is
    // equal.
    if (!(obj instanceof BSysHistories)) return false;
    BSysHistories sh = (BSysHistories)obj;
    return (db != null && sh.db != null) ?
             db == sh.db :
             this == obj;
  }

////////////////////////////////////////////////////////////////
// BICollection
////////////////////////////////////////////////////////////////

  public Cursor cursor()
  {
    // Each call builds a fresh cursor over the database, so it reflects current configs even after
    // the cache is filled.
    return new ConfigTableCursor(this, db.cursor(), filter);
  }

  public BICollection filter(IFilter filter)
  {
    // The new table combines the existing filter with the new one and starts with its own unloaded
    // cache.
    return new BSysHistories(db, cx, IFilter.and(this.filter, filter));
  }

  public BIList toList()
  {
    // Returns this table itself once its cache is filled, not a copy.
    load();
    return  this;
  }

////////////////////////////////////////////////////////////////
// BIList
////////////////////////////////////////////////////////////////

  public int size()
  {
    load();
    return list.size();
  }

  public BObject[] list()
  {
    load();
    BHistoryConfig[] a = new BHistoryConfig[list.size()];
    // The array is sized exactly to the cache, so its runtime type is BHistoryConfig[] rather than
    // BObject[].
    return (BHistoryConfig[])list.toArray(a);
  }

  public BObject[] list(BObject[] a)
  {
    load();
    // Follows ArrayList.toArray: a big enough array is filled in place, a smaller one is replaced
    // by a new array of the same runtime type.
    return (BObject[])list.toArray(a);
  }

  public BObject get(int index)
  {
    load();
    // An index outside the cached rows throws IndexOutOfBoundsException from the list.
    return (BObject)list.get(index);
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  public BITable toTable()
  {
    return this;
  }
  
  public ColumnList getColumns()
  {
    // Columns are the properties of the config type, so each row's cells are read from one config.
    return ColumnUtil.getPropertyColumns(BHistoryConfig.TYPE);
  }
  
  public BObject get(int row, Column col)
  {
    load();
    // Any column not built as a PropertyColumn fails here with a ClassCastException, as in the
    // other typed cell readers below.
    return ((PropertyColumn)col).get((BObject)list.get(row));
  } 

  public String getString(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getString((BObject)list.get(row));
  } 

  public double getDouble(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getDouble((BObject)list.get(row));
  } 

  public float getFloat(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getFloat((BObject)list.get(row));
  } 

  public int getInt(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getInt((BObject)list.get(row));
  } 

  public long getLong(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getLong((BObject)list.get(row));
  } 

  public boolean getBoolean(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getBoolean((BObject)list.get(row));
  } 

  public int getFlags(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getFlags((BObject)list.get(row));
  } 
  
  public BFacets getFacets(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getFacets((BObject)list.get(row));
  }

  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }

////////////////////////////////////////////////////////////////
// Lazy Cache
////////////////////////////////////////////////////////////////

  private final synchronized void load()
  {
    // Once filled, the cache is kept for this instance's life; it is never refreshed here.
    if (list != null) return;
    
    // The cursor has already dropped configs the context may not read, so the cache holds only
    // visible rows.
    Cursor cursor = cursor();
    list = new ArrayList(256);
    while (cursor.next())
    {
      BHistoryConfig config = (BHistoryConfig)cursor.get();
      if (filter != null && !filter.accept(config)) continue;
      list.add(config);
    }
  }
  
//////////////////////////////////////////////////////////////////////////
// ConfigTableCursor
//////////////////////////////////////////////////////////////////////////
  
  private class ConfigTableCursor
    implements TableCursor
  {
    public ConfigTableCursor(BSysHistories table, Cursor inner, IFilter filter)
    {
      this.table  = table;
      this.inner  = inner;
      this.filter = filter;
      // The table's context wins; the inner cursor's facets are added only when present. For
      // example, with a table context and inner facets, a BasicContext joins the two; with empty
      // inner facets, the table context is used alone.
      Context cx  = inner.getContext();
      if (table.cx == null)
      {
        this.cx = cx;
      }
      else
      {                                                    
        if (cx == null || cx.getFacets() == null || cx.getFacets().isNull())  
          this.cx = table.cx;
        else                          
          this.cx = new BasicContext(table.cx, cx.getFacets());       
      }
    }

    public Context getContext()  { return cx; }
    
    public BITable getTable() { return table; }
    
    public BObject get() { return inner.get(); }
    
    public boolean next()
    {
      while (true)
      {
        // Returns false only when the inner cursor is used up; skipped configs never end the walk
        // early.
        if (!inner.next()) return false;
        BHistoryConfig config = (BHistoryConfig)inner.get();
        // Permissions are looked up per history id with the merged context, so the same database
        // can show different rows to different users.
        BPermissions perms = BLocalHistoryDatabase.getPermissionsForId(
          ((BSysHistories)getTable()).db, config.getId(), getContext());
        if (perms.hasOperatorRead()) 
        {
          if (filter == null) break;
          if (filter.accept(config)) break;
        }
      }
      return true;
    }
    
    public boolean nextComponent()
    {
      return next();
    }
    
    public boolean next(Class type)
    {
      // Typed requests for configs or their supertypes go through the permission and filter checks;
      // any other type is passed straight to the inner cursor.
      if (BHistoryConfig.class.isAssignableFrom(type) || type.isAssignableFrom(BHistoryConfig.class)) return next();
      return inner.next(type);
    }

    /**
     * Cell readers use the inner cursor's current item, so they are valid only after next has
     * returned true.
     */
    public BObject get(Column col) { return ((PropertyColumn)col).get(inner.get()); }
    public String getString(Column col) { return ((PropertyColumn)col).getString(inner.get()); }
    public float getFloat(Column col) { return ((PropertyColumn)col).getFloat(inner.get()); }
    public double getDouble(Column col) { return ((PropertyColumn)col).getDouble(inner.get()); }
    public int getInt(Column col) { return ((PropertyColumn)col).getInt(inner.get()); }
    public long getLong(Column col) { return ((PropertyColumn)col).getLong(inner.get()); }
    public boolean getBoolean(Column col) { return ((PropertyColumn)col).getBoolean(inner.get()); }
    public int getFlags(Column col) { return ((PropertyColumn)col).getFlags(inner.get()); }
    public BFacets getFacets(Column col) { return ((PropertyColumn)col).getFacets(inner.get()); }  
    
    private BITable table;
    private Cursor inner;
    private IFilter filter;
    private Context cx;
  }

  
////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  private BHistoryDatabase db;
  /**
   * Base context for permission checks; may be null, in which case each cursor uses its inner
   * cursor's context.
   */
  private Context cx;
  private IFilter filter;
  /**
   * Null until load runs; then holds the visible configs in cursor order.
   */
  private ArrayList list;
      
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BSysHistories.class);
  public Type getType() { return TYPE; }

}
