// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.util.Comparator;

/**
 * SortUtil sorts arrays of objects, optionally reordering a second
 * array of values in step with the keys.  Sorting is stable.  Without a
 * comparator, two Comparable keys are compared with compareTo and any
 * other keys by their toString(); null sorts first.
 */
public class SortUtil
{
  public static void sort(Object[] a)
  {
    sort(a, null, null, true);
  }

  public static void sort(Object[] a, Comparator c)
  {
    sort(a, null, c, true);
  }

  /**
   * Sort in descending order.
   */
  public static void rsort(Object[] a)
  {
    sort(a, null, null, false);
  }

  public static void rsort(Object[] keys, Object[] values)
  {
    sort(keys, values, null, false);
  }

  public static void sort(Object[] keys, Object[] values)
  {
    sort(keys, values, null, true);
  }

  public static void sort(Object[] keys, Object[] values, boolean ascending)
  {
    sort(keys, values, null, ascending);
  }

  public static void sort(Object[] keys, Object[] values, Comparator c)
  {
    sort(keys, values, c, true);
  }

  /**
   * Sort keys, and move values (which may be null) to match.
   */
  public static void sort(Object[] keys, Object[] values, Comparator c, boolean ascending)
  {
    if (values != null && values.length < keys.length)
      throw new IllegalArgumentException("values shorter than keys");
    int n = keys.length;
    Integer[] idx = new Integer[n];
    for (int i=0; i<n; ++i) idx[i] = i;
    final Object[] k = keys;
    final Comparator cmp = c;
    final int sign = ascending ? 1 : -1;
    java.util.Arrays.sort(idx, new Comparator<Integer>()
    {
      public int compare(Integer a, Integer b)
      {
        return sign * compareKeys(k[a], k[b], cmp);
      }
    });
    // both are read before either is written, so keys and values may be the same array
    Object[] k2 = new Object[n];
    for (int i=0; i<n; ++i) k2[i] = keys[idx[i]];
    Object[] v2 = null;
    if (values != null)
    {
      v2 = new Object[n];
      for (int i=0; i<n; ++i) v2[i] = values[idx[i]];
    }
    System.arraycopy(k2, 0, keys, 0, n);
    if (v2 != null) System.arraycopy(v2, 0, values, 0, n);
  }

  /**
   * Sort the range [from, to) of a in place.
   */
  static void sort(Object[] a, int from, int to, Comparator c, boolean ascending)
  {
    Object[] part = new Object[to-from];
    System.arraycopy(a, from, part, 0, part.length);
    sort(part, null, c, ascending);
    System.arraycopy(part, 0, a, from, part.length);
  }

  /**
   * Orders values ascending: nulls first, numbers by value, two values of
   * one class that has compareTo(Object) (the comparable values of the
   * layers above) by it, others as compareKeys does.
   */
  public static final Comparator ASCENDING = new Comparator()
  {
    public int compare(Object a, Object b) { return compareValues(a, b); }
  };

  /**
   * The reverse of ASCENDING.
   */
  public static final Comparator DESCENDING = new Comparator()
  {
    public int compare(Object a, Object b) { return compareValues(b, a); }
  };

  static int compareValues(Object a, Object b)
  {
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Number && b instanceof Number)
      return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
    if (a.getClass() == b.getClass() && !(a instanceof Comparable))
    {
      try
      {
        return ((Integer)a.getClass().getMethod("compareTo", Object.class).invoke(a, b)).intValue();
      }
      catch (Exception e)
      {
        // no compareTo(Object): compared below
      }
    }
    return compareKeys(a, b, null);
  }

  /**
   * Compare two keys by their natural order (nulls first).
   */
  public static int compare(Object a, Object b)
  {
    return compareKeys(a, b, null);
  }

  /**
   * Compare two keys the way the sort methods do.
   */
  @SuppressWarnings("unchecked")
  public static int compareKeys(Object a, Object b, Comparator c)
  {
    if (c != null) return c.compare(a, b);
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Comparable && b instanceof Comparable)
    {
      try
      {
        return ((Comparable)a).compareTo(b);
      }
      catch (ClassCastException e)
      {
        // keys of unrelated classes fall back to their text form
      }
    }
    return a.toString().compareTo(b.toString());
  }
}
