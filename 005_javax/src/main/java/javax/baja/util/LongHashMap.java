package javax.baja.util;

/**
 * LongHashMap provides long to Object mappings.
 * It is a wrapper for an internal javax.baja.nre.util.LongHashMap.
 */
public class LongHashMap
{

  /**
   * Removes all mappings from this map.
   */
  public void clear()
  {
    longHashMap.clear();
  }

  /**
   * Returns a copy of this LongHashMap instance wrapping a clone of the internal map.
   */
  public Object clone()
  {
    LongHashMap o = new LongHashMap();
    // The copy gets its own inner map, so puts and removes on the clone do not affect this map.
    o.longHashMap = (javax.baja.nre.util.LongHashMap)longHashMap.clone();
    return o;
  }

  /**
   * Compares the specified object with this map for equality.
   */
  public boolean equals(Object o)
  {
    // Delegates to the wrapped map, so comparing against another LongHashMap wrapper compares
    // against the wrapper object rather than its inner map.
    return longHashMap.equals(o);
  }

  /**
   * Returns the value to which this map maps the specified key.
   */
  public Object get(long key)
  {
    return longHashMap.get(key);
  }

  /**
   * Returns the hash code value for this map.
   */
  public int hashCode()
  {
    return longHashMap.hashCode();
  }

  /**
   * Returns true if this map contains no long to Object mappings.
   */
  public boolean isEmpty()
  {
    return longHashMap.isEmpty();
  }

  /**
   * Returns a LongHashMap.Iterator over the key-value pairs (mapEntries) in this map.
   *
   * @see LongHashMap.Iterator
   */
  public Iterator iterator()
  {
    // Each call wraps a fresh iterator over the inner map; removal goes through Iterator.remove.
    return new Iterator(longHashMap.iterator());
  }

  /**
   * Associates the specified value with the specified long key in this map.
   */
  public Object put(long key, Object value)
  {
    return longHashMap.put(key, value);
  }

  /**
   * Removes the mapping for this key from this map if present.
   */
  public Object remove(long key)
  {
    return longHashMap.remove(key);
  }

  /**
   * Returns the number of long to Object mappings in this map.
   */
  public int size()
  {
    return longHashMap.size();
  }

  /**
   * Return an Object array with the keys and values similar to collection.toArray()
   * @see java.util.Collection#toArray()
   */
  public Object[] toArray(Object[] array)
  {
    // Filled from the wrapped map; see its toArray for how keys and values are laid out in the
    // array.
    return longHashMap.toArray(array);
  }

  /**
   * Returns the string form of the internal map.
   *
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return longHashMap.toString();
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public LongHashMap()
  {
    longHashMap = new javax.baja.nre.util.LongHashMap();
  }

  public LongHashMap(int initialCapacity)
  {
    longHashMap = new javax.baja.nre.util.LongHashMap(initialCapacity);
  }

  /**
   * hashRate is passed unchanged to the inner map's constructor.
   */
  public LongHashMap(int initialCapacity, float hashRate)
  {
    longHashMap = new javax.baja.nre.util.LongHashMap(initialCapacity, hashRate);
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * This class implements an iterator over the key-Object pairs in this map.
   *
   * @see javax.baja.nre.util.LongHashMap
   */
  public class Iterator
    implements java.util.Iterator
  {
    /**
     * Returns true if this iterator contains more mappings
     */
    public boolean hasNext()
    {
      return iterator.hasNext();
    }

    /**
     * Returns the key for the current mapping.
     */
    public long key()
    {
      // Key of the mapping most recently returned by next(), read from the wrapped iterator.
      return iterator.key();
    }

    /**
     * Returns the value for the next mapping.
     */
    public Object next()
    {
      // Returns the value, not a key or entry; call key() afterwards to get the long key of the
      // same mapping.
      return iterator.next();
    }

    /**
     * Removes the entry at the current cursor position.
     */
    public void remove()
    {
      // Removes the mapping last returned by next() from the backing map.
      iterator.remove();
    }

    /**
     * Provide a human readable string representation of the object.
     */
    public String toString()
    {
      return iterator.toString();
    }

    /**
     * Compare the internal iterator to the specified object.
     *
     * @param o the object to be compared for equality with this iterator.
     * @return true if the internal iterator equals the specified object;
     *         false otherwise.
     */
    public boolean equals(Object o)
    {
      // Compares the wrapped iterator against o, so two wrapper iterators are not compared to each
      // other directly.
      return iterator.equals(o);
    }

    public int hashCode()
    {
      return iterator.hashCode();
    }

    private Iterator(javax.baja.nre.util.LongHashMap.Iterator iterator)
    {
      this.iterator = iterator;
    }

    private javax.baja.nre.util.LongHashMap.Iterator iterator;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private javax.baja.nre.util.LongHashMap longHashMap;
}
