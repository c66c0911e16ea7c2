/*
 * Serves the records of one history between an optional start and end time as a table, in
 * ascending or descending order and optionally filtered. cursor() streams records from the history
 * on every call, while size, get, list and the cell getters go through load(), which reads the
 * matching records once, keeps copies and serves later calls from them. Table facets hold the
 * history id and display name, the time range, the summary's first and last timestamps taken at
 * construction, and the time zone. combine appends another query's cached records, and bqlQuery
 * hands BQL to the space of a Fox-backed history.
 */
package com.tridium.history;

import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.collection.PropertyColumn;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.history.fox.BFoxHistorySpace;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.bql.RemoteQueryable;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFilter;

 /**
 * The list of records of a history time range, loaded locally.  Cached as
 * opposed to pulled fresh for each column value.
 */ 
public class BHistoryTimeQuery extends BObject
  implements BITable, RemoteQueryable
{    

/////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
 
  /**
   * Constructor.
   */
  public BHistoryTimeQuery(BHistory h, BAbsTime to, BAbsTime td, boolean descending)
  { 
    // Public queries start unfiltered; filtered ones come only from filter().
    this(h, to, td, null, descending);
  }

  /**
   * Constructor.
   */
  private BHistoryTimeQuery(BHistory h, BAbsTime startTime, BAbsTime endTime,
                            IFilter filter, boolean descending)
  {
    this.history      = h;
    this.startTime    = startTime;
    this.endTime      = endTime;
    this.filter       = filter;
    this.descending = descending;
    // Facets start with the id and full display name; each optional value is added only when
    // non-null, so a query with no end time carries no endTime facet.
    tableFacets         = 
      BFacets.make("historyId", 
        BString.make(history.getId().encodeToString()),
        "tableName", BString.make(
          history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));

    if (startTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    }
    if (endTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", endTime));
    }

    // Summary timestamps are read once here, so the facets keep the values seen at construction
    // even if the history grows afterwards.
    BHistorySummary summary = h.getSummary();

    BAbsTime first = summary.getFirstTimestamp();
    BAbsTime last = summary.getLastTimestamp();
    if (first != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", first));
    }
    if (last != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", last));
    }
    
    BTimeZone tz = h.getConfig().getTimeZone();
    if (tz != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));     
    }
  }

/////////////////////////////////////////////////////////////////
// History Methods
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BICollection
////////////////////////////////////////////////////////////////

  /**
   * Cursor the data.
   */
  public Cursor cursor()
  {
    // Unlike the indexed accessors, this neither uses nor fills the cached list; each cursor reads
    // the history again, with the filter handed to the cursor wrapper.
    return new HistoryTableCursor(this, history.timeQueryCursor(startTime, endTime, descending), filter);
  }

  /**
   * Filter by the specified predicate.
   */
  public BICollection filter(IFilter filter)
  {
    // create a new query with the filter set
    return new BHistoryTimeQuery(history, startTime, endTime, IFilter.and(this.filter, filter), descending);
  }

////////////////////////////////////////////////////////////////
// BIList
////////////////////////////////////////////////////////////////

  /**
   * Convert to list.
   */
  public BIList toList()
  {
    // The query serves as its own list; the indexed methods below load the records on first use.
    return this;
  }

  /**
   * Get the number of items.
   */
  public int size()
  {
    // The first call to any indexed method reads the whole range; later calls are served from
    // memory.
    load();
    return list.size();
  }

  /**
   * Get the item at the specified index.
   */
  public BObject get(int index)
  {
    load();
    return (BObject)list.get(index);
  }
  
  public BObject[] list()
  {
    load();
    // Builds an array whose runtime element type is the history's record class, sized exactly to
    // the list, so callers can cast it to that record array type.
    Class cls = history.getRecordType().getResolvedType().getTypeClass();
    return (BObject[])list.toArray((Object[])Array.newInstance(cls, list.size()));
  }

  public BObject[] list(BObject[] array)
  {
    load();
    // Standard toArray rules apply: a too-small array is replaced by a new one of the same element
    // type, and a larger one gets null after the last record.
    return (BObject[])list.toArray(array);
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  /**
   * Return this.
   */
  public BITable toTable()
  {
    return this;
  }

  /**
   * Get the table's column metadata.
   */
  public ColumnList getColumns()
  {
    // Columns come from the history config and are built once, then reused.
    if (columns == null)
    {
      columns = HistoryColumns.getColumns(history.getConfig());
    }
    return columns;
  }

  /**
   * Get a cell value.
   */
  public BObject get(int row, Column c)
  {
    load();
    // Holds for every cell getter: the column must be a PropertyColumn, such as those from
    // getColumns, or the cast fails, and the row indexes the cached list, so it must be below
    // size().
    return ((PropertyColumn)c).get((BObject)(list.get(row)));
  }

  /**
   * Get a cell value.
   */
  public String getString(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getString((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell value.
   */
  public double getDouble(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getDouble((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell value.
   */
  public float getFloat(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getFloat((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell value.
   */
  public int getInt(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getInt((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell value.
   */
  public long getLong(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getLong((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell value.
   */
  public boolean getBoolean(int row, Column c)
  {
    load();
    return ((PropertyColumn)c).getBoolean((BObject)(list.get(row)));
  }
  
  /**
   * Get a cell's flags.
   */ 
  public int getFlags(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getFlags((BObject)(list.get(row)));
  }

  /**
   * Get a cell's facets.
   */ 
  public BFacets getFacets(int row, Column col)
  {
    load();
    return ((PropertyColumn)col).getFacets((BObject)(list.get(row)));
  }
  
////////////////////////////////////////////////////////////////
// BHistoryTimeQuery
////////////////////////////////////////////////////////////////

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  private final synchronized void load()
  {
    // Runs at most once per query: afterwards list is non-null and later calls return at once.
    // Synchronized so concurrent first calls do not both read the history.
    if (list != null) return;

    Cursor c = history.timeQueryCursor(startTime, endTime, descending);
    list = new ArrayList(128);
    while(c.next())
    {
      BHistoryRecord rec = (BHistoryRecord)c.get();
      // Records the filter rejects are skipped, so size() counts only accepted ones.
      if (filter != null && !filter.accept(rec))
        continue;
      // Stores a copy of each record rather than the object the cursor returned.
      list.add(rec.newCopy(true));
    }
  }

  /**
   * Appends that query's records after this one's and returns this query, changed in place.
   * Example: if this covers A to B and that covers B to C, afterwards this holds the A to B
   * records followed by the B to C ones, its end time is C, and its facets are those of that with
   * this query's start time added back.
   */
  public synchronized BHistoryTimeQuery combine(BHistoryTimeQuery that)
  {
    this.load();
    that.load();
    
    Iterator iter = that.list.iterator();
    while(iter.hasNext())
    {
      list.add(iter.next());
    }
    
    this.endTime = that.endTime;
    this.tableFacets = that.tableFacets;

    if (this.startTime != null)
    {
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    }
    
    return this;
  }

  public BObject bqlQuery(BOrd query)
  {
    // Only a Fox-backed history can pass the query to its remote space; any other history raises
    // UnresolvedException.
    if (history instanceof BFoxHistory)
    {
      BFoxHistorySpace space = (BFoxHistorySpace)history.getSpace();
      
      return space.bqlQuery(query);
    }
    else
    {
      throw new UnresolvedException("Query is not remote.");
    }
  }
  
/////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    
  private BHistory history;
  private BAbsTime startTime;
  private BAbsTime endTime;
  /**
   * Null until load() runs; afterwards holds the copied records in cursor order.
   */
  private ArrayList list;
  private ColumnList columns;
  /**
   * Null means every record is accepted.
   */
  private IFilter filter;
  private BFacets tableFacets;
  /**
   * Passed to each timeQueryCursor call, so the cursor and the cached list use the same order.
   */
  private boolean descending;
  
 ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  public static final Type TYPE = Sys.loadType(BHistoryTimeQuery.class);

}
