// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OrderedHashMap is a hash map that keeps its entries in insertion
 * order, or in access order (least recently used first) when made
 * with accessOrder true.
 */
public class OrderedHashMap
  extends LinkedHashMap<Object, Object>
{
  public OrderedHashMap()
  {
    super();
  }

  public OrderedHashMap(boolean accessOrder)
  {
    super(16, 0.75f, accessOrder);
  }

  public OrderedHashMap(int initialCapacity, float loadFactor, boolean accessOrder)
  {
    super(initialCapacity, loadFactor, accessOrder);
  }

  public OrderedHashMap(Map t)
  {
    super(t);
  }

  /**
   * Return the eldest entry, or null if the map is empty.
   */
  public Entry getEldestEntry()
  {
    Iterator<Map.Entry<Object, Object>> it = entrySet().iterator();
    return it.hasNext() ? new EntryImpl(it.next()) : null;
  }

  /**
   * Return the newest entry, or null if the map is empty.
   */
  public Entry getNewestEntry()
  {
    Map.Entry<Object, Object> last = null;
    for (Map.Entry<Object, Object> e : entrySet()) last = e;
    return last == null ? null : new EntryImpl(last);
  }

  /**
   * One key/value pair of the map.
   */
  public interface Entry
  {
    public Object getKey();

    public Object getValue();

    /**
     * Replace the value of this entry in the map.
     */
    public void setValue(Object value);
  }

  private static class EntryImpl
    implements Entry
  {
    EntryImpl(Map.Entry<Object, Object> e)
    {
      this.e = e;
    }

    public Object getKey()
    {
      return e.getKey();
    }

    public Object getValue()
    {
      return e.getValue();
    }

    public void setValue(Object value)
    {
      e.setValue(value);
    }

    public String toString()
    {
      return e.toString();
    }

    private final Map.Entry<Object, Object> e;
  }
}
