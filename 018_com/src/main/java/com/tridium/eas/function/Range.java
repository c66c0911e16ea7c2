package com.tridium.eas.function;

/**
 * A range represents an array of positions in some class that
 * implements 'Population'. <p/>The object is immutable. Care must be made
 * if the source for a range changes size.
 */
public class Range
{

  /**
   * Create a range with the given size.
   * @param start first index
   * @param numValues number of values in range
   */
  public Range( int start, int numValues )
  {
    // Builds start, start+1, and so on, up to numValues entries. Zero or negative-free numValues
    // gives an empty range.
    indexes = new int[numValues];
    for( int i = 0; i < indexes.length; ++i )
    {
      indexes[i] = i + start;
    }
    contiguousFlag = true;
  }

  /**
   * Create a range given the exact indexes.
   */
  public Range( int[] range )
  {
    // The array is adopted, not copied, so changes by the caller also change the range.
    this.indexes = range;

    contiguousFlag = true;
    // Arrays of length 0 or 1 count as contiguous. Only ascending steps of exactly 1 keep the flag
    // true.
    for( int i = 1; i < range.length; ++i )
    {
      if( range[i-1] + 1 != range[i] )
      {
        contiguousFlag = false;
        break;
      }
    }
  }

  /**
   * @return the array of indexes that make up this range
   */
  public int[] getIndexes()
  {
    return indexes;
  }

  /**
   * @return the size of the range, i.e. the number of indexes
   */
  public int getSize()
  {
    return indexes.length;
  }

  /**
   * @return Whether the indexes of this Range are all contiguous
   */
  public boolean isContiguous() {
    return contiguousFlag;
  }

  ////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////

  private int[] indexes;
  private boolean contiguousFlag;
}
