package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Random;

import javax.baja.alarm.BAlarmRecord;

/**
 * A SkipList is a probabilistic balanced tree of pointers.
 * This implemention balances by adding random levels to each entry
 * added to the SkipList.  Level one is the bottom level.
 *
 * Higher levels represent a skip to further along entries in the
 * link list.  The probability that an entry exists at level N is:
 *   probability^(N-1).
 */
public abstract class SkipList
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /*
   * Find entry which is greater than or equal to the key
   * for skip list entrys with non-unique keys.
   */
  public final static int EQUAL_OR_AFTER = 0;

  /*
   * Find entry which is less than or equal to the key
   * for skip list entrys with non-unique keys.
   */
  public final static int EQUAL_OR_BEFORE = 1;

  /*
   * Find entry which is equal to the key.
   */
  public final static int EQUAL = 2;

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Get the number of entries in the store.
   */
  public synchronized int getSize() { return size; }

  /**
   * Get the header entry.
   */
  public IndexEntry getHeader() { return header; }

  /**
   * Get the first entry in the list.
   */
  public IndexEntry getFirstEntry()
  {
    // The header is a sentinel holding no data; its level-0 successor is the smallest entry, or
    // null when the list is empty.
    return getNext(header, 0);
  }

  /**
   * Add a new entry to the skip list.
   */
  public synchronized void add(IndexEntry entry)
  {
    // The list level is raised before the path search so the search fills every level the new
    // entry will occupy.
    int newLevel = generateNewLevel();
    setLevel(entry, newLevel);
    if (newLevel > level) level = newLevel;

    // find where to add the entry at each level
    pathTo(entry, addAt);

    // add the entry at each level
    for (int i=0; i<newLevel; i++)
    {
      // for bottom level, set the prev pointers
      if (i == 0)
      {
        // Only level 0 is doubly linked; the prev pointer of the entry at addAt[0] is the header
        // when the new entry becomes first.
        setPrev(entry, addAt[0]);
        IndexEntry next = getNext(addAt[0], 0);
        if (next != null) setPrev(next, entry);
      }

      // link into list at level
      setNext(entry, i, getNext(addAt[i], i));
      setNext(addAt[i], i, entry);
    }

    size++;
  }

  /**
   * Remove an entry from the skiplist.  Throw an
   * exception if the entry does not exist.
   */
  public synchronized void remove(IndexEntry entry)
  {
    if (size == 0) return;

    // find entry to remove at each level
    pathTo(entry, removeAt);

    // verify that this is the entry
    IndexEntry toRemove = getNext(removeAt[0], 0);
    // pathTo stops before the first entry not ordered before the target, so the next entry must
    // compare equal to it. Because compare breaks timestamp ties by page index, only the exact
    // entry matches. If the list holds nothing at or after the target, toRemove is null and this
    // line throws NullPointerException.
    if (!toRemove.equals(entry))
      throw new IllegalArgumentException("Entry not found: " + entryToString(toRemove));

    // remove entry at each level
    for (int i=0; i<level; i++)
    {
      // no change in this level
      if (getNext(removeAt[i], i) != toRemove) break;

      // if bottom level, update prev
      if (i == 0)
      {
        IndexEntry next = getNext(toRemove, 0);
        // Predecessor at level 0 may be the header; the header's own prev is never read because
        // verify stops there.
        if (next != null) setPrev(next, removeAt[0]);
      }

      // remove link on this level
      setNext(removeAt[i], i, getNext(toRemove, i));
    }

    // decrement level if top level not being used
    while (level > 1 && getNext(header, level-1) == null) level--;

    // clear cached paths for higher unused levels
    for (int i=level; i<maxLevel; ++i) addAt[i] = removeAt[i] = findAt[i] = null;

    size--;
  }

  /**
   * Find the last entry ordered before the key,
   * or the header if there is none.
   */
  public synchronized IndexEntry find(Object key)
  {
    // Uses the shared findAt array, so it is synchronized with other finds and with add and
    // remove to keep each search's path intact.
    pathTo(key, findAt);
    return findAt[0];
  }

  /**
   * Find positions to insert or remove entry at all levels.  Fill
   * entryAtLevel with the entry before the one we need at each level.
   * <p>
   * Entrys with non-unique keys may occur - when this is the case
   * the compareTo method of the derived class may be implemented
   * to order according to the direction:
   *   - EQUAL_OR_BEFORE, returning the last entry in the
   *     list which will be greater than or equal to the key.
   *   - EQUAL_OR_AFTER, returning the first entry in the list
   *     which will be less than or equal to the key.
   * </p>
   */
  protected void pathTo(Object key, IndexEntry[] entryAtLevel)
  {
    IndexEntry cursor = header;
    IndexEntry next = null;
    // Descend from the top level: advance while strictly before the key, then drop a level, so
    // each slot holds the last entry before the key.
    for (int i=level-1; i>=0; --i)
    {
      next = getNext(cursor, i);
      while(next != null)
      {
        int cmp = compareToKey(next, key);
        if (cmp < 0) { cursor = next; }
        else break;
        next = getNext(next, i);
      }
      entryAtLevel[i] = cursor;
    }
  }

  /**
   * Find positions to insert or remove entry at all levels.  Fill
   * entryAtLevel with the entry before the one we need at each level.
   * @see pathTo(Object, IndexEntry).
   */
  protected void pathTo(IndexEntry entry, IndexEntry[] entryAtLevel)
  {
    IndexEntry cursor = header;
    IndexEntry next = null;
    for (int i=level-1; i>=0; --i)
    {
      next = getNext(cursor, i);
      while(next != null && isBefore(next, entry))
      {
        cursor = next;
        next = getNext(next, i);
      }
      entryAtLevel[i] = cursor;
    }
  }

  /**
   * Generate a random level for a new entry, growing at most
   * one level above the current level.
   */
  private final int generateNewLevel()
  {
    // The first entry always gets level 1, so the list starts at one level.
    if (size == 0) return 1;

    int nextLevel = 1;
    while(true)
    {
      if (rand.nextDouble() < probability)
      {
        if (nextLevel < maxLevel)
        {
          // Growth is capped at one above the current level, so the top level grows by at most one
          // per add and stays below maxLevel; the expected level is 1 / (1 - p).
          if (++nextLevel == level+1)
          {
            return nextLevel;
          }
          continue;
        }
      }
      return nextLevel;
    }
  }

////////////////////////////////////////////////////////////////
// Abstract Interface
////////////////////////////////////////////////////////////////

  /**
   * Compare two IndexEntries.  Return a negative number
   * 0r 0r a positive number depending on whether the
   * first entry is is before, equal to, or after the
   * second entry.
   */
  protected abstract int compare(IndexEntry a, IndexEntry b);

  /**
   * Compare an IndexEntry to a key.  Return a negative
   * number, 0, or a positive number depending on whether
   * the entry is is before, equal to, or after the key.
   */
  protected abstract int compareToKey(IndexEntry a, Object key);

  /**
   * Test if two entries are equal.
   */
  protected boolean equals(IndexEntry a, IndexEntry b)
  {
    return compare(a, b) == 0;
  }

  /**
   * Test if entry A is before entry B.
   */
  protected boolean isBefore(IndexEntry a, IndexEntry b)
  {
    return compare(a, b) < 0;
  }

  /**
   * Test if entry A is after entry B.
   */
  protected boolean isAfter(IndexEntry a, IndexEntry b)
  {
    return compare(a, b) > 0;
  }

  /**
   * Get/set the level of an entry.
   */
  protected abstract int getLevel(IndexEntry e);
  protected abstract void setLevel(IndexEntry e, int v);

  /**
   * Get/set next entries.
   */
  protected abstract IndexEntry getNext(IndexEntry e, int level);
  protected abstract void setNext(IndexEntry e, int level, IndexEntry n);

  /**
   * Get/set previous entry.
   */
  protected abstract IndexEntry getPrev(IndexEntry e);
  protected abstract void setPrev(IndexEntry e, IndexEntry p);

  /**
   * Get a String representaion of the entry.
   */
  public abstract String entryToString(IndexEntry e);

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  /**
   * Dump the contents of the skip list to stdout.
   */
  public void dump()
    throws IOException { dump(null); }

  /**
   * Dump the contents of the skip list to stdout.
   * If a store is specified, then also dump details.
   */
  public void dump(AlarmStore store)
    throws IOException
  {
    int i = 0;
    IndexEntry p = getNext(header, 0);
    BAlarmRecord rec = null;
    if (store != null) rec = new BAlarmRecord();
    while(p != null)
    {
      System.out.println(i++ + ": (" + getLevel(p) + ") " + entryToString(p));
      if (store != null)
      {
        rec = store.readRecord(p.pageIndex, rec, null);
        System.out.println("  " + rec.toSummaryString());
      }
      p = getNext(p, 0);
    }
  }

  /**
   * Dump details about the size and capacity of the skip list.
   */
  public void analyze(String label, PrintStream out)
  {
    out.println(label);
    out.println("  probability: " + probability);
    out.println("  maxLevel   : " + maxLevel);
    out.println("  level      : " + level);

    int[] list = new int[level];
    for (int i=0; i<level; i++)
    {
      IndexEntry p = getNext(header, i);
      while (p != null)
      {
        list[i]++;
        p = getNext(p, i);
      }
    }

    for (int i=0; i<level; i++)
    {
      out.println("    level " + (i+1) + ": " + list[i]);
    }

    // 4 bytes per pointer
    int bytes = size * 4;
    for (int i=0; i<level; i++)
    {
      bytes += list[i]*4;
    }
    DecimalFormat fmt = new DecimalFormat("###,###,###.##");
    out.println("  ptr ram    : " + fmt.format((((double)bytes) / 1024 / 1024)) + " MB");
  }

  /**
   * Verify the SkipList (for testing).
   * @throws IllegalStateException if error discovered.
   */
  public void verify()
  {
    // traverse next from first to last;
    // check ascending order and verify counts
    int count = 0;

    IndexEntry prev = null;
    for (IndexEntry p = getNext(header, 0); p != null; p = getNext(p, 0))
    {
      count++;
      if (prev != null)
      {
        if (isAfter(prev, p))
          throw new IllegalStateException("Invalid ascending order.  " +
            entryToString(p) +
            " is before " +
            entryToString(prev));
      }
      prev = p;
    }

    if (size != count)
      throw new IllegalStateException("Invalid ascending count. " +
        "size=" + size + ", count=" + count);

    // traverse prev from last to first;
    // check descending order and verify counts
    count = 0;
    IndexEntry next = null;
    // Starts from the last entry found by the forward walk and stops at the header sentinel,
    // checking the level-0 prev links.
    for (IndexEntry p = prev; p != header; p = getPrev(p))
    {
      count++;
      if (next != null)
      {
        if (isBefore(next, p))
          throw new IllegalStateException("Invalid descending order.  " +
            entryToString(p) +
            " is after " +
            entryToString(next));
      }
      next = p;
    }

    if (size != count)
      throw new IllegalStateException("Invalid descending count. " +
        "size=" + size + ", count=" + count);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int maxLevel;
  private IndexEntry header;
  private double probability;
  private int level;
  private int size;
  private Random rand;

  private IndexEntry[] addAt;       // cache
  private IndexEntry[] removeAt;    // cache
  private IndexEntry[] findAt;      // cache

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct a SkipList with the probability and
   * estimated maximum capacity.
   */
  public SkipList(double probability, int capacity)
  {
    initRandom();
    // maxLevel = floor(log(capacity) / log(1/p)) + 1; for example, p = 0.25 and capacity 1,000,000
    // give floor(9.97) + 1 = 10.
    this.maxLevel    = (int)(Math.log(capacity) / Math.log( 1.0 / probability )) + 1;
    this.probability = probability;
    this.header      = new IndexEntry();
    // The header gets every level so it can head all possible chains.
    this.setLevel(this.header, this.maxLevel);
    this.level       = 1;
    this.size        = 0;

    addAt = new IndexEntry[maxLevel];
    removeAt = new IndexEntry[maxLevel];
    findAt = new IndexEntry[maxLevel];
  }

  private final void initRandom()
  {
    rand = new Random();
  }

}
