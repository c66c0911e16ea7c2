package com.tridium.alarm.db.file;

import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/**
 * AlarmSourceIndex indexes alarm entries by their alarm source.
 */
public class AlarmSourceIndex
{
  /**
   * Get the first entry for the specified source.
   */
  public synchronized IndexEntry getListForSource(BOrdList source)
  {
    // A source that has never been added returns null, not an empty list.
    AlarmSourceIndex.SourceList records = (AlarmSourceIndex.SourceList)table.get(source);
    if (records == null) return null;
    return records.getFirstEntry();
  }

  /**
   * Add the specified entry to the index.
   */
  public synchronized void add(BOrdList source, IndexEntry entry)
  {
    AlarmSourceIndex.SourceList records = (AlarmSourceIndex.SourceList)table.get(source);
    if (records == null)
    {
      // The list for a source is created on its first add. The remove method never takes a list
      // out of the table, even once it is empty.
      records = new AlarmSourceIndex.SourceList(probability, maxSizePerSource);
      table.put(source, records);
      records.add(entry);
    }
    else
    {
      records.add(entry);
    }
  }

  /**
   * Remove the specified entry from the index.
   */
  public synchronized void remove(BOrdList source, IndexEntry entry)
  {
    AlarmSourceIndex.SourceList records = (AlarmSourceIndex.SourceList)table.get(source);
    if (records == null) return;
    records.remove(entry);
  }

  /**
   * Get the next entry for the specified source skip list.
   * There is no synchronization on this method, so it must be called only when
   * list is synchronized.
   */
  public IndexEntry getNext(IndexEntry entry)
  {
    // Level 0 of the skip list links every entry in order, so this steps to the next entry by
    // time.
    return entry.nextSource[0];
  }

  private class SourceList extends SkipList
  {
    /**
     * Constructor.
     */
    public SourceList(double maxLevelProb, int maxLevel)
    {
      super(maxLevelProb, maxLevel);
    }

    ////////////////////////////////////////////////////////////////
    // SkipList
    ////////////////////////////////////////////////////////////////

    public int compare(IndexEntry e1, IndexEntry e2)
    {
      int val = e1.timestamp.compareTo(e2.timestamp);
      // Equal timestamps are ordered by pageIndex, so distinct entries never compare equal. For
      // example, pageIndex 3 against 7 gives -4, so page 3 comes first.
      if (val == 0) return e1.pageIndex - e2.pageIndex;
      return val;
    }

    public int compareToKey(IndexEntry e1, Object key)
    {
      // Keys compare on the timestamp only, so a lookup matches any entry at that time whatever
      // its page.
      return e1.timestamp.compareTo((BAbsTime)key);
    }

    public int getLevel(IndexEntry entry)
    {
      return entry.nextSource.length;
    }

    public void setLevel(IndexEntry entry, int level)
    {
      // This sets the entry's level by allocating a fresh link array, which drops any links it
      // held before.
      entry.nextSource = new IndexEntry[level];
    }

    public IndexEntry getNext(IndexEntry entry, int index)
    {
      return entry.nextSource[index];
    }

    public void setNext(IndexEntry entry, int index, IndexEntry next)
    {
      entry.nextSource[index] = next;
    }

    public IndexEntry getPrev(IndexEntry entry)
    {
      return entry.prevSource;
    }

    public void setPrev(IndexEntry entry, IndexEntry prev)
    {
      entry.prevSource = prev;
    }

    public String entryToString(IndexEntry entry)
    {
      return entry.timestamp.toString(BAlarmRecord.TIMESTAMP_FACETS) + " => " + entry.pageIndex;
    }

  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public AlarmSourceIndex(double maxLevelProb, int maxLevel)
  {
    initTable();
    this.probability      = maxLevelProb;
    // The value named maxLevel is stored here and passed on as each skip list's maximum level.
    this.maxSizePerSource = maxLevel;
  }

  private final void initTable()
  {
    table = new HashMap(1001);
  }  

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);

  private HashMap table;               // source -> SourceList
  private double probability;          // skip list level probability
  private int maxSizePerSource;        // skip list maximum level
}
