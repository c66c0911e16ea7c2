// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ArrayIterator walks the range [start, end) of an array, forwards with
 * next() and backwards with previous().  It does not support remove().
 */
public class ArrayIterator
  implements Iterator
{
  public ArrayIterator(Object[] array)
  {
    this(array, 0, array.length);
  }

  public ArrayIterator(Object[] array, int start, int end)
  {
    if (start < 0 || end > array.length || start > end)
      throw new IndexOutOfBoundsException(start + ".." + end + " of " + array.length);
    this.array = array;
    this.start = start;
    this.end = end;
    this.cursor = start;
  }

  public boolean hasNext()
  {
    return cursor < end;
  }

  public Object next()
  {
    if (cursor >= end) throw new NoSuchElementException();
    return array[cursor++];
  }

  public boolean hasPrevious()
  {
    return cursor > start;
  }

  public Object previous()
  {
    if (cursor <= start) throw new NoSuchElementException();
    return array[--cursor];
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private final Object[] array;
  private final int start;
  private final int end;
  private int cursor;
}
