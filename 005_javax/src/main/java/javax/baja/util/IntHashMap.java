/*
 * Wraps a javax.baja.nre.util.IntHashMap keyed by int and forwards each operation to it. The
 * wrapped map is created in a constructor and never reassigned, so each wrapper works on one map
 * for its lifetime. iterator() wraps the delegate's iterator in the inner Iterator class, which
 * adds key() alongside the java.util.Iterator methods.
 */
package javax.baja.util;

/**
 * IntHashMap wraps the NRE IntHashMap.
 *
 * @see javax.baja.nre.util.IntHashMap NRE:IntHashMap
 */
public class IntHashMap
{
  private javax.baja.nre.util.IntHashMap intHashMap;

  public void clear()
  {
    intHashMap.clear();
  }

  public Object clone()
  {
    // Returns the wrapped map's clone itself rather than a new wrapper around it.
    return intHashMap.clone();
  }

  public boolean containsKey(int key)
  {
    return intHashMap.containsKey(key);
  }

  /**
   * Equality and the hash code are those of the wrapped NRE map; another wrapper is compared by
   * its wrapped map.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof IntHashMap) obj = ((IntHashMap)obj).intHashMap;
    return intHashMap.equals(obj);
  }

  public Object get(int key)
  {
    return intHashMap.get(key);
  }

  public int hashCode()
  {
    // Taken from the wrapped map, which keeps it consistent with equals.
    return intHashMap.hashCode();
  }

  public boolean isEmpty()
  {
    return intHashMap.isEmpty();
  }

  public Iterator iterator()
  {
    return new Iterator(intHashMap.iterator());
  }

  public Object put(int key, Object value)
  {
    return intHashMap.put(key, value);
  }

  public Object remove(int key)
  {
    return intHashMap.remove(key);
  }

  public int size()
  {
    return intHashMap.size();
  }

  public Object[] toArray(Object[] array)
  {
    return intHashMap.toArray(array);
  }

  public String toString()
  {
    return intHashMap.toString();
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public IntHashMap()
  {
    intHashMap = new javax.baja.nre.util.IntHashMap();
  }

  public IntHashMap(int initialCapacity)
  {
    intHashMap = new javax.baja.nre.util.IntHashMap(initialCapacity);
  }

  public IntHashMap(int initialCapacity, float loadFactor)
  {
    intHashMap = new javax.baja.nre.util.IntHashMap(initialCapacity, loadFactor);
  }

  /**
   * A non-static inner class with a private constructor, so instances come only from iterator().
   */
  public class Iterator
    implements java.util.Iterator
  {
    public boolean hasNext()
    {
      return iterator.hasNext();
    }

    /**
     * key() has no counterpart in java.util.Iterator, so callers reach it only through this
     * concrete type.
     */
    public int key()
    {
      return iterator.key();
    }

    public Object next()
    {
      return iterator.next();
    }

    public void remove()
    {
      iterator.remove();
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    private Iterator(javax.baja.nre.util.IntHashMap.Iterator iterator)
    {
      this.iterator = iterator;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private javax.baja.nre.util.IntHashMap.Iterator iterator;
  }
}
