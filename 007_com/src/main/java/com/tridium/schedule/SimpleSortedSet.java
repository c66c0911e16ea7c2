package com.tridium.schedule;

import java.io.Serializable;

/**
 * A sorted set kept as a singly linked list of two-slot entries.
 */
public class SimpleSortedSet
  implements Serializable
{

  /**
   * Add a new instance to this set.
   * @return true if instance was added.
   */
  public boolean add(Object data)
  {
    // Null is rejected because compare and equals are called on stored data.
    if (data == null) throw new NullPointerException();
    // store new object and link
    Object[] pre = predecessor(data);  // find predecessor
    Object[] linkUpTo = first;
    Object[] n = newEntry(data);
    // If pre is null, the new entry goes at the head and links to the old first entry.
    if (pre != null)  linkUpTo = next(pre);
    n[NEXT] = linkUpTo;
    // When nothing follows the new entry, it becomes the tail. This covers inserting into an empty
    // set.
    if (linkUpTo == null)  last = n;
    else if (linkUpTo[DATA].equals(data))
    {
      return false;
    } // don't add dups
    if (pre == null)  first = n;
    else  pre[NEXT] = n;
    size++;
    return true;
  }

  /**
   * Get the instance that is "greater than, but closest", to data.
   * @param data is a never-null object that is analysized against
   * the entries in this set.  If objects in this set are
   * of different type than data, a ClassCastException is probable.
   * @return the next sorted instance greater than data, or null if none.
   */
  public Object after(Object data)
  {
    Object[] rc;
    if (size == 0) return null;
    Object[] pre = predecessor(data);
    if (pre == null) rc = first;
    else rc = next(pre);
    if (rc == null) return null;
    // If the candidate entry equals data, the search skips one further to get a value strictly
    // greater. The case 0 branch falls through to default on purpose.
    switch (compare(rc[DATA], data))
    {
    case 0:
      rc = next(rc);
      if (rc == null) return null;
    default:
      return rc[DATA];
    }
  }

  /**
   * @return the next lesser instance, or null if none.
   */
  public Object before(Object data)
  {
    Object[] pre = predecessor(data);
    if (pre == null) return null;
    else return pre[DATA];
  }

  /**
   * Clear contents.
   */
  public void clear()
  {
    size = 0;
    last = first = null;

  }

  /**
   * @return true if this set contains data.
   */
  public boolean contains(Object data)
  {
    Object[] rc;
    Object[] pre = predecessor(data);  // find predecessor
    if (pre == null) rc = first;
    else rc = next(pre);
    if (rc == null) return false;
    boolean val = false;
    if (compare(rc[DATA], data) == 0) val = true;
    return val;
  }


  /**
   * @return the first instance, or null if empty.
   */
  public Object first()
  {
    if (first == null) return null;
    return first[DATA];
  }

  /**
   * Get the i'th item.
   * @param index is zero-based.
   */
  public Object get(int index)
  {
    Object[] rc = first;
    int left = index;
    while (--left >= 0) rc = (Object[])rc[NEXT];
    return rc[DATA];
  }

  /**
   * @return an iterator if you just want to traverse the set.
   */
  public Iterator iterator()
  {
    return new Iterator();
  }

  /**
   * @return the last instance, or null if empty.
   */
  public Object last()
  {
    if (last == null) return null;
    return last[DATA];
  }

  /**
   * @return true if data was removed from the set.
   */
  public boolean remove(Object data)
  {
    Object[] rc = null;
    Object[] pre = predecessor(data);  // find predecessor
    if (pre == null) rc = first;
    else rc = next(pre);
    if (rc == null) return false;
    if (compare(rc[DATA], data) == 0)
    {
      size--;
      // When the tail is removed, its predecessor becomes the tail, or null if the set is now
      // empty.
      if (rc == last) last = pre;
      if (rc == first) first = next(rc);
      else if (pre != null) pre[NEXT] = next(rc);
      // The removed entry's links are cleared so a live Iterator holding it sees the end instead
      // of stale data.
      rc[NEXT] = rc[DATA] = null;  // clear the removed entry
      return true;
    }
    return false;
  }

  /**
   * @return instance count.
   */
  public final int size()
  {
    return size;
  }

  /**
   * Get content as an array.
   * @return the array passed in with as much content as fits.
   */
  public Object[] toArray(Object[] arr)
  {
    // At most min(arr.length, size) entries are copied, and any slots past that keep their earlier
    // contents.
    int toCopy = arr.length;
    if (size < toCopy) toCopy = size;
    Object[] runner = first;
    for (int i = 0; i < toCopy; i++)
    {
      arr[i] = runner[DATA];
      runner = next(runner);
    }
    return arr;
  }

  /**
   * Get the content as an array
   * @return a new array that contains all instances.
   */
  public Object[] toArray()
  {
    return toArray(new Object[size]);
  }

  /**
   * Access point so sub-classed or comparator implementation can be used.
   * Default implementation is a string compare.
   */
  protected int compare(Object data1, Object data2)
  {
    // The default orders entries by their string form, so 10 sorts before 9.
    return String.valueOf(data1).compareTo(String.valueOf(data2));
  }


  ///////////////////////////////////////////////////////////////
  // Internal implementation
  ///////////////////////////////////////////////////////////////

  private final static Object[] newEntry(Object data)
  {
    Object[] rc = new Object[2];
    rc[DATA] = data;
    return rc;
  }

  protected static final int NEXT = 0;
  protected static final int DATA = 1;

  private static final Object[] next(Object[] pre)
  {
    return (Object[])pre[NEXT];
  }

  /**
   * @return the last entry that sorts before data, or null if none
   */
  private final Object[] predecessor(Object data)
  {
    Object[] pre = null;
    Object[] temp = first;
    while (temp != null)
    { // traverse until an entry not less than data is reached
      int val = compare(temp[DATA], data);
      // The list is kept in ascending order, so the scan can stop at the first entry that is not
      // less than data.
      if (val >= 0) return pre;  // the entry before it precedes data
      pre = temp;
      temp = next(temp);
    }
    return pre;
  }

  private final void init()
  {
    last = first = null;
    size = 0;
  }

  static final long serialVersionUID = 5246631336179010195L;

  private Object[] first;
  private Object[] last;
  private int size;

  public SimpleSortedSet()
  {
    super();
    init();
  }

  /**
   * This iterator is not fail-fast. Calling next when hasNext is false throws
   * NullPointerException.
   */
  public class Iterator
  {
    final SimpleSortedSet outer = SimpleSortedSet.this;
    Object[] cur;
    Object[] next;

    public Iterator()
    {
      next = outer.first;
    }

    public boolean hasNext()
    {
      boolean rc = false;
      if (next != null) rc = true;
      return rc;
    }

    public Object next()
    {
      cur = next;
      next = (Object[])cur[NEXT];
      return cur[DATA];
    }

  }
}
