/*
 * Exposes a time-range query over one history as a lazily loaded list and table of records
 * produced through a delta cursor. Every call to cursor builds a fresh pipeline: a time query over
 * the range, the optional minimum and maximum rollover values from the history config, and a
 * reference record from before the start time, all handed to DeltaCursor and wrapped with the
 * filter in HistoryTableCursor. The first list or cell accessor runs load, which drains one such
 * cursor into a cached list that later calls read. Table facets are built in the constructor and
 * replaced by combine, which also appends another query's records.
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
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFilter;

/**
 * BHistoryDeltaQuery performs a time query on a history and returns
 * the records in the query range as deltas.
 *
 */
public class BHistoryDeltaQuery
   extends BObject
  implements BITable, RemoteQueryable
{

  /**
   *  type declaration
   */
  public Type getType() { return TYPE; }
  /**
   *  BICollection.cursor
   */
  public Cursor cursor() {
    // A new time query runs on every call, so repeated cursor calls reread the history instead of
    // using the cached list.
    BICollection col = history.timeQuery(startTime, endTime);

    BRolloverValue minValue = null;
    // The rollover values are optional config slots; when a slot is absent, null is passed on.
    Property minProp = history.getConfig().loadSlots().getProperty("minRolloverValue");
    if (minProp != null)
      minValue = (BRolloverValue)history.getConfig().get(minProp);

    BRolloverValue maxValue = null;
    Property maxProp = history.getConfig().loadSlots().getProperty("maxRolloverValue");
    if (maxProp != null)
      maxValue = (BRolloverValue)history.getConfig().get(maxProp);

    // Null when startTime is null, or when any record up to the start is not a numeric trend
    // record.
    BNumericTrendRecord refRecord = getReferenceRecord(history, startTime);
    return new HistoryTableCursor(this, new DeltaCursor(col.cursor(), minValue, maxValue, refRecord), filter);
  }

  public BICollection filter(IFilter filter)
  {
    // Returns a fresh, unloaded query over the same history and range whose filter requires both
    // the existing and the new filter; this query is left unchanged.
    return new BHistoryDeltaQuery(history, startTime, endTime, IFilter.and(this.filter, filter));
  }

  /**
   *  BICollection.toList
   */
  public BIList toList() { return this; }
  /**
   *  BIList.size
   */
  public int size() { load(); return list.size(); }
  /**
   *  BIList.get
   */
  public BObject get(int index) { load(); return (BObject)list.get(index); }
  /**
   *  BIList.list
   */
  public BObject[] list() {
    load();
    // The array uses the runtime class of the history's record type, so callers can cast the
    // result to that array type; toArray throws ArrayStoreException if a cached record is not of
    // that type.
    Class componentClass = history.getRecordType().getResolvedType().getTypeClass();
    BObject[] rtn = (BObject[])Array.newInstance(componentClass, list.size());
    return (BObject[])list.toArray(rtn);
  }

  /**
   * BIList.list
   */
  public BObject[] list(BObject[] rtn)
  {
    load();
    return (BObject[])list.toArray(rtn);
  }

  /**
   * BICollection.toTable
   */
  public BITable toTable()
  {
    return this;
  }

  /**
   * BITable.getColumns
   */
  public ColumnList getColumns()
  {
    // Columns come from the history config and are cached on the first request.
    if (columns == null)
      columns = HistoryColumns.getColumns(history.getConfig());
    return columns;
  }

  /**
   * BITable.get
   */
  public BObject get(int row, Column column)
  {
    load();
    // The column must be a PropertyColumn, or a ClassCastException follows, and the row must be
    // below size().
    return ((PropertyColumn)column).get((BObject)list.get(row));
  }

  /**
   * BITable.getString
   */
  public String getString(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getString((BObject)list.get(row));
  }

  /**
   * BITable.getDouble
   */
  public double getDouble(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getDouble((BObject)list.get(row));
  }

  /**
   * BITable.getFloat
   */
  public float getFloat(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getFloat((BObject)list.get(row));
  }

  /**
   * BITable.getInt
   */
  public int getInt(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getInt((BObject)list.get(row));
  }

  /**
   * BITable.getLong
   */
  public long getLong(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getLong((BObject)list.get(row));
  }

  /**
   * BITable.getBoolean
   */
  public boolean getBoolean(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getBoolean((BObject)list.get(row));
  }

  /**
   * BITable.getFlags
   */
  public int getFlags(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getFlags((BObject)list.get(row));
  }

  /**
   * BITable.getFacets
   */
  public BFacets getFacets(int row, Column column)
  {
    load();
    return ((PropertyColumn)column).getFacets((BObject)list.get(row));
  }

  /**
   * BITable.getTableFacets
   */
  public BFacets getTableFacets() { return tableFacets; }

  /**
   * Delay loading records until needed
   */
  private final synchronized void load()
  {
    // Because the method is synchronized and checks for null first, records are loaded at most
    // once, even when several threads reach the accessors together.
    if (list != null)
      return;

    Cursor c = cursor();
    list = new ArrayList(128);
    while (c.next())
    {
      BHistoryRecord rec = (BHistoryRecord)c.get();
      // Each record from the cursor is tested against the filter here, in addition to
      // HistoryTableCursor receiving the same filter.
      if (filter == null || filter.accept(rec))
        list.add(rec.newCopy(true));
    }
  }

  /**
   * Append the records of another query to this one.
   */
  public synchronized BHistoryDeltaQuery combine(BHistoryDeltaQuery r)
  {
    // Both queries are loaded first; r.load locks r while this method already holds this query's
    // lock.
    load();
    r.load();

    // r's record objects are added as they are, so both lists then hold the same objects.
    for (Iterator i = r.list.iterator(); i.hasNext();)
      list.add(i.next());

    // The combined query takes r's end time and facets, then adds this query's start time back, so
    // the facets span from this start to r's end.
    endTime = r.endTime;
    tableFacets = r.tableFacets;
    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));

    return this;
  }

  private static final BNumericTrendRecord getReferenceRecord(BIHistory src, BAbsTime ts)
  {
    if (ts == null)
      return null;

    // Scans every record from the beginning of the history up to ts.
    BICollection col = src.timeQuery(null, ts);
    BNumericTrendRecord ref = null;
    if (col != null)
    {
      Cursor c = col.cursor();
      while (c.next())
      {
        BObject rec = c.get();
        // A single record that is not a numeric trend record ends the search with no reference at
        // all.
        if (!(rec instanceof BNumericTrendRecord))
          return null;

        // isBefore is strict, so a record exactly at ts is skipped: with records at 09:00, 09:30
        // and 10:00 and ts at 10:00, the result is the 09:30 record, the last earlier one the
        // cursor yields.
        if (((BNumericTrendRecord)rec).getTimestamp().isBefore(ts))
          ref = (BNumericTrendRecord)rec;
      }
    }
    return ref;
  }
  /**
   * RemoteQueryable.bqlQuery
   */
  public BObject bqlQuery(BOrd query)
  {
    // Only a history reached through a fox space hands the BQL query on to its space; any other
    // history rejects it.
    if (history instanceof BFoxHistory)
      return ((BFoxHistorySpace) history.getSpace()).bqlQuery(query);
    else
      throw new UnresolvedException("Query is not remote.");
  }

  /**
   * Turns an array descriptor name into its element class; a missing class becomes
   * NoClassDefFoundError.
   */
  static Class class$(String className, boolean toArrayType) {
    try {
      Class clazz = Class.forName(className);
      if (!(toArrayType))
        clazz = clazz.getComponentType();
      return clazz;
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static final Type TYPE;
  static Class class$com$tridium$history$BHistoryDeltaQuery;

  static
  {
    TYPE = Sys.loadType(
      class$com$tridium$history$BHistoryDeltaQuery != null ? class$com$tridium$history$BHistoryDeltaQuery :
        (class$com$tridium$history$BHistoryDeltaQuery = class$("[Lcom.tridium.history.BHistoryDeltaQuery;", false)));
  }

  private BIHistory history;
  private BAbsTime startTime;
  private BAbsTime endTime;
  /**
   * Null until load runs; after that it is the cached record list that every accessor reads.
   */
  private ArrayList list;
  private ColumnList columns;
  /**
   * May be null, in which case load accepts every record.
   */
  private IFilter filter;
  private BFacets tableFacets;

  public BHistoryDeltaQuery(BIHistory src, BAbsTime startTime, BAbsTime endTime)
  {
    this(src, startTime, endTime, null);
  }
  public BHistoryDeltaQuery(BIHistory src, BAbsTime startTime, BAbsTime endTime, IFilter filter)
  {
    this.history = src;
    this.startTime = startTime;
    this.endTime = endTime;
    this.filter = filter;

    // The facets always carry the history id and full display name; start, end, first and last
    // timestamps and the time zone are added only when non-null.
    tableFacets =
      BFacets.make("historyId", BString.make(src.getId().encodeToString()),
                   "tableName", BString.make(src.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));

    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    if (endTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", endTime));

    // The first and last timestamps are taken from the summary once, at construction, and later
    // loads do not refresh them.
    BHistorySummary s = src.getSummary();
    BAbsTime firstTimestamp = s.getFirstTimestamp();
    BAbsTime lastTimestamp = s.getLastTimestamp();
    if (firstTimestamp != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", firstTimestamp));
    if (lastTimestamp != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", lastTimestamp));

    BTimeZone tz = src.getConfig().getTimeZone();
    if (tz != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));
  }

}
