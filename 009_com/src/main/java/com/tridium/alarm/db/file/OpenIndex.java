package com.tridium.alarm.db.file;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/**
 * OpenIndex maintains a double linked list of pointers to all
 * the open alarm records in the alarm store.  The list is
 * in sorted order by timestamp (ascending order).
 */
public class OpenIndex  {
////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Get the number of open entries in the index.
   */
  public int getSize() { return size; }

  /**
   * Get the first entry in the list.
   */
  public IndexEntry getFirstEntry() { return first; }
  
  /**
   * Add a new open entry to the index.  This method first sets
   * entry.nextOpen and entry.prevOpen to null.
   */
  public void add(IndexEntry entry)
  {  
    // if already open, then return
    if (entry.isOpen()) return;
    
    // set entry as open
    entry.setOpen(true);
    // Stale links from an earlier membership must not survive; the splice below assumes both links
    // start null so a head insert or an insert into an empty list leaves no dangling pointer.
    entry.nextOpen = null;
    entry.prevOpen = null;

    // if the store is empty, then this entry is the first
    if (size == 0)
    {  
      // An empty index makes this entry both ends; nextOpen and prevOpen stay null.
      first = last = entry;
      size++;  
      return;
    }
    
    // Traverse backwards (using prevTimestamp) until we find
    // an open entry.  Otherwise loop all the way to start.
    IndexEntry prev = entry.prevTimestamp;
    // The open list inherits its ascending order from the timestamp list: the nearest open entry
    // behind this one in timestamp order is its open predecessor. The walk costs up to one step
    // per closed entry ahead of it.
    while(prev != null)
    {
      if (prev.isOpen()) break;
      prev = prev.prevTimestamp;
    }
    
    // If we didn't find it, then set as first. We set
    // this as last only in degenerate case of size == 0.
    if (prev == null)
    {
      // With size above zero, first is not null here, so this branch only guards against an index
      // whose size and links disagree.
      if (first == null) { first = last = entry; }
      else               
      { 
        entry.nextOpen = first; 
        first.prevOpen = entry; 
        first = entry; 
      }
    }  
       
    // Otherwise, set the entry after prev
    else 
    { 
      // Splice after prev: link the new entry to both neighbors before prev.nextOpen is
      // overwritten, or the old successor is lost.
      entry.nextOpen = prev.nextOpen;
      entry.prevOpen = prev;
      if (prev.nextOpen != null) prev.nextOpen.prevOpen = entry;
      prev.nextOpen = entry;
      
      // if we are after the last pointer, then hit it
      if (entry.prevOpen == last) last = entry;
    }

    // increment size
    size++;  
  }
  
  /**
   * Remove an entry from the index.  This method unlinks the
   * entry and then sets entry.nextOpen and entry.prevOpen to null.
   */
  public void remove(IndexEntry entry)
  {
    // Null, empty or already-closed entries are ignored, so a repeated remove does not decrement
    // size twice.
    if (size == 0 || entry == null) return;
    if (!entry.isOpen()) return;
    entry.setOpen(false);
      
    if (entry.prevOpen != null) entry.prevOpen.nextOpen = entry.nextOpen;
    if (entry.nextOpen != null) entry.nextOpen.prevOpen = entry.prevOpen;
    // The neighbor links are patched first; first and last then take the neighbors read from the
    // entry, which are cleared only afterward.
    if (entry == first) first = entry.nextOpen;
    if (entry == last)  last  = entry.prevOpen;

    entry.nextOpen = null;
    entry.prevOpen = null;
    size--;
  }

  /**
   * Dump the contents of this index (for testing).
   */
  public void dump()
  {
    IndexEntry entry = first;
    int i=0;
    while(entry != null)
    { 
      // Walks nextOpen only, so the numbering shows ascending timestamp order.
      System.out.println(i++ + ") " + entry.timestamp.toString(showSecs) + " open=" + entry.isOpen());
      entry = entry.nextOpen;
    }  
  }

  /**
   * Verify the OpenIndex (for testing).  
   * @throws IllegalStateException if error discovered.
   */
  public void verify()
  { 
    IndexEntry p;
    
    // traverse nextOpen from first to last; 
    // check ascending order and verify counts
    int count = 0;
    p = first;
    IndexEntry prev = null;
    while(p != null)
    {
      count++;
      if (prev != null)
      {
        // Equal timestamps are allowed; only a strict reversal counts as an order error.
        if (prev.timestamp.isAfter(p.timestamp))
          throw new IllegalStateException("Invalid ascending order.  " +
            p.timestamp.toString(showSecs) + 
            " is before " +
            prev.timestamp.toString(showSecs));
      }
      // Every linked entry must still carry the open flag; remove clears the flag and the links
      // together.
      if (!p.isOpen())
          throw new IllegalStateException("Cleared alarm in open index, ascending. " +
            p.timestamp.toString(showSecs));
      prev = p;
      p = p.nextOpen;
    }
    if (size != count)
      throw new IllegalStateException("Invalid ascending count. " +
        "size=" + size + ", count=" + count);

    // traverse prevOpen from last to first;
    // check descending order and verify counts
    count = 0;
    // The second walk uses prevOpen from last, so a broken backward link shows up even when the
    // forward chain is intact.
    p = last;
    IndexEntry next = null;
    while(p != null)
    {
      count++;
      if (next != null)
      {
        if (next.timestamp.isBefore(p.timestamp))
          throw new IllegalStateException("Invalid descending order.  " +
            p.timestamp.toString(showSecs) + 
            " is after " +
            next.timestamp.toString(showSecs));
      }
      if (!p.isOpen())
          throw new IllegalStateException("Cleared alarm in open index, descending. " +
            p.timestamp.toString(showSecs));
      next = p;
      p = p.prevOpen;
    }
    if (size != count)
      throw new IllegalStateException("Invalid descending count. " +
        "size=" + size + ", count=" + count);

  }

////////////////////////////////////////////////////////////////
// Data Members
////////////////////////////////////////////////////////////////

  private IndexEntry first;           // first entry in open list (smallest timestamp)
  private IndexEntry last = null;   // last entry in open list (highest timestamp)
  private int size;                 // number of entries in list

  /**
   * Shared formatting facets for dump and verify messages, so equal-minute timestamps can be told
   * apart.
   */
  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  
  
  /**
   * Constructor.
   */
  public OpenIndex()
  {
    // last is already null from its initializer; together with first this is the empty state add
    // checks by size.
    size = 0;
    first = null;
  }

}
