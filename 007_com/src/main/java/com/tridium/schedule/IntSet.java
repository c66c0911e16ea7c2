package com.tridium.schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * An IntSet provides a set of integers and operations for
 * the efficient insertion, removal, and query for an integer
 * within the set.  Internally this is implemented as a sorted
 * array of integers.
 */
public class IntSet
  implements Serializable
{

  /**
   * Constructor.
   */
  public IntSet()
  {
    init();
  }

  /**
   * Constructor from integer array.
   */
  public IntSet(int[] array)
  {
    init();
    // Input order and duplicates do not matter, because add keeps ints sorted and distinct.
    int i = array.length;
    while(--i >= 0) add(array[i]);
  }

  /**
   * Add an integer to this set. If
   * this integer is already contained
   * this will have no effect.
   *
   * @return true if integer added.
   */
  public boolean add(int value)
  {
    if (contains(value)) return false;
    else
    {
      ints = union(value, ints);
      return true;
    }
  }

  /**
   * Clear the set of all integers.
   */
  public void clear() { this.ints = new int[0]; }

  /**
   * Return true if the given integer is contained
   * in this set.
   */
  public boolean contains(int value)
  {
    if (ints.length == 0) return false;
    // p is the index of the first element >= value. It equals the length when every element is
    // smaller.
    int p = predecessor(value,ints) + 1;

    // out of range
    if (p == this.ints.length) return false;

    // match?
    boolean result = false;
    if (this.ints[p] == value) result = true;

    return result;
  }

  /**
   * This will read an instance of IntSet from the provided
   * input.
   */
  public void decode(DataInput in)
    throws IOException
  {
    int len = in.readInt();
    // No sorting or duplicate check is done, so the stream must hold distinct ascending values, as
    // encode writes them.
    this.ints = new int[len];
    for(int i=0; i<len; i++) this.ints[i] = in.readInt();
  }

  /**
   * Parse the string into the integer set.
   */
  public void decodeFromString(String str)
  {
    // Only runs of digits are read, and every other character, '-' included, separates values.
    // "{1, 5, 12}" gives [1, 5, 12]. Values are kept in string order, so they must already be
    // distinct and ascending. A run beyond int range makes parseInt throw.
    int len = str.length();
    int count = 0;

    // loop to count the number integers
    char ch;
    char pCh = ' ';
    for(int i=0; i<len; i++)
    {
      ch = str.charAt(i);
      if (Character.isDigit(ch) && !Character.isDigit(pCh)) count++;
      pCh = ch;
    }
    // A string with no digits leaves the current contents unchanged.
    if (count == 0) return;

    StringBuffer buf = new StringBuffer(len);
    this.ints = new int[count];

    // now actually parse
    count = 0;
    for(int i=0; i<len; i++)
    {
      ch = str.charAt(i);
      if (Character.isDigit(ch)) buf.append(ch);
      else if (buf.length()>0)
      {
        this.ints[count++] = Integer.parseInt(buf.toString());
        buf.setLength(0);
      }
    }
    if (buf.length()>0) this.ints[count++] = Integer.parseInt(buf.toString());
    if (count != ints.length) throw new RuntimeException("Error parsing int set: " + str);
  }

  /**
   * This will write an instance of IntSet to the provided
   * dataoutputstream.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    int len = this.ints.length;
    out.writeInt(len);
    for(int i=0; i<len; i++) out.writeInt(this.ints[i]);
  }

  /**
   * Return a string represenation of this integer set.
   */
  public String encodeToString()
  {
    int len = this.ints.length;
    // The buffer is sized at about five characters per element.
    StringBuffer buf = new StringBuffer(len*5);
    buf.append('{');
    boolean hadOne = false;
    for(int i=0, n=this.ints.length; i<n; i++)
    {
      if (!hadOne) hadOne = true;
      else buf.append(", ");
      buf.append(this.ints[i]);
    }
    buf.append('}');
    return buf.toString();
  }

  /**
   * Iterate over both arrays doing compare.
   */
  public boolean equals(Object rightObj)
  {
    // check if same types
    if (!(rightObj instanceof IntSet)) return false;
    // Element-by-element comparison works because equal sets always have identical sorted arrays.
    int[] left = this.ints;
    int[] right = ((IntSet)rightObj).ints;

    // check if the same instance
    if (left == right) return true;

    // check length
    int len = left.length;
    if (len != right.length) return false;

    // check each element
    for(int i=0; i<len; i++)
    { if (left[i] != right[i]) return false; }

    // passed all the tests
    return true;
  }

  /**
   * Get the element of this set which is at location
   * of the given index.
   */
  public int get(int index)
  { return this.ints[index]; }

  /**
   * This will access the interned integer array.
   */
  public int[] intern()
  { return ints; }

  /**
   * Return true if the set is empty.
   */
  public boolean isEmpty()
  {
    boolean result = false;
    if (ints.length == 0) result = true;
    return result;
  }

  /**
   * Remove any occurrence of the given integer from
   * this set.
   *
   * @return true if the integer previously existed and is now removed.
   */
  public boolean remove(int value)
  {
    if (!contains(value)) return false;
    if (ints.length == 1) ints = new int[0];
    else ints = intersection(value, ints);
    return true;
  }

  /**
   * Get the number of elements within
   * this set.
   */
  public int size()
  { return ints.length; }

  /**
   * Return an array copy of the integer array.
   */
  public int[] toIntArray()
  {
    int[] result = new int[this.ints.length];
    System.arraycopy(this.ints, 0, result, 0, result.length);
    return result;
  }

  /**
   * Return the string representation of this
   * integer set.
   */
  public String toString()
  {
    return encodeToString();
  }

  /**
   * Wrap an int array and return a int set for the
   * wrapped array.
   */
  public static IntSet wrap(int[] ints)
  {
    IntSet result = new IntSet();
    // The array is used as is and must be sorted and distinct.
    result.ints = ints;
    return result;
  }

  // Private
  ///////////////////////////////////////////////////////////////////////

  private final int[] intersection(int value, int[] set)
  {
    // check if ending with empty array
    if (set.length == 1) return new int[0];

    // create new array which is smaller by
    // one value than previous array
    int[] result = new int[set.length-1];

    // figure out where value was removed from
    int p = predecessor(value, set) + 1;
    // contains was checked by the caller, so p is the index of value. It is dropped from the
    // front, the back (p == result.length), or the middle.
    if (p == 0) System.arraycopy(set, 1, result, 0, result.length);
    else if (p == result.length) System.arraycopy(set, 0, result, 0, result.length);
    else
    {
      System.arraycopy(set, 0, result, 0, p);
      System.arraycopy(set, p+1, result, p, result.length-p);
    }
    return result;
  }

  /**
   * Return the predecessor index if there is one.  If the
   * index returned is negative then there is no predecessor.
   *
   * @return -1 if none or index of predecessor.
   */
  private final int predecessor(int value, int[] set)
  {
    // handle zero length
    if (set.length == 0) return -1;

    // check if precedes first word
    if (set[0] >= value) return -1;

    // check if after last word
    if (set[set.length-1] < value) return set.length-1;

    // do binary search
    int lo = 0;
    int hi = set.length - 1;
    int x;
    int left;

    // Invariant: set[lo] < value <= set[hi]. Every mid point x with set[x] >= value is above 0, so
    // x-1 is valid. Every x with set[x] < value is below the last index, so x+1 is valid. When hi
    // == lo+1 the else-if returns.
    for(;;)
    {
      x = (lo+hi) / 2;

      // value at mid point
      left = set[x];

      // mid point is not below value: narrow upper bound
      // and test the value just before it
      if (left >= value)
      {
        hi = x;
        if (set[x-1] < value) return x-1;
      }

      // test for predecessor
      else if (set[x+1] >= value) return x;

      // eliminate lower half
      else lo = x;
    }
  }

  /**
   * Set the union of the value with respect
   * to the set.
   */
  private final int[] union(int value, int[] set)
  {
    // check if empty set
    if (set.length == 0) return new int[]{ value };
    int[] result = new int[set.length+1];

    // find where to insert value
    int p = predecessor(value, set) + 1;

    // check if inserted on very front
    if (p == 0)
    {
      result[0] = value;
      System.arraycopy(set, 0, result, 1, set.length);
    }

    // check if inserted on very back
    else if (p == set.length)
    {
      result[p] = value;
      System.arraycopy(set, 0, result, 0, set.length);
    }

    // then it got inserted in the middle
    else
    {
      System.arraycopy(set, 0, result, 0, p);
      result[p] = value;
      System.arraycopy(set, p, result, p+1, set.length-p);
    }
    return result;
  }

  // Initialization
  ///////////////////////////////////////////////////////////////////////

  private void init()
  {
    this.ints = new int[0];
  }

  // Attributes
  ///////////////////////////////////////////////////////////////////////

  private int[] ints;

}
