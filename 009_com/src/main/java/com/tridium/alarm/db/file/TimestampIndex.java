/*
 * Keeps index entries in a skip list ordered by timestamp and then by page index. The level links
 * are stored in each entry's nextTimestamp array, and the bottom-level back link is stored in
 * prevTimestamp. OpenIndex.add walks those back links to find the nearest earlier open entry. find
 * narrows the SkipList search for a timestamp key.
 */
package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

/**
 * TimestampIndex is a skip list of entries ordered by
 * timestamp, then by page index.
 */
public class TimestampIndex extends SkipList
{
////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Find the entry preceding the key, stepping back over
   * entries whose timestamp equals the key.
   */
  public IndexEntry find(Object key)
  {
    BAbsTime ts = (BAbsTime)key;
    IndexEntry entry = super.find(key);
    if (entry.timestamp == null) return entry;
    if (!entry.timestamp.equals(ts)) return entry;
    else
    {
      // Walks the bottom-level back links while timestamps still equal the key, so the result is
      // the earliest such entry. The walk stops at an entry with a null timestamp.
      IndexEntry prev = getPrev(entry);
      while(prev.timestamp != null && prev.timestamp.equals(ts))
      {
        entry = prev;
        prev = getPrev(entry);
      }
      return entry;
    }
  }

////////////////////////////////////////////////////////////////
// SkipList Overrides
////////////////////////////////////////////////////////////////

  protected int compareToKey(IndexEntry entry, Object key)
  {
    return entry.timestamp.compareTo((BAbsTime)key);
  }

  protected int compare(IndexEntry a, IndexEntry b)
  {
    int c = a.timestamp.compareTo(b.timestamp);
    // Ties on timestamp are broken by page index. For example, pages 7 and 3 give 4, which places
    // page 7 after page 3.
    if (c == 0) return a.pageIndex-b.pageIndex;
    else return c;
  }

  protected int getLevel(IndexEntry e) { return e.nextTimestamp.length; }
  /**
   * Allocates a new link array, which discards any existing links. In SkipList this is called only
   * for the header in the constructor and for a new entry in add before linking.
   */
  protected void setLevel(IndexEntry e, int v) { e.nextTimestamp = new IndexEntry[v]; }
  protected IndexEntry getNext(IndexEntry e, int i) { return e.nextTimestamp[i]; }
  protected void setNext(IndexEntry e, int i, IndexEntry n) { e.nextTimestamp[i]= n; }
  protected IndexEntry getPrev(IndexEntry e) { return e.prevTimestamp; }
  protected void setPrev(IndexEntry e, IndexEntry p) { e.prevTimestamp = p; }
  
  public String entryToString(IndexEntry e) 
  { 
    return e.timestamp.toString(BAlarmRecord.TIMESTAMP_FACETS) + " => " + e.pageIndex; 
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public TimestampIndex(double probability, int capacity)
  {
    super(probability, capacity);
  }

}
