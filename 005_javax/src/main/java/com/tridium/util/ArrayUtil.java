package com.tridium.util;

/**
 * ArrayUtil holds helpers for Java arrays.  Methods that change the
 * length of an object array return a new array of the same component
 * type, so the result can be cast back to the caller's array type.
 */
public class ArrayUtil
{

////////////////////////////////////////////////////////////////
// Object arrays
////////////////////////////////////////////////////////////////

  /**
   * Return a new array with o appended.
   */
  public static Object[] addOne(Object[] a, Object o)
  {
    Object[] r = newArray(a, a.length + 1);
    System.arraycopy(a, 0, r, 0, a.length);
    r[a.length] = o;
    return r;
  }

  /**
   * Return a new array holding the elements of a followed by those of b,
   * typed like a.
   */
  public static Object[] add(Object[] a, Object[] b)
  {
    Object[] r = newArray(a, a.length + b.length);
    System.arraycopy(a, 0, r, 0, a.length);
    // An element of b that the component type of a cannot hold throws ArrayStoreException.
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /**
   * Return a new array without the first element equal to o, or a
   * itself if there is none.
   */
  public static Object[] removeOne(Object[] a, Object o)
  {
    int i = indexOf(a, o);
    // Returns the same instance when o is absent, so an identity compare shows nothing changed.
    if (i < 0) return a;
    Object[] r = newArray(a, a.length - 1);
    System.arraycopy(a, 0, r, 0, i);
    // For example, with length 5 and i=1, a[0] goes to r[0] and a[2..4] go to r[1..3].
    System.arraycopy(a, i+1, r, i, a.length - i - 1);
    return r;
  }

  /**
   * Index of the first element equal to o, or -1.
   */
  public static int indexOf(Object[] a, Object o)
  {
    for (int i=0; i<a.length; ++i)
      if (o == null ? a[i] == null : o.equals(a[i])) return i;
    return -1;
  }

  private static Object[] newArray(Object[] like, int length)
  {
    // Uses the component type of like, not Object, so a String[] gives a String[] that callers can
    // cast back.
    return (Object[])java.lang.reflect.Array.newInstance(like.getClass().getComponentType(), length);
  }

////////////////////////////////////////////////////////////////
// int arrays
////////////////////////////////////////////////////////////////

  /**
   * Index of the first element equal to v, or -1.
   */
  public static int indexOf(int[] a, int v)
  {
    for (int i=0; i<a.length; ++i)
      if (a[i] == v) return i;
    return -1;
  }

  /**
   * Return a new array with v appended.
   */
  public static int[] addOne(int[] a, int v)
  {
    int[] r = new int[a.length + 1];
    System.arraycopy(a, 0, r, 0, a.length);
    r[a.length] = v;
    return r;
  }

  /**
   * Return a copy of a with the given length (cut or zero filled).
   */
  public static int[] grow(int[] a, int length)
  {
    int[] r = new int[length];
    // min keeps the copy inside both arrays: a shorter length cuts the tail, a longer one leaves
    // zeros.
    System.arraycopy(a, 0, r, 0, Math.min(a.length, length));
    return r;
  }

  public static void sort(int[] a)
  {
    java.util.Arrays.sort(a);
  }

  /**
   * Search the sorted array for key; return its index, or -1 if absent.
   */
  public static int binarySearch(int[] a, int key)
  {
    int i = java.util.Arrays.binarySearch(a, key);
    // The negative insertion point from Arrays.binarySearch is flattened to -1. An unsorted array
    // gives an undefined result.
    return i < 0 ? -1 : i;
  }

  /**
   * Return the ring buffer in time order: the element at next (the next
   * to be overwritten, so the oldest) comes first and the one before it
   * last.
   */
  public static int[] orderCircular(int[] ring, int next)
  {
    int n = ring.length;
    int[] r = new int[n];
    // Returning early avoids the % 0 below, which would throw ArithmeticException.
    if (n == 0) return r;
    // Brings next into 0..n-1 even when it is negative or past the end. For example, with n=4,
    // next=-1 gives 3 and next=6 gives 2.
    next = ((next % n) + n) % n;
    // For example, ring [c,d,a,b] with next=2 gives [a,b,c,d].
    System.arraycopy(ring, next, r, 0, n - next);
    System.arraycopy(ring, 0, r, n - next, next);
    return r;
  }
}
