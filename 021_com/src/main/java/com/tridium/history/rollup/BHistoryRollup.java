package com.tridium.history.rollup;

import com.tridium.history.HistoryTableCursor;
import com.tridium.history.collection.PropertyColumn;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryRecord;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * Read-only table view that rolls up the records of an underlying history table into one record
 * per interval, built lazily on first row access.
 */
public class BHistoryRollup
    extends BObject
    implements BITable
{

  ///////////////////////////////////////////////////////////////////////////
// Utiltities
///////////////////////////////////////////////////////////////////////////

  /**
   * Convenience for <code>rollup(null, table, interval)</code>.
   *
   * @see #rollup(OrdTarget,BITable,BRelTime)
   */
  public static BITable rollup(BITable table, BRelTime interval)
  {
    return rollup(null, table, interval);
  }

  /**
   * Returns null when the table or interval is null; the ord argument is not used here.
   */
  public static BITable rollup(OrdTarget ord, BITable table, BRelTime interval)
  {
    if ((table == null) || (interval == null))
      return null;

    return new BHistoryRollup(table, interval);
  }

  /**
   * Factory method used for retrieving a rollup view on a history.
   *
   * @param ord the Ord resolving to the History table which is being rolledup on
   * @param table the History table which will be rolledup on
   * @param rollupInterval A BrollupInterval which represents the interval to rollup to
   * @return A Rollup view
   */
  public static BITable rollup(OrdTarget ord, BITable table, BRollupInterval rollupInterval)
  {
    if ((rollupInterval == null) || (table == null))
    {
      return null;
    }
    return new BHistoryRollup(table, rollupInterval);
  }

  /**
   * Rollup the underlying history table which is resolved from the OrdTarget.
   *
   * @param ord the Ord resolved to the BIHistory
   * @param rollupInterval the interval to rollup to
   * @return A Rollup view, or null if the target is not a table
   */
  public static BITable rollup(OrdTarget ord, BRelTime rollupInterval)
  {
    if (rollupInterval == null)
      return null;

    // No null check on ord in this overload, so a null ord throws here, unlike the BRollupInterval
    // overload.
    BObject obj = ord.get();

    if (obj instanceof BITable)
      return rollup(ord, (BITable)obj, rollupInterval);

    return null;
  }

  /**
   * Rollup the underlying history table which is resolved from the OrdTarget.
   *
   * @param ord the Ord resolved to the BIHistory
   * @param rollupInterval the interval to rollup to
   * @return A Rollup view, or null if the target is not a table
   */
  public static BITable rollup(OrdTarget ord, BRollupInterval rollupInterval)
  {
    if ((rollupInterval == null) || (ord == null))
      return null;

    BObject obj = ord.get();

    if (obj instanceof BITable)
      return rollup(ord, (BITable)obj, rollupInterval);

    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRollup.class);

  public Cursor cursor()
  {
    RollupCursor rollupCursor = null;
    // The enum interval wins whenever it was given; the rel-time field then only holds
    // BRelTime.DEFAULT.
    if (rollupDefInterval != null)
    {
      rollupCursor = new RollupCursor(new CollectiveRollupValue(), table, rollupDefInterval);
    }
    else
    {
      rollupCursor = new RollupCursor(new CollectiveRollupValue(), table, rollupRelTimeInterval);
    }
    // The filter is also passed to the cursor, so load() tests each record against the same filter
    // a second time.
    return new HistoryTableCursor(this, rollupCursor, filter);
  }

  public BICollection filter(IFilter filter)
  {
    // A filtered view is a new rollup over the same source table; it keeps whichever interval kind
    // this one was built with.
    filter = IFilter.and(this.filter, filter);
    if (rollupDefInterval != null)
      return new BHistoryRollup(table, rollupDefInterval, filter);
    return new BHistoryRollup(table, rollupRelTimeInterval, filter);
  }

  /**
   * Both list and table views are this object; rows come from the same cached list.
   */
  public BIList toList()
  {
    return this;
  }

  public int size()
  {
    load();
    return list.size();
  }

  public BObject get(int i)
  {
    load();
    return (BObject)list.get(i);
  }

  public BObject[] list()
  {
    load();
    Class c = BHistoryRollupRecord.TYPE.getTypeClass();
    // Sizes the array to the rollup record class so callers get a typed BHistoryRollupRecord
    // array.
    return (BObject[])list.toArray((BObject[])Array.newInstance(c, list.size()));
  }

  public BObject[] list(BObject[] a)
  {
    load();
    return (BObject[])list.toArray(a);
  }

  public BITable toTable()
  {
    return this;
  }

  public ColumnList getColumns()
  {
    if (columns == null)
      columns = HistoryRollupColumns.getColumns(table);
    return columns;
  }

  public BObject get(int i, Column c)
  {
    load();
    // Assumes the column is a PropertyColumn, such as those from getColumns(); any other Column
    // type throws ClassCastException.
    return ((PropertyColumn)c).get((BObject)list.get(i));
  }

  public String getString(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getString((BObject)list.get(i));
  }

  public double getDouble(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getDouble((BObject)list.get(i));
  }

  public float getFloat(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getFloat((BObject)list.get(i));
  }

  public int getInt(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getInt((BObject)list.get(i));
  }

  public long getLong(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getLong((BObject)list.get(i));
  }

  public boolean getBoolean(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getBoolean((BObject)list.get(i));
  }

  public int getFlags(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getFlags((BObject)list.get(i));
  }

  public BFacets getFacets(int i, Column c)
  {
    load();
    return ((PropertyColumn)c).getFacets((BObject)list.get(i));
  }

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  /**
   * Runs the cursor once and caches the copied records; later calls return at once, so a change in
   * the source table is not seen after the first load.
   */
  private final synchronized void load()
  {
    if (list != null) return;

    Cursor c = cursor();
    list = new ArrayList(128);
    while (c.next())
    {
      BHistoryRecord hr = (BHistoryRecord)c.get();
      if (filter != null)
        if (!filter.accept(hr)) continue;
      // Stores a copy rather than the cursor's record, so the cached rows stay independent of the
      // cursor's own record objects.
      list.add(hr.newCopy(true));
    }
  }

  public BHistoryRollup(BITable table, BRelTime interval)
  {
    this(table, interval, null);
  }

  private BHistoryRollup(BITable table, BRollupInterval interval)
  {
    this(table, interval, null);
  }

  private BHistoryRollup(BITable table, BRelTime interval, IFilter filter)
  {
    this.table = table;
    rollupRelTimeInterval = interval;
    this.filter = filter;
    tableFacets = table.getTableFacets();
  }

  private BHistoryRollup(BITable table, BRollupInterval roInterval, IFilter filter)
  {
    this.table = table;
    // The enum path sets this to the default so the field is never null; cursor() and filter()
    // check rollupDefInterval first.
    this.rollupRelTimeInterval = BRelTime.DEFAULT;
    this.filter = filter;
    tableFacets = table.getTableFacets();
    rollupDefInterval = roInterval;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private BITable table;
  private BRelTime rollupRelTimeInterval;
  private BRollupInterval rollupDefInterval;
  private ArrayList list;
  private ColumnList columns;
  private IFilter filter;
  private BFacets tableFacets;

}
