/*
 * Keeps a map from String keys to arbitrary values in two parallel arrays, with keys held in
 * ascending compareTo order so get, put and remove find entries by binary search. Only the first
 * count slots of each array are live, and index i of values belongs to index i of keys. Every move
 * of a key is mirrored on its value. put grows the arrays through ensureCapacity before shifting
 * entries up to open a slot; remove shifts entries down and nulls the freed tail slot; init
 * bulk-loads and sorts. The String lookups and mutators synchronize on the table, and the
 * Dictionary overrides cast Object keys to String and delegate to them.
 */
package com.tridium.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.tridium.nre.util.ArrayIterator;

/**
 * StringTable provides an efficient lookup by Strings.  If put
 * the same key twice values will be replaced, but no error
 * will be thrown.
 */
public class StringTable extends Dictionary
{
  public StringTable()
  {
    reset();
  }

  
  public StringTable(int initialSize)
  {
    reset();
    // Only capacity is preallocated; count stays 0, so the table starts empty.
    keys = new String[initialSize];
    values = new Object[initialSize];
  }

  
  public StringTable(String[] keys, Object[] values)
  {
    reset();
    init(keys, values);
  }

  /**
   * Put the table into its initial empty state.
   */
  private final void reset()
  {
    keys   = EMPTY;
    values = EMPTY;
    count = 0;
  }

  public synchronized void init(String[] keys, Object[] values)
  {
    // Mismatched lengths are rejected before any state changes.
    if (keys.length != values.length)
      throw new IllegalArgumentException();

    // Copies the caller's arrays, then shell-sorts the copies with gaps n/2, n/4 and so on down to
    // 1, moving each value with its key; duplicate keys in the input are kept as separate entries.
    int n = count = keys.length;
    this.keys = new String[n];
    this.values = new Object[n];
    System.arraycopy(keys, 0, this.keys, 0, n);
    System.arraycopy(values, 0, this.values, 0, n);
    for (int gap = n / 2; gap >= 1; gap /= 2)
    {
      for (int i = gap; i < n; ++i)
      {
        String key = this.keys[i];
        Object obj = this.values[i];
        int j;
        for (j = i; j >= gap && key.compareTo(this.keys[j - gap]) < 0; j -= gap)
        {
          this.keys[j] = this.keys[j - gap];
          this.values[j] = this.values[j - gap];
        }
        this.keys[j] = key;
        this.values[j] = obj;
      }
    }
  }

  public synchronized Object get(String key)
  {
    String[] keys = this.keys;
    // Bounds are exclusive, lo=-1 and hi=count, so the loop ends when no index lies strictly
    // between them. For keys [a,c,e] and key d: mid 1 (c) sets lo=1, mid 2 (e) sets hi=2, and null
    // is returned.
    int lo = -1, hi = count;
    while (hi - lo > 1)
    {
      int mid = (hi + lo) / 2;
      int x = key.compareTo(keys[mid]);
      if (x < 0)
        hi = mid;
      else if (x > 0)
        lo = mid;
      else
        return values[mid];
    }
    return null;
  }


  public synchronized Object put(String key, Object val)
  {
    // The arrays are grown whenever they are shorter than max(8, 2*count), which guarantees a free
    // slot for the shift below; with length 8 and count 5 they grow to 10.
    if (keys.length >= count)
      ensureCapacity(Math.max(8, count * 2));

    String[] keys = this.keys;

    // empty table
    if (count == 0)
    {
      keys[0] = key;
      values[0] = val;
      ++count;
      return null;
    }

    // one item in table
    if (count == 1)
    {
      // With one entry the general search is skipped: the key replaces the value, pushes the
      // existing entry to slot 1, or goes into slot 1.
      int x = key.compareTo(keys[0]);
      if (x == 0)
      {
        Object old = values[0];
        values[0] = val;
        return old;
      }
      else if (x < 0)
      {
        keys[1] = keys[0];
        values[1] = values[0];
        keys[0] = key;
        values[0] = val;
        ++count;
        return null;
      }
      else
      {
        keys[1] = key;
        values[1] = val;
        ++count;
        return null;
      }
    }

    // binary search
    int insertion, lo = 0, hi = count - 1;
    // insertion starts at the midpoint, and each round also checks the lo or hi end, so a key
    // beyond that end stops the search at once. For [b,d,f] and e: d<e and f>e give lo=2; then f>e
    // and keys[lo]=f>e, so insertion=2 and the result is [b,d,e,f].
    insertion = (hi - lo) / 2;
    while (lo <= hi)
    {
      int x = key.compareTo(keys[insertion]);
      if (x == 0)
      {
        Object old = values[insertion];
        values[insertion] = val;
        return old;
      }
      if (x < 0)
      {
        x = key.compareTo(keys[lo]);
        if (x == 0)
        {
          Object old = values[lo];
          values[lo] = val;
          return old;
        }
        if (x < 0)
        {
          insertion = lo;
          break;
        }
        hi = insertion - 1;
      }
      else
      {
        x = key.compareTo(keys[hi]);
        if (x == 0)
        {
          Object old = values[hi];
          values[hi] = val;
          return old;
        }
        if (x > 0)
        {
          insertion = hi + 1;
          break;
        }
        lo = insertion + 1;
      }
      insertion = lo + (hi - lo) / 2;
    }

    // we are inserting new entry, so shift up
    System.arraycopy(keys, insertion, keys, insertion + 1, count - insertion);
    keys[insertion] = key;
    System.arraycopy(values, insertion, values, insertion + 1, count - insertion);
    values[insertion] = val;
    ++count;
    return null;
  }


  public synchronized Object remove(String key)
  {
    String[] keys = this.keys;
    // Uses the same exclusive-bound search as get; an absent key returns null and leaves the table
    // unchanged.
    int lo = -1, hi = count;
    while (true)
    {
      if (hi - lo <= 1)
        return null;
      int mid = (hi + lo) / 2;
      int x = key.compareTo(keys[mid]);
      if (x < 0)
        hi = mid;
      else if (x > 0)
        lo = mid;
      else
        break;
    }

    // lo and hi are unchanged since the match, so this recomputes the matching mid index.
    int i = (hi + lo) / 2;
    Object old = values[i];

    // omit from array
    System.arraycopy(this.keys, i+1, this.keys, i, count-i-1);
    System.arraycopy(values, i+1, values, i, count-i-1);

    // Clearing the vacated last slot drops the table's reference to the entry that was shifted
    // down.
    this.keys[count-1] = null;
    values[count-1]    = null;
    --count;
    return old;
  }

  public synchronized String[] keyArray()
  {
    String[] keys = new String[count];
    System.arraycopy(this.keys, 0, keys, 0, count);
    return keys;
  }

  public synchronized Object[] elementArray()
  {
    Object[] array = new Object[count];
    System.arraycopy(values, 0, array, 0, count);
    return array;
  }

  /**
   * The caller's array must hold at least count elements; it is filled from index 0 and returned,
   * and slots past count keep their old contents.
   */
  public synchronized Object[] elementArray(Object[] array)
  {
    System.arraycopy(values, 0, array, 0, count);
    return array;
  }

  public synchronized void copyElementsInto(Object[] array, int start)
  {
    System.arraycopy(values, 0, array, start, count);
  }

  public synchronized boolean isEmpty()
  {
    boolean result = false;
    if (count == 0)
    {
      result = true;
    }
    return result;
  }

  public synchronized int size()
  {
    return count;
  }

  public synchronized void ensureCapacity(int newCap)
  {
    if (keys.length < newCap)
    {
      String[] kts = new String[newCap];
      Object[] vls = new Object[newCap];
      System.arraycopy(keys, 0, kts, 0, count);
      System.arraycopy(values, 0, vls, 0, count);
      keys = kts;
      values = vls;
    }
  }

  public synchronized void clear()
  {
    // Replaces the arrays rather than nulling their slots, so capacity drops to zero and the next
    // put allocates 8 slots.
    keys   = EMPTY;
    values = EMPTY;
    count = 0;
  }

  public Iterator keyIterator()
  {
    return new ArrayIterator(keys, 0, size());
  }

  public Iterator valueIterator()
  {
    return new ArrayIterator(values, 0, size());
  }

  public Enumeration keys()
  {
    return new Enumerator(true);
  }

  public Enumeration elements()
  {
    return new Enumerator(false);
  }

  public Object get(Object key)            { return get((String)key); }
  public Object put(Object key, Object val){ return put((String)key, val);}
  public Object remove(Object key)         { return remove((String)key); }

////////////////////////////////////////////////////////////////
// Inner class
////////////////////////////////////////////////////////////////
  class Enumerator implements Enumeration
  {
    private boolean doKeys;
    private int index;

    public boolean hasMoreElements()
    {
      boolean result = false;
      // count, keys and values are read from the table on every call rather than copied at
      // creation, so later changes to the table are seen by this enumeration.
      if (index < count)
      {
        result = true;
      }
      return result;
    }

    public Object nextElement()
    {
      if (index < count)
      {
        if (doKeys)
          return keys[index++];
        else
          return values[index++];
      }
      throw new NoSuchElementException("StringTable");
    }

    public Enumerator(boolean keys)
    {
      // The flag chooses whether nextElement returns keys or values; index starts at slot 0, the
      // smallest key.
      doKeys = keys;
      index = 0;
    }

  }

  public synchronized void dump()
  {
    Enumeration k = keys();
    while( k.hasMoreElements() )
    {
      String n = (String)k.nextElement();
      System.out.println( "  " + n + " = " + get( n ) );
    }
  }

  public static void main(String[] args)
  {  
    StringTable st = new StringTable();
    st.put("value", "200");
    st.put("hee", "2000");   

    ArrayIterator i = (ArrayIterator)st.keyIterator();
    System.out.println ("Size --> " + st.size());

    // Keys come out in sorted order, so hee prints before value even though it was put second.
    while (i.hasNext())
    {
      System.out.println ("\t Next element -> " + i.next());
    }
    System.out.println ("---------"); 

    while (i.hasPrevious())
    {
      System.out.println ("\t Next element -> " + i.previous());
    }

    while (i.hasNext())
    {
      System.out.println ("\t Next element -> " + i.next());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////
  static final String[] EMPTY = new String[0];
 
  String[] keys;  // keys are kept sorted
  Object[] values;
  int count;
  
}
