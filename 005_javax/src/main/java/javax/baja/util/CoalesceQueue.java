/*
 * Keeps the FIFO queue inherited from Queue and also indexes items that implement ICoalesceable by
 * their coalesce key, in a chained hash table of HashEntry nodes. enqueue looks up the new item's
 * key; if an entry is already waiting, it merges the newcomer into that entry with coalesce
 * instead of adding a second one. dequeue unlinks the head and then drops its key from the table.
 * The public methods are synchronized, and the table must hold one HashEntry per queued
 * coalesceable, since remove throws IllegalStateException when a key is missing.
 */
package javax.baja.util;

/**
 * A queue which provides coalescing of queued items based on their
 * ICoalesceable interface implementation.
 *
 * @see ICoalesceable
 */
public class CoalesceQueue
  extends Queue
{
////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////
  
  public synchronized Object find(Object match)
  {
    // Non-coalesceable items are never indexed, so find returns null for them even while they are
    // queued.
    if (match instanceof ICoalesceable)
    {
      HashEntry e = get((ICoalesceable)match);
      if (e != null) return e.value;
    }
    return null;
  }
  
  public synchronized Object dequeue()    
  { 
    Entry e = head;     
    if (e == null) return null; 
    
    super.dequeue(); 
    
    // The key comes from the entry's current value, which may be a coalesce result, so this lookup
    // depends on coalesce keeping the same key.
    if (e.value instanceof ICoalesceable)
      remove((ICoalesceable)e.value);
      
    return e.value; 
  } 
  
  public synchronized boolean enqueue(Object item) 
    throws QueueFullException 
  { 
    if (item instanceof ICoalesceable)
    {
      ICoalesceable ca = (ICoalesceable)item; 
      HashEntry e = get(ca); 
      if (e != null) 
      { 
        // The merged result replaces the waiting value in place: it keeps the earlier item's queue
        // position, the queue does not grow, and false is returned.
        e.value = ((ICoalesceable)e.value).coalesce(ca); 
        return false; 
      } 
    } 
    return super.enqueue(item); 
  }

  Entry newEntry(Object item)
  {
    if (item instanceof ICoalesceable)
      return put((ICoalesceable)item);
    else
      return new Entry(item);
  }

  public synchronized void clear()
  {
    super.clear();
    hashSize = 0;
    // A fresh table of the current length keeps any growth from rehashing, so the unchanged
    // threshold still matches it.
    table = new HashEntry[table.length];
  }

////////////////////////////////////////////////////////////////
// Hash
////////////////////////////////////////////////////////////////

  HashEntry get(ICoalesceable value)
  {
    Object key = value.getCoalesceKey();
    int hash = key.hashCode();
    
    HashEntry tab[] = table;
    // Masking off the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643, and
    // 2147483643 % 16 is 11.
    HashEntry e = tab[ (hash & 0x7FFFFFFF) % tab.length ];
    while (e != null)
    {
      if (e.hash==hash)
      {
        if ( ((ICoalesceable)e.value).getCoalesceKey().equals(key) )
          return e;
      }
      e = e.hashNext;
    }
    
    return null;
  }
  
  void rehash() 
  {
    int oldCapacity = table.length;
    HashEntry oldMap[] = table;
  
    // Capacity grows to 2n+1, for example 16 to 33 with threshold 24, or 101 to 203 with threshold
    // 152.
    int newCapacity = oldCapacity * 2 + 1;
    HashEntry newMap[] = new HashEntry[newCapacity];
  
    threshold = (int)(newCapacity * loadFactor);
    table = newMap;
  
    for (int i = oldCapacity ; i-- > 0 ;) 
    {
      for (HashEntry old = oldMap[i] ; old != null ; ) 
      {
        HashEntry e = old;
        old = old.hashNext;
  
        int index = (e.hash & 0x7FFFFFFF) % newCapacity;
        // Each node is pushed onto the head of its new bucket, so chain order reverses; lookups do
        // not depend on that order.
        e.hashNext = newMap[index];
        newMap[index] = e;
      }
    }
  }

  HashEntry put(ICoalesceable value) 
  {
    // Rehash the table if the threshold is reached
    if (hashSize >= threshold) 
    {
      rehash();
      // After rehash the threshold exceeds hashSize, so this call inserts without rehashing again.
      return put(value);
    } 
  
    Object key = value.getCoalesceKey();
    int hash = key.hashCode();
  
    // Creates the new entry.
    HashEntry tab[] = table;
    int index = (hash & 0x7FFFFFFF) % tab.length;
    HashEntry e = new HashEntry(value);
    e.hash = hash;
    e.hashNext = tab[index];
    tab[index] = e;
    hashSize++;
    
    return e;
  }
  
  Object remove(ICoalesceable value)
  {
    Object key = value.getCoalesceKey();
    int hash = key.hashCode();
    
    HashEntry tab[] = table;
    int index = (hash & 0x7FFFFFFF) % tab.length;
    HashEntry e = tab[index];
    HashEntry prev = null;
    while (e != null)
    {
      if (e.hash==hash)
      {
        if ( ((ICoalesceable)e.value).getCoalesceKey().equals(key) )
        {
          if (prev != null)
            prev.hashNext = e.hashNext;
          else
            tab[index] = e.hashNext;
          hashSize--;
          return e.value;
        }
      }
      prev = e;
      e = e.hashNext;
    }
    
    throw new IllegalStateException(); 
  }

////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////

  /**
   * Hash map entry.
   */
  class HashEntry 
    extends Entry
  {
    HashEntry(Object value)    { super(value); }
    
    /**
     * Caches the key's hashCode so rehash can place nodes without calling getCoalesceKey.
     */
    int hash;
    HashEntry hashNext;
  }

////////////////////////////////////////////////////////////////
// Intializers
////////////////////////////////////////////////////////////////

  private final void initLoadFactor()
  {
    loadFactor = 0.75f;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  HashEntry table[];
  int hashSize;
  int threshold;
  float loadFactor;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CoalesceQueue(int maxSize)
  {
    super(maxSize);

    // loadFactor must be set before threshold is computed; if it were left at 0, threshold would
    // be 0 and put would rehash and recurse without end.
    initLoadFactor();

    // Uses a third of maxSize, clamped to 16..101: maxSize 30 gives 16, and 900 gives 101. The
    // no-argument Integer.MAX_VALUE also gives 101, with threshold 75.
    int initialCapacity = Math.max(16, Math.min(maxSize / 3, 101));
    table = new HashEntry[initialCapacity];
    threshold = (int)(table.length * loadFactor);
  }
  
  public CoalesceQueue()
  {
    this(Integer.MAX_VALUE);
  }

}
