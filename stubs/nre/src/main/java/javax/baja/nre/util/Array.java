// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Array is a growable list backed by an array of a fixed element class,
 * so that trim() can hand back a correctly typed Java array.
 */
public class Array<T>
  implements Iterable<T>
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct an empty array of Objects.
   */
  public Array()
  {
    this(Object.class, 10);
  }

  /**
   * Construct an empty array whose elements are of the given class.
   */
  public Array(Class<?> of)
  {
    this(of, 10);
  }

  /**
   * Construct an empty array whose elements are of the given class,
   * with room for capacity elements.
   */
  public Array(Class<?> of, int capacity)
  {
    if (of == null) throw new NullPointerException("element class");
    this.of = of;
    this.array = (Object[])java.lang.reflect.Array.newInstance(of, Math.max(capacity, 0));
  }

  /**
   * Construct an array of Objects holding the elements of the collection, in its order.
   */
  public Array(java.util.Collection<? extends T> c)
  {
    this(Object.class, c.size());
    for (T t : c) add(t);
  }

  /**
   * Construct an array holding a copy of the given elements; the
   * element class is the component type of the given array.
   */
  public Array(T[] a)
  {
    this.of = a.getClass().getComponentType();
    this.array = a.clone();
    this.size = a.length;
  }

  /**
   * Construct an array that uses the given array as its backing store,
   * with the first size elements already in use.
   */
  public Array(T[] a, int size)
  {
    if (size < 0 || size > a.length) throw new IllegalArgumentException("size " + size);
    this.of = a.getClass().getComponentType();
    this.array = a;
    this.size = size;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the class of the elements.
   */
  public Class<?> getComponentType()
  {
    return of;
  }

  public int size()
  {
    return size;
  }

  public boolean isEmpty()
  {
    return size == 0;
  }

  @SuppressWarnings("unchecked")
  public T get(int index)
  {
    checkIndex(index);
    return (T)array[index];
  }

  /**
   * Return the first element, or null if empty.
   */
  public T first()
  {
    return size == 0 ? null : get(0);
  }

  /**
   * Return the last element, or null if empty.
   */
  public T last()
  {
    return size == 0 ? null : get(size-1);
  }

  /**
   * Return the last element (the top when used as a stack), or null if empty.
   */
  public T peek()
  {
    return last();
  }

  /**
   * Add the value at the end (the top when used as a stack).
   */
  public void push(T value)
  {
    add(value);
  }

  /**
   * Remove and return the last element (the top when used as a stack), or null if empty.
   */
  public T pop()
  {
    return size == 0 ? null : remove(size-1);
  }

  /**
   * Replace the element at index and return the old one.
   */
  public T set(int index, T value)
  {
    T old = get(index);
    array[index] = value;
    return old;
  }

  public boolean contains(Object value)
  {
    return indexOf(value) >= 0;
  }

  /**
   * Return the index of the first element equal to value, or -1.
   */
  public int indexOf(Object value)
  {
    for (int i=0; i<size; ++i)
      if (value == null ? array[i] == null : value.equals(array[i])) return i;
    return -1;
  }

  /**
   * Return the index of the last element equal to value, or -1.
   */
  public int lastIndexOf(Object value)
  {
    for (int i=size-1; i>=0; --i)
      if (value == null ? array[i] == null : value.equals(array[i])) return i;
    return -1;
  }

////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////

  /**
   * Append a value to the end.  Always returns true.
   */
  public boolean add(T value)
  {
    ensureCapacity(size+1);
    array[size++] = value;
    return true;
  }

  /**
   * Insert a value at index, moving later elements up.
   */
  public void add(int index, T value)
  {
    if (index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
    ensureCapacity(size+1);
    System.arraycopy(array, index, array, index+1, size-index);
    array[index] = value;
    size++;
  }

  /**
   * Append a value unless an equal one is already present.
   * Return true if it was added.
   */
  public boolean addIfNotContains(T value)
  {
    if (contains(value)) return false;
    add(value);
    return true;
  }

  /**
   * Append all the values.
   */
  public Array<T> addAll(T[] values)
  {
    ensureCapacity(size+values.length);
    System.arraycopy(values, 0, array, size, values.length);
    size += values.length;
    return this;
  }

  /**
   * Append all the values of another Array.
   */
  public Array<T> addAll(Array<? extends T> values)
  {
    ensureCapacity(size+values.size);
    System.arraycopy(values.array, 0, array, size, values.size);
    size += values.size;
    return this;
  }

  /**
   * Append all the values of a collection, in its order.
   */
  public Array<T> addAll(java.util.Collection<? extends T> values)
  {
    for (T v : values) add(v);
    return this;
  }

  /**
   * Remove and return the element at index.
   */
  public T remove(int index)
  {
    T old = get(index);
    System.arraycopy(array, index+1, array, index, size-index-1);
    array[--size] = null;
    return old;
  }

  /**
   * Remove the first element equal to value.  Return true
   * if one was found.
   */
  public boolean remove(Object value)
  {
    int i = indexOf(value);
    if (i < 0) return false;
    remove(i);
    return true;
  }

  /**
   * Remove all elements.
   */
  public void clear()
  {
    Arrays.fill(array, 0, size, null);
    size = 0;
  }

  /**
   * Remove all elements (same as clear).
   */
  public void removeAll()
  {
    clear();
  }

  /**
   * Remove the first occurrence of each of the values; this array is returned.
   */
  public Array<T> removeAll(T[] values)
  {
    for (int i=0; i<values.length; ++i) remove(values[i]);
    return this;
  }

  /**
   * Make sure there is room for at least capacity elements.
   */
  public void ensureCapacity(int capacity)
  {
    if (capacity <= array.length) return;
    int n = Math.max(capacity, array.length*2 + 1);
    Object[] a = (Object[])java.lang.reflect.Array.newInstance(of, n);
    System.arraycopy(array, 0, a, 0, size);
    array = a;
  }

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  /**
   * Return a new Java array of exactly size() elements whose
   * component type is the element class.
   */
  @SuppressWarnings("unchecked")
  public T[] trim()
  {
    Object[] a = (Object[])java.lang.reflect.Array.newInstance(of, size);
    System.arraycopy(array, 0, a, 0, size);
    return (T[])a;
  }

  /**
   * Return the backing array itself, typed by the element class.  It may
   * be longer than size(); only the first size() elements are in use.
   */
  @SuppressWarnings("unchecked")
  public T[] array()
  {
    return (T[])array;
  }

  /**
   * Return the elements as a new java.util.List.
   */
  public java.util.List<T> list()
  {
    return new java.util.ArrayList<T>(Arrays.asList(trim()));
  }

  /**
   * Return a new Array of the same element class holding the same
   * elements.
   */
  public Array<T> copy()
  {
    return new Array<T>(trim());
  }

  /**
   * Return the elements as a new Java array (same as trim).
   */
  public T[] toArray()
  {
    return trim();
  }

  /**
   * Copy the elements into the given array, which must be big enough,
   * and return it.
   */
  public Object[] copyInto(Object[] a)
  {
    System.arraycopy(array, 0, a, 0, size);
    return a;
  }

  /**
   * Return a new Array of the same element class that holds only
   * the elements which the filter accepts.
   */
  public Array<T> filter(IFilter filter)
  {
    Array<T> result = new Array<T>(of, size);
    for (int i=0; i<size; ++i)
    {
      @SuppressWarnings("unchecked") T t = (T)array[i];
      if (filter.accept(t)) result.add(t);
    }
    return result;
  }

  /**
   * Return a new Array of Objects holding the result of
   * the function for each element.
   */
  public Array<Object> map(ILambda lambda)
  {
    Array<Object> result = new Array<Object>(Object.class, size);
    for (int i=0; i<size; ++i) result.add(lambda.eval(array[i]));
    return result;
  }

  /**
   * Return a new Array of the given component type holding the
   * result of the function for each element.
   */
  public Array<Object> apply(Class<?> of, ILambda lambda)
  {
    Array<Object> result = new Array<Object>(of, size);
    for (int i=0; i<size; ++i) result.add(lambda.eval(array[i]));
    return result;
  }

  /**
   * Sort in place by natural order (see SortUtil) and return this.
   */
  public Array<T> sort()
  {
    SortUtil.sort(array, 0, size, null, true);
    return this;
  }

  /**
   * Sort in place with the comparator and return this.
   */
  public Array<T> sort(Comparator c)
  {
    SortUtil.sort(array, 0, size, c, true);
    return this;
  }

  /**
   * Reverse the order in place and return this.
   */
  public Array<T> reverse()
  {
    for (int i=0, j=size-1; i<j; ++i, --j)
    {
      Object t = array[i];
      array[i] = array[j];
      array[j] = t;
    }
    return this;
  }

  public ListIterator<T> iterator()
  {
    return new ListIterator<T>()
    {
      public boolean hasNext()
      {
        return next < size;
      }

      @SuppressWarnings("unchecked")
      public T next()
      {
        if (next >= size) throw new NoSuchElementException();
        last = next;
        return (T)array[next++];
      }

      public boolean hasPrevious()
      {
        return next > 0;
      }

      @SuppressWarnings("unchecked")
      public T previous()
      {
        if (next <= 0) throw new NoSuchElementException();
        last = --next;
        return (T)array[next];
      }

      public int nextIndex()
      {
        return next;
      }

      public int previousIndex()
      {
        return next - 1;
      }

      public void set(T t)
      {
        if (last < 0) throw new IllegalStateException();
        array[last] = t;
      }

      public void add(T t)
      {
        Array.this.add(next++, t);
        last = -1;
      }

      public void remove()
      {
        if (last < 0) throw new IllegalStateException();
        Array.this.remove(last);
        next = last;
        last = -1;
      }

      int next;
      int last = -1;
    };
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder("[");
    for (int i=0; i<size; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(array[i]);
    }
    return s.append(']').toString();
  }

  private void checkIndex(int index)
  {
    if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Class<?> of;
  private Object[] array;
  private int size;
}
