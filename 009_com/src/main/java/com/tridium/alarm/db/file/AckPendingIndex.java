package com.tridium.alarm.db.file;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/**
 * Doubly linked list of the entries awaiting ack, threaded through each entry's
 * nextAckPending/prevAckPending links and kept in ascending timestamp order. The entry's
 * ackPending flag is the membership marker.
 */
public class AckPendingIndex
{
  /**
   * Return the number of entries in the linked list.
   * Return 0 if the linked list is empty.
   */
  public int getSize() { return size; }

  /**
   * Return the first entry in the linked list.
   * Return null if linked list is empty.
   */
  public IndexEntry getFirstEntry() { return first; }

  /**
   * Add the specified entry to the linked list.
   * The entries are ordered from oldest to most recent timestamp.
   */
  public void add(IndexEntry entry)
  {
    // if already pending ack -> do nothing
    if (entry.isAckPending())
    {
      return;
    }

    // entry isn't in linked list
    entry.setAckPending(true);
    // Old links are cleared so the entry carries nothing over from an earlier membership.
    entry.nextAckPending = null;
    entry.prevAckPending = null;

    if (size == 0)
    {
      first = last = entry;
    }
    else
    {
      // find closest previous entry that is pending ack
      IndexEntry prev = entry.prevTimestamp;
      // Walks back along the timestamp chain to the nearest entry already in this list. The new
      // entry goes right after it, so the order holds only if the prevTimestamp chain is itself
      // ascending.
      while (prev != null)
      {
        if (prev.isAckPending())
          break;
        prev = prev.prevTimestamp;
      }

      if (prev == null)
      {
        if (first == null)
        {
          // no events are pending ack
          first = last = entry;
        }
        else
        {
          // if before first pending entry
          entry.nextAckPending = first;
          first.prevAckPending = entry;
          first = entry;
        }
      }
      else
      {
        // The old successor is read here, before line 74 overwrites it.
        entry.nextAckPending = prev.nextAckPending;
        entry.prevAckPending = prev;
        if (prev.nextAckPending != null)
          prev.nextAckPending.prevAckPending = entry;
        prev.nextAckPending = entry;

        // check if list end
        if (entry.prevAckPending == last)
        {
          last = entry;
        }
      }
    }
    size++;
  }

  /**
   * Remove the specified entry from the linked list.
   * No action is taken if the entry is not in the linked list.
   */
  public void remove(IndexEntry entry)
  {
    // nothing to remove from an empty list or for a null entry
    if (size == 0 || entry == null)
    {
      return;
    }

    // if entry is not in linked list -> do nothing
    if (!entry.isAckPending())
    {
      return;
    }

    // entry is in linked list
    entry.setAckPending(false);
    
    // remove from list
    if (entry.prevAckPending != null)
      entry.prevAckPending.nextAckPending = entry.nextAckPending;
    if (entry.nextAckPending != null)
      entry.nextAckPending.prevAckPending = entry.prevAckPending;

    // reset head and tail
    if (entry == first)
      first = entry.nextAckPending;
    // A single-entry list ends with both first and last null.
    if (entry == last)
      last = entry.prevAckPending;

    // The removed entry is left detached, so it holds no links into the list.
    entry.nextAckPending = null;
    entry.prevAckPending = null;
    size--;
  }

  public void dump()
  {
    int i = 0;
    for (IndexEntry entry=first; entry != null; entry = entry.nextAckPending)
      System.out.println(i++ + ") " + entry.timestamp.toString(showSecs) + " ackPending=" + entry.isAckPending());
  }
  
  /**
   * Checks the list in both directions for ascending order, the ackPending flag and the size
   * count. Throws IllegalStateException on the first mismatch.
   */
  public void verify()
  {
    // forward
    IndexEntry prev = null;
    int i = 0;
    for (IndexEntry entry=first; entry != null; entry=entry.nextAckPending)
    {
      i++;
      if (prev != null)
      {
        if (prev.timestamp.isAfter(entry.timestamp))
          throw new IllegalStateException("Invalid ascending order.  " +
                                          entry.timestamp.toString(showSecs) + " is before " +
                                          prev.timestamp.toString(showSecs));
      }
      if (!entry.isAckPending())
        throw new IllegalStateException("Cleared alarm in ackPending index, ascending. " +
                                        entry.timestamp.toString(showSecs));
      prev = entry;
    }
    if (size != i)
      throw new IllegalStateException("Invalid ascending count. size=" + size + ", count=" + i);

    // backward
    prev = null;
    i = 0;
    for (IndexEntry entry=last; entry != null; entry=entry.prevAckPending)
    {
      i++;
      if (prev != null)
      {
        if (prev.timestamp.isBefore(entry.timestamp))
          throw new IllegalStateException("Invalid descending order.  " +
                                          entry.timestamp.toString(showSecs) + " is after " +
                                          prev.timestamp.toString(showSecs));
      }
      if (!entry.isAckPending())
        throw new IllegalStateException("Cleared alarm in ackPending index, descending. " +
                                        entry.timestamp.toString(showSecs));
      prev = entry;
    }
    if (size != i)
      throw new IllegalStateException("Invalid descending count. size=" + size + ", count=" + i);
  }

  /**
   * Constructor.
   */
  public AckPendingIndex()
  {
    first = null;
    last = null;
    size = 0;
  }

  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);

  private IndexEntry first;  // first pending ack alarm entry in ascending chrono order
  private IndexEntry last;   // last pending ack alarm entry in ascending chrono order
  private int size;          // size of list
}
