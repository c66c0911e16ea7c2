package javax.baja.history.db;

import com.tridium.bql.collection.BFilteredCollection;
import com.tridium.history.HistoryConfigChange;
import com.tridium.history.HistoryConfigChanges;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.db.BSysHistories;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.bql.BIRelational;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.DatabaseClosedException;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryEventListener;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryQuery;
import javax.baja.history.InvalidHistoryIdException;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.security.BIProtected;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;

/**
 * BHistoryDatabase is the histories store implementation.  A database is
 * responsible for storing histories and managing all interactions with them.
 *
 * See Also:    BIHistory
 */

public abstract class BHistoryDatabase
    extends BHistorySpace
    implements BIRelational
{
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

    public BITable getRelation(String relation)
    {
      Context cx = BLocalHistoryDatabase.getRelationContext();
      if (relation.startsWith("sys."))
      {
        BITable table = getSystemTable(relation, cx);
        if (table != null)
          return table;
      }

      // A name not matched as a system table, or a "sys." name with no such table, is resolved as
      // a history query ord against this database.
      BOrd ord = BOrd.make(new HistoryQuery(relation));
      try
      {
        BObject target = ord.get(this, cx);

        // Permission is checked only when a context with a user is present; a null context or user
        // skips the check, so internal callers read without restriction.
        if (cx != null       &&
            cx.getUser() != null &&
            target instanceof BIProtected &&
            !cx.getUser().getPermissionsFor((BIProtected)target).hasOperatorRead())
        {
          return null;  // operator read required
        }

        if (target instanceof BITable)
        {
          return (BITable)target;
        }

        if (target instanceof BICollection)
        {
          BITable table = ((BICollection)target).toTable();
          // A collection converted to a table gets the same operator-read check as a protected
          // target, because the converted table may carry its own protection.
          if (cx == null || cx.getUser() == null ||
              !(table instanceof BIProtected) ||
              cx.getUser().getPermissionsFor((BIProtected)table).hasOperatorRead())
            return table;
          else
            return null;  // operator read required
        }

        // The query resolved to something that is neither a table nor a collection; this is
        // treated as a programming error rather than a missing relation.
        throw new IllegalStateException("Unexpected type " + target.getType());
      }
      catch (UnresolvedException e)
      {
        // An ord that cannot be resolved yields null, the same result as a denied read, so callers
        // cannot tell a missing relation from a forbidden one.
        return null;
      }
    }

    public BICollection filter(IFilter filter)
    {
      return new BFilteredCollection(this, filter);
    }

    public int getFlags(int row, Column col) { return 0; }
    public BFacets getFacets(int row, Column col) { return BFacets.NULL; }
    public BFacets getTableFacets() { return BFacets.NULL; }

/////////////////////////////////////////////////////////////////
// Database Management
/////////////////////////////////////////////////////////////////

  public BHistoryDatabase()
  {
    init();
  }

  /**
   * Is the database open.
   */
  public synchronized boolean isOpen() { return open; }

  /**
   * Throw DatabaseClosedException if is closed.  Access is not
   * synchronized because this method should be called with the
   * monitor acquired.
   *
   * See Also:    open(), isOpen()
   */
  protected void checkOpen()
    throws DatabaseClosedException
  {
    if (!open)
      throw new DatabaseClosedException(
        "The requested operation is not allowed while " +
        "the database is closed.");
  }

  /**
   * Open the database.
   */
  public final synchronized void open()
    throws IOException
  {
    // Opening twice is a no-op, so doOpen runs at most once per open/close cycle and listeners see
    // a single opened event.
    if (open) return;
    doOpen();
    // The flag is set only after doOpen returns; if doOpen throws, the database stays closed and
    // no event fires.
    open = true;

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeDbOpened());
  }

  /**
   * Derived subclass open implementation.
   */
  protected abstract void doOpen()
    throws IOException;

  /**
   * Close the database which makes subsequent history access and long
   * term storage unavailable.
   */
  public final void close()
  {
    // Unlike open, close is not synchronized, so the flag read here and the write below are not
    // guarded by the monitor used by isOpen and open.
    if (!open) return;
    doClose();
    open = false;

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeDbClosed());
  }

  /**
   * Derived subclass close implementation.
   */
  protected abstract void doClose();

  /**
   * Flush all cached records to long term storage.
   *
   * See Also:    isOpen()
   */
  public void flush()
      throws IOException, HistoryException
  {
    // Flushing a closed database does nothing and fires no event instead of throwing.
    if (!open) return;
    doFlush();

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeDbFlushed());
  }

  /**
   * Derived subclass flush implementation.
   */
  protected abstract void doFlush();

  public String getDeviceName()
  {
    return Sys.getStation().getStationName();
  }

/////////////////////////////////////////////////////////////////
// History Management
/////////////////////////////////////////////////////////////////

  /**
   * Update the BHistoryConfig.  The config is used to define preferences
   * for how the history is created and managed.
   */
  public abstract void setConfig(BHistoryConfig config);

  /**
   * Delete a history's records and meta data.
   */
  public final void deleteHistory(BHistoryId id, Context cx)
  {
    // Listener and nav events fire only after the subclass delete returns; if it throws, nothing
    // is announced.
    doDeleteHistory(id, cx);

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeDeleted(id));

    //create ord to fire NavEvents
    BOrd parent = BOrd.make("local:|history:/" + id.getDeviceName());
    BNavRoot ROOT = BNavRoot.INSTANCE;
    ROOT.fireNavEvent(NavEvent.makeRemoved(parent, id.getHistoryName(), null));
  }

  /**
   * Derived subclass implementation.
   */
  public abstract void doDeleteHistory(BHistoryId id, Context cx);

  /**
   * Delete all the histories matching the specified filters.
   *
   * See Also:    clearAllRecords()
   */
  public void deleteHistories(BOrd[] filters, Context cx)
  {
    for(int i=0; i<filters.length; i++)
    {
      // Each history is deleted through deleteHistory, so every match fires its own deleted event
      // and nav event.
      Cursor cur = getHistoryIds(filters[i]);
      while (cur.next()) deleteHistory((BHistoryId)cur.get(), cx);
    }
  }

  /**
   * Rename a history.
   */
  public final void renameHistory(BHistoryId oldId, String newName)
  {
    // Listeners receive the old id together with the new name, since the old id is the only handle
    // they already hold.
    doRenameHistory(oldId, newName);

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeRenamed(oldId, newName));

    //create ord to fire NavEvents
    BOrd parent = BOrd.make("local:|history:/" + oldId.getDeviceName());
    BNavRoot ROOT = BNavRoot.INSTANCE;
    ROOT.fireNavEvent(NavEvent.makeRenamed(parent, oldId.getHistoryName(), newName, null));
  }

  /**
   * Derived subclass implementation.
   */
  public abstract void doRenameHistory(BHistoryId oldId, String newName);

  /**
   * Clear out all the records for a history's data log.
   *
   * See Also:    deleteHistory()
   */
  public abstract void clearAllRecords(BHistoryId id, Context cx);

  /**
   * Clear out all the records for the histories matching
   * the specified filters.
   *
   * See Also:    deleteHistory()
   */
  public void clearAllRecords(BOrd[] filters, Context cx)
  {
    for(int i=0; i<filters.length; i++)
    {
      Cursor cur = getHistoryIds(filters[i]);
      while (cur.next()) clearAllRecords((BHistoryId)cur.get(), cx);
    }
  }

  /**
   * Delete whole or partial data logs for the specified history.
   * Records prior to the specified cutoff date are deleted.
   */
  public abstract void clearOldRecords(BHistoryId id, BAbsTime cutoff, Context cx);

  /**
   * Delete whole or partial data logs for the histories matching
   * the specified filters.  Records prior to the specified cutoff date
   * are deleted.
   */
  public void clearOldRecords(BOrd[] filters, BAbsTime cutoff, Context cx)
    throws HistoryException
  {
    for(int i=0; i<filters.length; i++)
    {
      Cursor cur = getHistoryIds(filters[i]);
      while (cur.next()) clearOldRecords((BHistoryId)cur.get(), cutoff, cx);
    }
  }

  /**
   * Create a new a history.
   */
  public final void createHistory(BHistoryConfig config)
      throws HistoryException
  {
    // Existence is checked before creation so a duplicate id throws DuplicateHistoryException and
    // doCreateHistory never sees it.
    checkOpen();
    if (exists(config.getId()))
      throw new DuplicateHistoryException(config.getId());

    // record if device exists
    boolean deviceExists = deviceExists(config.getId().getDeviceName());

    // create
    doCreateHistory(config);

    if (hasHistoryEventListeners())
      fireHistoryEvent(BHistoryEvent.makeCreated(config.getId(), config));

    // fire NavEvent Added for Device if didn't already exist
    if (!deviceExists)
    {
      //create ord to fire NavEvent
      BOrd parent = BOrd.make("local:|history:");
      BNavRoot ROOT = BNavRoot.INSTANCE;
      ROOT.fireNavEvent(NavEvent.makeAdded(parent, config.getId().getDeviceName(), null));
    }

    // fire NavEvent Added for History
    //create ord to fire NavEvents
    BOrd parent = BOrd.make("local:|history:/" + config.getId().getDeviceName());
    BNavRoot ROOT = BNavRoot.INSTANCE;
    ROOT.fireNavEvent(NavEvent.makeAdded(parent, config.getId().getHistoryName(), null));
  }

  /**
   * Derived subclass implementation.
   */
  protected abstract void doCreateHistory(BHistoryConfig config);

  /**
   * Permanent delete the specified history and recreate it with
   * a new configuration.  If clearList is true, then the trend
   * data is deleted.
   */
  public abstract void recreateHistory(BHistoryConfig config, boolean clearList);

  /**
   * Resize the specified history's log.
   *
   * @param id The history identifier
   * @param newCapacity The new capacity.
   * @param fullPolicy The full policy to be applied to the new log.
   */
  public abstract void resizeHistory(BHistoryId id, BCapacity newCapacity, BFullPolicy fullPolicy);

  /**
   * Update a history with a new configuration possibly destroying
   * existing trend data.
   */
  public void reconfigureHistory(BHistoryConfig newConfig)
  {
    // if closed, just return
    if (!isOpen()) return;

    // get old config
    BHistoryId id = newConfig.getId();
    BHistoryConfig oldConfig = getConfig(id);
    // A history with no stored config is left untouched rather than created here.
    if (oldConfig == null) return;

    // compare new config with old config
    HistoryConfigChanges changes = HistoryConfigChanges.compare(oldConfig, newConfig);
    int changeCount = changes.getChangeCount();

    // if no changes, just return
    if (changeCount == 0) return;

    // work on a copy of the new config
    BHistoryConfig copy = (BHistoryConfig)newConfig.newCopy(true);

    // if not mounted, then not all properties are persisted
    if (!newConfig.isMounted())
      HistoryConfigChanges.addMissingMetadata(oldConfig, copy, changes);

    // if recordType changed and the history has records, then
    // recreate the history
    BIHistory h = null;
    // A recordType change on a history that holds records forces a full recreate with data
    // cleared; an empty history falls through to a plain config update.
    HistoryConfigChange recordTypeChange = changes.get("recordType");
    if (recordTypeChange != null)
    {
      log.trace(id + ": recordType changed, recreating history");
      h = getHistory(id);
      if ((h != null) && (h.getRecordCount() != 0))
      {
        recreateHistory(copy, true);
        return;
      }
    }

    // if interval changed and currently has records, then we
    // always must recreate the history
    HistoryConfigChange intervalChange = changes.get("interval");
    if (intervalChange != null)
    {
      log.trace(id + ": interval changed, recreating history");
      // The history fetched for the recordType check is reused so it is looked up at most once.
      if (h == null) h = getHistory(id);
      if ((h != null) && (h.getRecordCount() != 0))
      {
        // Recreating already applies the whole new config, so the capacity resize and setConfig
        // below are skipped.
        recreateHistory(copy, true);
        return;
      }
    }

    // if capacity changed, then resize log
    HistoryConfigChange capacityChange = changes.get("capacity");
    // Resizing uses the full policy from the new config, so a capacity change also applies any
    // policy change to the resized log.
    if (capacityChange != null)
    {
      log.trace(id + ": capacity changed, resizing history");
      BCapacity newCapacity = copy.getCapacity();
      BFullPolicy newFullPolicy = copy.getFullPolicy();
      resizeHistory(id, newCapacity, newFullPolicy);
    }

    // now update with new config
    setConfig(copy);
  }

  public BITable getSystemTable(String tableName)
  {
    return getSystemTable(tableName, null);
  }

  public BITable getSystemTable(String tableName, Context cx)
  {
    // Only "sys.histories" is known, matched without regard to case; any other name returns null.
    if (tableName.equalsIgnoreCase("sys.histories"))
    {
      return new BSysHistories(this, cx);
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  private void validateConfig(BHistoryConfig config)
      throws HistoryException
  {
    if (!config.getId().isValid())
      throw new InvalidHistoryIdException(config.getId());
  }

////////////////////////////////////////////////////////////////
// Histories Access
////////////////////////////////////////////////////////////////

  public BIHistory[] getHistories()
  {
    checkOpen();
    
    Array a = new Array(BIHistory.class);
    
    BHistoryDevice[] devices = listDevices();
    for (int i=0; i<devices.length; i++)
    {
      BHistoryDevice device = devices[i];
      // Each device may belong to a different history space, so histories are listed through the
      // device's own space.
      BHistorySpace space  = (BHistorySpace)device.getSpace();
      BIHistory[] list = space.listHistories(device);
      a.addAll(list);
    }
    return (BIHistory[])a.trim();
  }

  public boolean hasHistoryEventListeners() { 
    boolean hasEventListener = false;
    // The size is read without holding the listeners lock, so the result is only a hint and may be
    // stale when events fire.
    if (listeners.size() > 0)
      hasEventListener = true;
    
    return hasEventListener;
  }
  
  public HistoryEventListener[] getHistoryEventListeners() {
    HistoryEventListener[] list = null;
    synchronized(listeners)
    {
        // Events are delivered from this snapshot, so listeners may add or remove listeners during
        // delivery without disturbing the loop.
        list = (HistoryEventListener[])listeners.toArray(new HistoryEventListener[listeners.size()]);
    }
    return list;
  }

  public void addHistoryEventListener(HistoryEventListener listener) {
    synchronized(listeners)
    {
        // Listeners are compared by identity, so one instance is registered at most once; equal
        // but distinct instances are kept apart.
        for (int i=0; i<listeners.size(); i++)
            if (listeners.get(i) == listener) return;
        listeners.add(listener);
    }
  }

  public void removeHistoryEventListener(HistoryEventListener listener) {
    synchronized(listeners)
    {
        for (int i=0; i<listeners.size(); i++)
            if (listeners.get(i) == listener)
            {
                listeners.remove(i);
                break;
            }
    }
  }

  public void fireHistoryEvent(BHistoryEvent ev)
  {
    if (eventLogger.isTraceOn()) eventLogger.trace(ev.toString());

    HistoryEventListener[] list = getHistoryEventListeners();
    for (int i=0; i<list.length; i++)
    {
        try
        {
            HistoryEventListener l = list[i];
            l.historyEvent(ev);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("historyDatabase.png");

  public static Log log = Log.getLog("history.db");
  static final Log eventLogger = Log.getLog("history.event");

  private boolean open;
  private ArrayList listeners;
  
  /**
   * Called from the constructor so every instance starts closed with an empty listener list.
   */
  private void init()
  {
    open = false;
    listeners  = new ArrayList();
  }
}
