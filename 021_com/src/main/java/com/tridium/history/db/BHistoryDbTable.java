/*
 * Base class for one history's storage table. It holds the table's config, open and deleted flags,
 * last-access tick, a TableHandle and a map of subscribed history sources, and guards them all
 * with one per-table lock object. Its public final lifecycle methods (open, close, flush, delete,
 * resize, clear) take that lock, do the shared bookkeeping, then call abstract do* hooks that
 * subclasses implement against real storage. Reads go through timeQuery, and bqlQuery reduces a
 * BQL select to one time span plus a direction before calling it.
 */
package com.tridium.history.db;

import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;

import java.util.HashMap;

import javax.baja.bql.BqlQuery;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.InvalidHistoryIdException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.query.BOrderByColumn;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryDbTable
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDbTable.class);

////////////////////////////////////////////////////////////////
// Basic
////////////////////////////////////////////////////////////////

  public TableHandle getTableHandle() { synchronized(tableLock) { return handle; } }
  public BHistoryConfig getConfig() { synchronized(tableLock) { return config; } }
  /**
   * configChanged runs while tableLock is held, so any doConfigChanged override executes under the
   * table lock.
   */
  public void setConfig(BHistoryConfig c) { synchronized(tableLock) { this.config = c; configChanged(); } }
  public Object getTableLock() { return tableLock; }

  public boolean isOpen() { synchronized(tableLock) { return open; } }

  public final void open() throws HistoryException
  {
    synchronized(tableLock)
    {
      // The deleted check comes first, so a deleted table can never be reopened; last access is
      // updated even when the table is already open, so idle checks see the use.
      checkDeleted();
      updateLastAccess();
      if (open) return;

      // check id
      if (!getConfig().getId().isValid())
        throw new InvalidHistoryIdException(getConfig().getId());

      // create new handle
      if (handle != null) { handle.unbind(); handle = null; }
      // Any earlier handle is unbound and replaced by a fresh one that shares this table's lock.
      handle = new TableHandle(this, tableLock);

      // do open logic
      doOpen();
      // open is set before the capacity check, so the resize below runs on an opened table. For
      // example, with a record-count capacity of 1000 and 1200 stored records, resize is called
      // with the configured full policy.
      open = true;

      // if count entries, we might need to enforce capacity
      BCapacity cap = getConfig().getCapacity();
      if (cap.isByRecordCount() &&
          getRecordCount() > cap.getMaxRecords())
        resize(cap, getConfig().getFullPolicy());
    }
  }

  protected abstract void doOpen() throws HistoryException;

  public final void close()
  {
    synchronized(tableLock)
    {
      if (!open) return;
      // Flush failures are printed and doClose failures are ignored, so close always goes on to
      // unbind the handle, reset state and release sources.
      try { flush(); } catch(Exception e) { e.printStackTrace(); }
      try { doClose(); } catch(Exception e) {}
      handle.unbind();
      handle = null;
      open = false;
      // With lastAccess at 0, checkLastAccess returns false for this table unless now minus ticks
      // is zero or less.
      lastAccess = 0;
      unsubscribeAllHistorySources();
    }
  }

  protected abstract void doClose();

  public final void flush() throws HistoryException
  {
    synchronized(tableLock)
    {
      if (!open) return;
      updateLastAccess();
      doFlush();
    }
  }

  protected abstract void doFlush() throws HistoryException;

  protected final void checkDeleted() throws HistoryDeletedException
  {
    synchronized(tableLock)
    {
      if (deleted) throw new HistoryDeletedException(config.getId());
    }
  }

  public final boolean delete()
  {
    synchronized(tableLock)
    {
      // The table is always closed first, but it is marked deleted only when doDelete reports
      // success, so after a failed delete the table is closed and can still be reopened.
      close();
      if (doDelete())
      {
        deleted = true;
        return true;
      }
      return false;
    }
  }

  protected abstract boolean doDelete();

  public final void renameHistory(String newId)
  {
    synchronized(tableLock)
    {
      doRenameHistory(newId);
    }
  }

  protected abstract void doRenameHistory(String newId);

  public final void resize(BCapacity cap, BFullPolicy fullPolicy)
  {
    synchronized(tableLock)
    {
      doResize(cap, fullPolicy);
    }
  }

  protected abstract void doResize(BCapacity cap, BFullPolicy fullPolicy);

  public final void clear()
  {
    synchronized(tableLock)
    {
      // clear opens the table before calling the hook, so doClear always runs against open
      // storage.
      open();
      doClear();
    }
  }

  protected abstract void doClear();

  public final void clear(BAbsTime ts)
  {
    synchronized(tableLock)
    {
      open();
      doClear(ts);
    }
  }

  protected abstract void doClear(BAbsTime ts);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public void updateLastAccess()
  {
    synchronized(tableLock)
    {
      // Access from the warm-up thread is not recorded, so tables touched during warm-up are not
      // counted as recently used.
      if (Thread.currentThread() != BLocalHistoryDatabase.WARM_UP_THREAD)
        lastAccess = Clock.ticks();
    }
  }

  /** If last access timestamp is older than the specified number of
    * ticks, then return false. */
  public boolean checkLastAccess(long now, long ticks)
  {
    synchronized(tableLock)
    {
      // Example: now 10000 and ticks 3000 give min 7000, so a lastAccess of 6500 returns false. If
      // ticks exceeds now, min is negative and the result is always true.
      long min = now - ticks;
      if (min < 0) return true;
      return lastAccess >= min;
    }
  }

////////////////////////////////////////////////////////////////
// Reading
////////////////////////////////////////////////////////////////

  public abstract int getRecordCount()
    throws HistoryException, UnsupportedOperationException;

  public abstract BAbsTime getFirstTimestamp()
    throws HistoryException;

  public abstract BAbsTime getLastTimestamp()
    throws HistoryException;

  public abstract BHistoryRecord getLastRecord()
    throws HistoryException;

  public Cursor scan(boolean reverse)
    throws HistoryException
  {
    // A null start and end make the time query unbounded on both sides.
    return timeQuery(null, null, reverse);
  }

  public abstract Cursor timeQuery(BAbsTime start, BAbsTime end, boolean reverse)
    throws HistoryException;

  public Cursor bqlQuery(BqlQuery query)
    throws HistoryException
  {
    // The cast means any query that is not a SelectQuery fails with ClassCastException.
    SelectQuery q = (SelectQuery)query;

    // determine if to reverse order
    BOrderByColumn[] cols = null;
    boolean reverse = false;
    if (q.getSelect().hasOrdering())
    {
      cols = q.getSelect().getOrdering().getOrderByColumns();

      // Only an ordering column that is the timestamp field sets the direction. Other ordering
      // columns are ignored here, and if timestamp appears more than once, the last occurrence
      // wins.
      for (int i=0; i<cols.length; i++) {
        if (cols[i].getColumnExpression() instanceof BFieldExpression)
        {
          if (((BFieldExpression)cols[i].getColumnExpression()).getField().equals(BHistoryRecord.timestamp.getName()))
            reverse = !cols[i].isAscending();
        }
      }
    }

    // select all if no predicate
    if (!q.hasPredicate())
      return scan(reverse);

    // get range from query
    RangeSet range  = q.getRange("timestamp", BAbsTime.TYPE, false);
    if (range.isAll())
      return scan(reverse);

    // After sorting, the first range's min and the last range's max form a single span. For
    // example, ranges [1,3] and [5,8] become [1,8], so the gap between them is not excluded at
    // this level.
    range.sort();
    Range min = range.getRange(0);
    Range max = range.getRange(range.getCount()-1);
    return timeQuery((BAbsTime)min.min, (BAbsTime)max.max, reverse);
  }

////////////////////////////////////////////////////////////////
// Writing
////////////////////////////////////////////////////////////////

  public abstract int append(BIHistoryRecordSet records)
    throws HistoryException;

  public abstract void update(BHistoryRecord oldRec, BHistoryRecord newRec)
    throws HistoryException, UnsupportedOperationException;

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  protected final void configChanged()
  {
    doConfigChanged();
  }

  protected void doConfigChanged() {}

  public BHistoryDatabase getDatabase()
  {
    return db;
  }

  public void setDatabase(BHistoryDatabase db)
  {
    this.db = db;
  }

////////////////////////////////////////////////////////////////
// Management
////////////////////////////////////////////////////////////////

  public void inspect() throws Exception {}

  /**
   * Update the history subscription count of the specified source by the specified amount.
   * The delta (i.e. amount to increment or decrement) is passed in rather than the new total:
   * pass a positive number to increment and a negative number to decrement.
   * A delta of zero only queries the current count.
   * <p/>
   * The return value is the total count of history sources open on this table.
   *
   * @return count of history sources open on this table
   */
  int updateHistorySubscriptionCount(BComponent source, int delta)
  {
    // The map reference is captured under tableLock, but the map is changed under its own monitor,
    // so source callbacks run without holding tableLock. Afterwards an empty map is dropped and
    // the size is returned.
    HashMap map;
    synchronized(tableLock)
    {
      if (!open) return 0;
      // A delta of zero only reads the current number of sources and creates nothing.
      if (delta == 0) return historySources != null ? historySources.size() : 0;
      if (historySources == null) historySources = new HashMap();
      map = historySources;
    }

    // modify subscription count map
    synchronized(map)
    {
      // open is checked again because close may have run between the two synchronized blocks.
      if (open)
      {
        // notify source of change in subscription - passes in delta
        if (source instanceof BIPollableHistorySource)
          ((BIPollableHistorySource)source).updateHistorySubscriptionCount(delta);

        // add count to source map
        updateHistorySources(map, source, delta);
      }
    }

    // update count
    synchronized(tableLock)
    {
      // An empty map is set back to null, so the next nonzero delta allocates a new one.
      if (historySources != null)
        if (historySources.isEmpty())
          historySources = null;
      return historySources != null ? historySources.size() : 0;
    }
  }

  private static final void updateHistorySources(HashMap map, BComponent source, int delta)
  {
    // Example: an existing count of 2 with delta -3 gives -1, so the source is removed rather than
    // stored with a count of zero or less.
    Integer old = (Integer)map.get(source);
    int newCount = delta;
    if (old != null)
    {
      newCount += old.intValue();
      if (newCount <= 0)
      {
        map.remove(source);
        return;
      }
    }
    map.put(source, new Integer(newCount));
  }

  private final void unsubscribeAllHistorySources()
  {
    HashMap map = historySources;
    if (map == null) return;

    synchronized(map)
    {
      // Each pollable source is told the negative of its count, which takes back everything this
      // table added to its subscription count.
      for (Object source : map.keySet())
      {
        try
        {
          Integer count = (Integer)map.get(source);
          if (source instanceof BIPollableHistorySource)
            ((BIPollableHistorySource)source).updateHistorySubscriptionCount(-1 * count.intValue());
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      map.clear();
    }

    historySources = null;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BHistoryDbTable()
  {
    initialize();
  }

  public BHistoryDbTable(BHistoryConfig config)
  {
    initialize();
    // initialize must run before setConfig, because setConfig synchronizes on tableLock, which is
    // null until initialize creates it.
    setConfig(config);
  }

  private final void initialize()
  {
    lastAccess = 0;
    open    = false;
    deleted = false;
    // Each table has its own lock object, and getTableLock exposes it so outside code can
    // synchronize with this table's operations.
    tableLock = new Object();
    historySources = null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private long lastAccess;
  private boolean open;
  private boolean deleted;
  private BHistoryDatabase db;
  private TableHandle handle;
  protected Object tableLock;
  private BHistoryConfig config;
  private HashMap historySources;


}
