// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.util.HashMap;
import java.util.Map;

/**
 * IntHashMap maps primitive int keys to Objects.
 */
public class IntHashMap
  implements Cloneable
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public IntHashMap()
  {
    map = new HashMap<Integer, Object>();
  }

  public IntHashMap(int initialCapacity)
  {
    map = new HashMap<Integer, Object>(initialCapacity);
  }

  public IntHashMap(int initialCapacity, float loadFactor)
  {
    map = new HashMap<Integer, Object>(initialCapacity, loadFactor);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int size()
  {
    return map.size();
  }

  public boolean isEmpty()
  {
    return map.isEmpty();
  }

  public boolean containsKey(int key)
  {
    return map.containsKey(key);
  }

  /**
   * Return the value mapped to key, or null.
   */
  public Object get(int key)
  {
    return map.get(key);
  }

  /**
   * Map key to value and return the value it had, or null.
   */
  public Object put(int key, Object value)
  {
    return map.put(key, value);
  }

  /**
   * Remove the mapping of key and return its value, or null.
   */
  public Object remove(int key)
  {
    return map.remove(key);
  }

  public void clear()
  {
    map.clear();
  }

  /**
   * Return an iterator over the values; key() gives the key of
   * the value last returned by next().
   */
  public Iterator iterator()
  {
    return new Iterator();
  }

  /**
   * Copy the values into the array, or into a new array of the same
   * component type if it is too small, and return it.
   */
  public Object[] toArray(Object[] array)
  {
    return map.values().toArray(array);
  }

  /**
   * Return a shallow copy: a new map with the same keys and values.
   */
  public Object clone()
  {
    IntHashMap copy = new IntHashMap(Math.max(16, map.size()*2));
    copy.map.putAll(map);
    return copy;
  }

  /**
   * Two maps are equal when they hold the same keys mapped to equal values.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof IntHashMap)) return false;
    return map.equals(((IntHashMap)obj).map);
  }

  public int hashCode()
  {
    return map.hashCode();
  }

  public String toString()
  {
    return map.toString();
  }

////////////////////////////////////////////////////////////////
// Iterator
////////////////////////////////////////////////////////////////

  public class Iterator
    implements java.util.Iterator
  {
    public boolean hasNext()
    {
      return it.hasNext();
    }

    /**
     * Return the next value.
     */
    public Object next()
    {
      current = it.next();
      return current.getValue();
    }

    /**
     * Return the key of the value last returned by next().
     */
    public int key()
    {
      if (current == null) throw new IllegalStateException();
      return current.getKey();
    }

    public void remove()
    {
      it.remove();
    }

    private final java.util.Iterator<Map.Entry<Integer, Object>> it = map.entrySet().iterator();
    private Map.Entry<Integer, Object> current;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private HashMap<Integer, Object> map;
}
