package javax.baja.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map adapter that delegates every operation to one wrapped javax.baja.nre.util.OrderedHashMap,
 * which sets iteration order.
 */
public class OrderedHashMap
  implements Map
{

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  public void clear()
  {
    orderedHashMap.clear();
  }

  public boolean containsKey(Object key)
  {
    return orderedHashMap.containsKey(key);
  }

  public boolean containsValue(Object value)
  {
    return orderedHashMap.containsValue(value);
  }

  public Set entrySet()
  {
    // The returned views come straight from the inner map, so changes made through them change
    // this map.
    return orderedHashMap.entrySet();
  }

  public boolean equals(Object o)
  {
    // Equality is delegated to the inner map, so another OrderedHashMap wrapper is compared as a
    // wrapper object, not by its contents.
    return orderedHashMap.equals(o);
  }

  /**
   * With accessOrder true, a successful get counts as an access and can change the eldest and
   * newest entries.
   */
  public Object get(Object key)
  {
    return orderedHashMap.get(key);
  }

  /**
   * Returns the eldest entry in the map.
   *
   * @return map entry
   */
  public javax.baja.nre.util.OrderedHashMap.Entry getEldestEntry()
  {
    // Eldest by insertion order, or by access order when constructed with accessOrder true.
    return orderedHashMap.getEldestEntry();
  }

  /**
   * Returns the newest entry in the map.
   *
   * @return map entry
   */
  public javax.baja.nre.util.OrderedHashMap.Entry getNewestEntry()
  {
    // Newest by the same ordering mode as getEldestEntry.
    return orderedHashMap.getNewestEntry();
  }

  public int hashCode()
  {
    return orderedHashMap.hashCode();
  }

  public boolean isEmpty()
  {
    return orderedHashMap.isEmpty();
  }

  public Set keySet()
  {
    return orderedHashMap.keySet();
  }

  /**
   * Returns the value previously mapped to key, or null when none; with accessOrder true the entry
   * also becomes newest.
   */
  public Object put(Object key, Object value)
  {
    return orderedHashMap.put(key, value);
  }

  public void putAll(Map t)
  {
    orderedHashMap.putAll(t);
  }

  public Object remove(Object key)
  {
    return orderedHashMap.remove(key);
  }

  public int size()
  {
    return orderedHashMap.size();
  }

  public String toString()
  {
    return orderedHashMap.toString();
  }

  public Collection values()
  {
    return orderedHashMap.values();
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructs an empty OrderedHashMap instance.
   */
  public OrderedHashMap(){ orderedHashMap = new javax.baja.nre.util.OrderedHashMap(); }

  /**
   * Constructs an empty OrderedHashMap instance with the given ordering mode.
   *
   * @param accessOrder  the ordering mode
   */
  public OrderedHashMap(boolean accessOrder){ orderedHashMap = new javax.baja.nre.util.OrderedHashMap(accessOrder); }

  /**
   * Constructs an empty OrderedHashMap instance with the specified custom capacity and load factor settings.
   *
   * @param initialCapacity  The initial capacity
   * @param loadFactor       The load factor
   * @param accessOrder      The ordering mode
   */
  public OrderedHashMap(int initialCapacity, float loadFactor, boolean accessOrder){ orderedHashMap = new javax.baja.nre.util.OrderedHashMap(initialCapacity,loadFactor,accessOrder); }

  /**
   * Constructs an OrderedHashMap instance with the same mappings as
   * the specified map.
   *
   * @param t The specified map whose mappings are to be placed in this map.
   */
  public OrderedHashMap(Map t){ orderedHashMap = new javax.baja.nre.util.OrderedHashMap(t); }

////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////

  public interface Entry
    extends javax.baja.nre.util.OrderedHashMap.Entry
  {
    /**
     * Returns the key corresponding to this entry.
     *
     * @return the key corresponding to this entry.
     */
    public Object getKey();

    /**
     * Returns the value corresponding to this entry.
     *
     * @return the value corresponding to this entry.
     */
    public Object getValue();

    /**
     * Replaces the value corresponding to this entry with the
     * specified value.
     *
     * @param value new value to be stored in this entry.
     */
    public void setValue(Object value);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private javax.baja.nre.util.OrderedHashMap orderedHashMap;
}
