/*
 * Presents the results of a BQL query on a BLocalDbHistory as a table of history records. cursor()
 * runs the query again on every call, while the size, list and row accessors run it once in load()
 * and cache copies of the records that pass the filter. filter() returns a new result whose filter
 * is this one's filter and-combined with the new one. The constructor builds the table facets from
 * the history's own facets, its first and last timestamps, its time zone, and startTime/endTime
 * taken from the query's timestamp range or, failing that, from the first and last timestamps.
 */
package com.tridium.history.db;

import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;
import com.tridium.history.HistoryTableCursor;
import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.collection.PropertyColumn;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFilter;

/**
 * BHistoryQueryResult exports a BQL select query as a BITable.
 *
 */
public class BHistoryQueryResult
  extends BObject
  implements BITable
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryQueryResult.class);

////////////////////////////////////////////////////////////////
// Collection
////////////////////////////////////////////////////////////////

  public Cursor cursor()
  {
    // The cursor is not cached: each call runs the query again and passes this result's filter to
    // HistoryTableCursor.
    return new HistoryTableCursor(this, history.doBqlQuery(query), filter);
  }

  public BICollection filter(IFilter filter)
  {
    // The new result has its own empty cache, so the combined filter takes effect on that result's
    // first load.
    return new BHistoryQueryResult(history, query, IFilter.and(this.filter, filter));
  }

  public BIList toList()
  {
    return this;
  }

  public int size()
  {
    load();
    return list.size();
  }

  public BObject get(int index)
  {
    load();
    return (BObject)list.get(index);
  }

  public BObject[] list()
  {
    load();
    // The array is created with the history's record class, so callers can cast it to the concrete
    // record array type.
    Class c = history.getRecordType().getResolvedType().getTypeClass();
    return (BObject[])list.toArray((BObject[])Array.newInstance(c, list.size()));
  }

  public BObject[] list(BObject[] a)
  {
    load();
    return (BObject[])list.toArray(a);
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  public BITable toTable() { return this; }

  public ColumnList getColumns()
  {
    // Columns are built once from the history config and then reused.
    if (columns == null)
      columns = HistoryColumns.getColumns(history.getConfig());
    return columns;
  }

  public BObject get(int row, Column col)
  {
    load();
    // col must be a PropertyColumn; any other Column type fails the cast.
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
    return tableFacets;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  private final synchronized void load()
  {
    // Once list is filled it is never reloaded, so later writes to the history show up in cursor()
    // but not in the cached row accessors.
    if (list != null) return;

    Cursor c = history.doBqlQuery(query);
    this.list = new ArrayList(128);
    while(c.next())
    {
      BHistoryRecord rec = (BHistoryRecord)c.get();
      if (filter != null && !filter.accept(rec)) continue;
      // Each accepted record is stored as a copy made with newCopy(true), not as the object
      // returned by the cursor.
      list.add(rec.newCopy(true));
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHistoryQueryResult(BLocalDbHistory history, BqlQuery query)
  {
    // A null filter keeps every record the query returns.
    this(history, query, null);
  }

  private BHistoryQueryResult(BLocalDbHistory history, BqlQuery query, IFilter filter)
  {
    this.history = history;
    this.query  = query;
    this.filter = filter;

    // start from the table facets of the history
    this.tableFacets = history.getTableFacets();

    // get facets from history summary
    BHistorySummary sum = history.getSummary();
    BAbsTime firstTimestamp = sum.getFirstTimestamp();
    BAbsTime lastTimestamp = sum.getLastTimestamp();

    if (firstTimestamp != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", firstTimestamp));
    if (lastTimestamp != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", lastTimestamp));

    // add time zone
    BTimeZone timeZone = history.getConfig().getTimeZone();
    if (timeZone != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", timeZone));

    // get facets from query - start / endTime are explicitly
    // set by the user in the query.
    boolean foundStartEnd = false;
    if (query instanceof SelectQuery)
    {
      SelectQuery q = (SelectQuery)query;

      // if it's an "all" range, then startTime/endTime can be
      // set from the firstTimestamp/lastTimestamp facets set above
      if (q.hasPredicate())
      {
        // Multiple timestamp ranges collapse to one span, as in the table's bqlQuery. For example,
        // [1,3] and [5,8] give startTime 1 and endTime 8.
        RangeSet range  = q.getRange("timestamp", BAbsTime.TYPE, false);
        if (!range.isAll())
        {
          range.sort();
          Range min = range.getRange(0);
          Range max = range.getRange(range.getCount()-1);
          // A null outer bound adds no facet for that side, yet foundStartEnd is still set, so the
          // first/last timestamp fallback is skipped.
          if (min.min != null)
            tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", (BAbsTime)min.min));
          if (max.max != null)
            tableFacets = BFacets.make(tableFacets, BFacets.make("endTime",   (BAbsTime)max.max));
          foundStartEnd = true;
        }
      }
    }

    // if all, then use first/last timestamps for startTime/endTime too
    if (!foundStartEnd)
    {
      if (firstTimestamp != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", firstTimestamp));
      if (lastTimestamp != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("endTime",   lastTimestamp));
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BLocalDbHistory history;
  private BqlQuery query;
  private ArrayList list;
  private ColumnList columns;
  private IFilter filter;
  private BFacets tableFacets;


}
