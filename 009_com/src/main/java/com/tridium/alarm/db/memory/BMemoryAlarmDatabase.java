package com.tridium.alarm.db.memory;

import com.tridium.alarm.FilterCursor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BMemoryAlarmDatabase is an implementation of BAlarmDatabase that
 * stores alarms in memory.  The default capacity is 1000.
 * <p>
 * When the capacity is exceeded, alarms will be removed from
 * the database in FIFO order based on timestamp order, and
 * reflected in the counters shown for the alarm classes.
 * Thus, slots such as openAlarmCount on the alarm classes will
 * no longer reflect the true total number of open alarms.
 */
public class BMemoryAlarmDatabase
    extends BAlarmDatabase
{

  ////////////////////////////////////////////////////////////////
  // Niagara type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(com.tridium.alarm.db.memory.BMemoryAlarmDatabase.class);

  /**
   * Open the database.
   */

  protected void doOpen()
  {
    // Only the in-memory list and index are reset. The counters on the alarm classes are left as
    // they are.
    recordCount = 0;
    first = last = null;
    byUuid = new HashMap();
  }

  /**
   * Close the database.
   */

  protected void doClose()
  {
    recordCount = 0;
    first = last = null;
    byUuid = new HashMap();
  }

  /**
   * Append a new alarm record to the database.
   */

  public synchronized void append(BAlarmRecord ar)
      throws IOException
  {
    // A copy is stored, so later edits to the caller's record have no effect here until update()
    // is called.
    AlarmEntry ent = new AlarmEntry((BAlarmRecord)ar.newCopy(true));

    //
    //  Insertion based on timestamp order.
    //

    if (first == null)
    {
      last = first = ent;
    }
    else
    {
      BAbsTime t = ar.getTimestamp();

      AlarmEntry e = first;
      // Entries are kept in ascending timestamp order, so first is always the oldest. The walk
      // stops at the first entry not strictly earlier than t, so a record whose timestamp equals
      // existing ones goes in front of them. Each append scans the list, so its cost grows with
      // the record count.
      while ((e != null) && e.rec.getTimestamp().isBefore(t))
        e = e.next;

      if (e == null)
      {
        last.next = ent;
        ent.prev = last;
        last = ent;
      }
      else
      {
        ent.prev = e.prev;
        if (e.prev != null)
          e.prev.next = ent;
        ent.next = e;
        e.prev = ent;
        if (e == first)
          first = ent;
      }
    }

    byUuid.put(ar.getUuid(), ent);
    recordCount++;

    //
    //  Increment totals on the alarm class.
    //

    BAlarmClass klass = alarmService.lookupAlarmClass(ar.getAlarmClass());
    // The counters change only when the looked-up class has exactly the name the record carries.
    // If the lookup returns a class with a different name, no counter is touched.
    if (klass.getName().equals(ar.getAlarmClass()))
    {
      klass.setTotalAlarmCount(klass.getTotalAlarmCount() + 1);
      if (!ar.isAcknowledged())
        klass.setUnackedAlarmCount(klass.getUnackedAlarmCount() + 1);
      if (!ar.isNormal())
        klass.setInAlarmCount(klass.getInAlarmCount() + 1);
      if (ar.isOpen())
        klass.setOpenAlarmCount(klass.getOpenAlarmCount() + 1);
    }

    // The trim runs after the new entry is counted. If the new record is the oldest one, it can be
    // the one removed.
    if (recordCount > capacity)
      trim();
  }

  /**
   * Update a record that has changed.
   */

  public synchronized void update(BAlarmRecord ar)
      throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    ar.write(dos);

    BUuid uuid = ar.getUuid();
    AlarmEntry ent = (AlarmEntry)byUuid.get(uuid);

    //
    //  Update the record...
    //

    if (ent != null)
    {
      BAlarmClass klass = alarmService.lookupAlarmClass(ar.getAlarmClass());
      if (klass.getName().equals(ar.getAlarmClass()))
      {
        // The unacked count can move either way. The open and in-alarm counts only drop, and only
        // when the record leaves that state.
        if (!ent.rec.isAcknowledged() && ar.isAcknowledged())
          klass.setUnackedAlarmCount(klass.getUnackedAlarmCount() - 1);
        else if (ent.rec.isAcknowledged() && !ar.isAcknowledged())
          klass.setUnackedAlarmCount(klass.getUnackedAlarmCount() + 1);

        if (ent.rec.isOpen() && !ar.isOpen())
          klass.setOpenAlarmCount(klass.getOpenAlarmCount() - 1);

        if (!ent.rec.isNormal() && ar.isNormal())
          klass.setInAlarmCount(klass.getInAlarmCount() - 1);
      }
      // The record is swapped in place. A changed timestamp does not move the entry within the
      // list.
      ent.rec = (BAlarmRecord)ar.newCopy(true);
    }

    //
    //  ...or else append a new record.
    //

    else
    {
      // A UUID not yet stored is treated as a new record.
      append(ar);
    }
  }

  /**
   *  Remove a record from the database.
   */

  public synchronized void remove(BAlarmRecord ar)
  {
    BUuid uuid = ar.getUuid();
    AlarmEntry ent = (AlarmEntry)byUuid.get(uuid);
    if (ent != null)
    {
      if (ent.prev != null)
        ent.prev.next = ent.next;
      if (ent.next != null)
        ent.next.prev = ent.prev;
      if (ent == first)
        first = ent.next;
      if (ent == last)
        last = ent.prev;

      ent.prev = ent.next = null;
      byUuid.remove(uuid);
      recordCount--;
      decrementCounts(ent.rec);
    }
  }

  /**
   * Trim the database so that there are at most capacity records
   * in the database.  Oldest records are removed first, based on
   * timestamps.
   */

  private final synchronized void trim()
  {
    // Removal starts at the head, so the records with the earliest timestamps go first.
    while (recordCount > capacity)
    {
      AlarmEntry ent = first;
      first = first.next;

      ent.next = null;
      if (first != null)
        first.prev = null;

      byUuid.remove(ent.rec.getUuid());
      recordCount--;

      decrementCounts(ent.rec);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////

  /**
   * Get the number of records in the database.
   */

  public synchronized int getRecordCount()
  {
    return recordCount;
  }

  /**
   * Get a record with the given UUID.
   */

  public BAlarmRecord getRecord(BUuid recordUuid)
  {
    // The map is read without taking the database lock.
    AlarmEntry ent = (AlarmEntry)byUuid.get(recordUuid);
    if (ent == null)
      return null;

    return ent.rec;
  }

  /**
   *  Perform a scan of all records in the database.
   */

  public synchronized Cursor scan()
      throws IOException, AlarmException
  {
    return new AlarmCursor(this, first, BAbsTime.NULL, null);
  }

  /**
   *  Perform a query on the records in the database.
   */

  public synchronized Cursor timeQuery(BAbsTime startTime, BAbsTime endTime)
      throws IOException, AlarmException
  {
    AlarmEntry start = null;
    AlarmEntry e = first;
    while (e != null)
    {
      // The cursor starts at the first entry at or after startTime. If every entry is earlier,
      // start stays null and the cursor is empty.
      if (!e.rec.getTimestamp().isBefore(startTime))
      {
        start = e;
        break;
      }
      e = e.next;
    }

    return new AlarmCursor(this, start, endTime, null);
  }

  /**
   * Get all of the records that are sourced from the
   * source with the given ord.
   */

  public Cursor getAlarmsForSource(BOrdList source)
      throws IOException
  {
    return new FilterCursor(new SourceFilter(source), scan());
  }

  /**
   * Get a Cursor for all of the open alarms in the database.
   */

  public Cursor getOpenAlarms()
      throws IOException
  {
    return new FilterCursor(openFilter, scan());
  }

  /**
   * Get a Cursor for all of the alarms that need to be acked.
   */

  public Cursor getAckPendingAlarms()
      throws IOException
  {
    return new FilterCursor(ackPendingFilter, scan());
  }

  /**
   * Clear all alarms.
   */

  public synchronized void clearAllRecords(Context context)
      throws IOException
  {
    recordCount = 0;
    first = last = null;
    byUuid = new HashMap();

    // Passing false makes classForName return the array's component type, so this asks for the
    // children that are BAlarmClass instances.
    BAlarmClass[] children = (BAlarmClass[])alarmService.getChildren(alarmClassArrayClass == null ? (alarmClassArrayClass = classForName("[Ljavax.baja.alarm.BAlarmClass;", false)) : alarmClassArrayClass);
    for (int i = 0; i < children.length; ++i)
    {
      children[i].setTotalAlarmCount(0);
      children[i].setUnackedAlarmCount(0);
      children[i].setOpenAlarmCount(0);
      children[i].setInAlarmCount(0);
    }
  }

  /**
   * Clear all alarms with a timestamp before the given time.
   */

  public synchronized void clearOldRecords(BAbsTime time,
                                           Context context)
      throws IOException
  {
    while (first != null)
    {
      // Only records strictly older than time are removed. Because the list is sorted, the loop
      // can stop at the first entry that is not older.
      if (time.isAfter(first.rec.getTimestamp()))
      {
        AlarmEntry ent = first;
        first = first.next;

        ent.next = null;
        if (first != null)
          first.prev = null;

        byUuid.remove(ent.rec.getUuid());
        recordCount--;

        decrementCounts(ent.rec);
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Clear a specific alarm with the given UUID.
   */

  public synchronized void clearRecord(BUuid uuid, Context context)
  {
    // A null UUID, or one that reports isNull(), is ignored.
    if ((uuid == null) || uuid.isNull())
      return;

    AlarmEntry ent = (AlarmEntry)byUuid.get(uuid);
    if (ent != null)
    {
      if (ent.prev != null)
        ent.prev.next = ent.next;
      if (ent.next != null)
        ent.next.prev = ent.prev;
      if (ent == first)
        first = ent.next;
      if (ent == last)
        last = ent.prev;

      ent.next = ent.prev = null;
      byUuid.remove(uuid);
      recordCount--;

      decrementCounts(ent.rec);

      // Once the map is empty, both list ends are reset.
      if (byUuid.size() == 0)
        first = last = null;
    }
  }

  /**
   * Set the capacity of the database.
   *
   * @throws IllegalArgumentException if capacity is less than 5
   */

  public void setCapacity(int capacity)
      throws IOException
  {
    // Any capacity below 5 is rejected. Setting the same value again does nothing.
    if (capacity < 5)
      throw new IllegalArgumentException("Attempted to set capacity < 5.");

    if (this.capacity == capacity)
      return;

    this.capacity = capacity;

    // On a closed database only the value is stored. It takes effect on the next append.
    if (!isOpen())
      return;

    synchronized (this)
    {
      // The chain is detached and then rebuilt by appending each record again, oldest first. Each
      // append makes a fresh entry and trims to the new capacity. Reading ents.next after the
      // append still follows the old chain, because append never links the old entry.
      AlarmEntry ents = first;
      first = last = null;
      recordCount = 0;
      while (ents != null)
      {
        decrementCounts(ents.rec);
        append(ents.rec);
        ents = ents.next;
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   *  Default constructor.
   */

  public BMemoryAlarmDatabase()
  {
    init();
    alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

  ////////////////////////////////////////////////////////////////
  // Cursor implementation
  ////////////////////////////////////////////////////////////////

  private class AlarmCursor
      implements Cursor
  {
    public AlarmCursor(BMemoryAlarmDatabase db, AlarmEntry start, BAbsTime endTime, Context context)
    {
      this.db = db;
      this.start = start;
      this.endTime = endTime;
      this.context = context;
      this.entry = null;
    }

    public Context getContext() { return context; }

    public BObject get()
    {
      // Once the cursor is exhausted or was empty, get() returns null instead of throwing.
      if (start == null)
        return null;
      if (entry == null)
        throw new IllegalStateException("get() before next()");

      return entry.rec;
    }

    public boolean next()
    {
      if (start == null)
        return false;

      // Stepping locks the database, so moving to the next entry does not overlap a list change
      // made by a synchronized method.
      synchronized (db)
      {
        if (entry == null)
          entry = start;
        else
          entry = entry.next;

        // A time query ends at the first entry after its end time (NULL: no end).
        if (entry == null || (!endTime.isNull() && entry.rec.getTimestamp().isAfter(endTime)))
        {
          start = null;
          return false;
        }
      }

      return true;
    }

    public boolean next(Class type)
    {
      // Only a request for BAlarmRecord (or a supertype of it) steps as next() does. Any other
      // type ends the cursor and returns false.
      if (type.isAssignableFrom(alarmRecordArrayClass == null ? (alarmRecordArrayClass = classForName("[Ljavax.baja.alarm.BAlarmRecord;", false)) : alarmRecordArrayClass))
      {
        return next();
      }
      else
      {
        start = null;
        return false;
      }
    }

    /**
     * This cursor never yields components; the call always ends iteration.
     */
    public boolean nextComponent()
    {
      start = null;
      return false;
    }

    private BMemoryAlarmDatabase db;
    private AlarmEntry start;
    private AlarmEntry entry;
    private BAbsTime endTime;

    private Context context;
  }

  ////////////////////////////////////////////////////////////////
  // Filter implementations
  ////////////////////////////////////////////////////////////////

  private class SourceFilter
      implements IFilter
  {
    BOrdList source;

    public SourceFilter(BOrdList source)
    {
      this.source = source;
    }

    public boolean accept(final Object obj)
    {
      // Anything that is not an alarm record is rejected.
      if ((obj == null) || !(obj instanceof BAlarmRecord))
        return false;

      BAlarmRecord ar = (BAlarmRecord)obj;
      // The record's whole source ord list must be equal to the one given.
      return ar.getSource().equals(source);
    }
  }

  private class OpenFilter
      implements IFilter
  {
    public boolean accept(final Object obj)
    {
      if ((obj == null) || !(obj instanceof BAlarmRecord))
        return false;

      BAlarmRecord ar = (BAlarmRecord)obj;
      return ar.isOpen();
    }
  }

  private class AckPendingFilter
      implements IFilter
  {
    public boolean accept(final Object obj)
    {
      if ((obj == null) || !(obj instanceof BAlarmRecord))
        return false;

      BAlarmRecord ar = (BAlarmRecord)obj;
      return ar.isAckPending();
    }
  }

  ////////////////////////////////////////////////////////////////
  // AlarmEntry
  ////////////////////////////////////////////////////////////////

  private class AlarmEntry
  {
    public AlarmEntry(BAlarmRecord r)
    {
      rec = r;
    }

    BAlarmRecord rec;
    AlarmEntry prev;
    AlarmEntry next;
  }

  ////////////////////////////////////////////////////////////////
  // Private methods
  ////////////////////////////////////////////////////////////////

  static Class classForName(String className, boolean defaultArrayDims)
  {
    try
    {
      Class c = Class.forName(className);

      // With false, an array class name resolves to its element class. A missing class is rethrown
      // as NoClassDefFoundError.
      if (!defaultArrayDims)
        c = c.getComponentType();

      return c;
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }


  /**
   * Decrement the totals of the record's alarm class.
   */
  private void decrementCounts(BAlarmRecord rec)
  {
    BAlarmClass klass = alarmService.lookupAlarmClass(rec.getAlarmClass());
    if (klass.getName().equals(rec.getAlarmClass()))
    {
      klass.setTotalAlarmCount(klass.getTotalAlarmCount() - 1);
      if (!rec.isAcknowledged())
        klass.setUnackedAlarmCount(klass.getUnackedAlarmCount() - 1);
      if (rec.isOpen())
        klass.setOpenAlarmCount(klass.getOpenAlarmCount() - 1);
      if (!rec.isNormal())
        klass.setInAlarmCount(klass.getInAlarmCount() - 1);
    }
  }

  private final void init()
  {
    // The default capacity is 1000 records.
    capacity = 1000;
    byUuid = new HashMap();

    openFilter = new OpenFilter();
    ackPendingFilter = new AckPendingFilter();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final String CAPACITY = "capacity";

  private int capacity;
  private AlarmEntry first;
  private AlarmEntry last;
  private int recordCount;
  private HashMap byUuid;

  private IFilter openFilter;
  private IFilter ackPendingFilter;

  private BAlarmService alarmService;

  ////////////////////////////////////////////////////////////////
  // Class objects
  ////////////////////////////////////////////////////////////////

  static Class alarmClassArrayClass;
  static Class alarmRecordArrayClass;
}
