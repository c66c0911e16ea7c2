package com.tridium.eas.util;

import com.tridium.eas.BEasService;

import java.util.Vector;

/**
 * Static helpers for sorting, linear lookup, GCD/LCM and table-based Student t statistics; all
 * methods are stateless.
 */
public class Alg
{

  /**
  *  sort  - Shell sort for an object array.  This sort is "unstable" -- it can
  *      return a sorted array that may not have the same order as the
  *      unsorted order.  (Quicksort is also unstable.)
  *
  *  items - The array of objects to sort.
  *
  *  c - The comparator used to determine the relative order of the
  *    objects in the array.
  */
  public static void sort( Object[] items, Comparator c )
  {
    int    i, j, gap;
    Object t;

    int  n = items.length;

    // Gaps halve from n/2 down to 1; the final gap-1 pass is a plain insertion sort, so the result
    // is fully ordered. Empty or one-element arrays skip the loop.
    for( gap = n / 2; gap >= 1; gap = gap / 2 )
      for( i = gap; i < n; i++ )
      {
        t = items[i];
        // Strict < 0 stops at equal keys, but earlier wide-gap passes can still reorder equal
        // items, so the sort is unstable.
        for( j = i; j >= gap && ( c.compare( t, items[j-gap] ) < 0 ); j -= gap )
        {
          items[j] = items[j-gap];
        }
        items[j] = t;
      }
  }

  /**
  *  sort - Shell sort for a Vector.  See sort of an Object array
  *    for details.
  *  t - The Vector to sort.
  *  c - The Comparator used to determine the relative order.
  *
  * @see sort( Object[], Comparator )
  */
  public static void sort( Vector t, Comparator c )
  {
    int    i, j, gap;
    Object o;

    int  n = t.size();

    // Same shell sort as the array version, done through elementAt/setElementAt; the Vector is
    // modified in place.
    for( gap = n / 2; gap >= 1; gap = gap / 2 )
      for( i = gap; i < n; i++ )
      {
        o = t.elementAt( i );
        for( j = i; j >= gap && ( c.compare( o, t.elementAt( j - gap ) ) < 0 ); j -= gap )
        {
          t.setElementAt( t.elementAt( j - gap ), j );
        }
        t.setElementAt( o, j );
      }
  }

  /**
  *  sort - Shell sort for a Comparable object array.
  *  o - The Comparable object array.
  *
  * @see sort( Object[], Comparator )
  */
  public static void sort( Comparable[] o )
  {
    int        i, j, gap;
    Comparable t;

    int  n = o.length;

    for( gap = n / 2; gap >= 1; gap = gap / 2 )
      for( i = gap; i < n; i++ )
      {
        t = o[i];
        for( j = i; j >= gap && 0 > t.compareTo( o[j-gap] ); j -= gap )
        {
          o[j] = o[j-gap];
        }
        o[j] = t;
      }
  }

  /**
  *  find - Linear search an array for an object using the equals method.
  *  t - The array to search.  Null is allowed but will result in a null
  *    return.
  *  key - The key used to search.  Null is allowed, but will result in
  *    a null return.
  */
  public static Object find( Object[] t, Object key )
  {
    if( t == null || key == null )
    {
      return null;
    }

    int n = t.length;

    // Scans from the end, so with duplicates the highest-index match is returned. A null element
    // throws NullPointerException.
    while( --n >= 0 )
    {
      if( t[n].equals( key ) )
      {
        return t[n];
      }
    }

    return null;
  }

  /**
  *  find - Linear search for an object from a Vector.  Uses the equals
  *    method for the comparison.  See other find methods.
  *  t - Vector to search.
  *  key - Search key.
  *
  * @see find(Object[],Object)
  */
  public static Object find( Vector t, Object key )
  {
    if( t == null || key == null )
    {
      return null;
    }

    int n = t.size();

    while( --n >= 0 )
    {
      if( t.elementAt( n ).equals( key ) )
      {
        return t.elementAt( n );
      }
    }

    return null;
  }

  /**
  *  find - Linear search for an object from a Vector using the specified
  *    comparator.
  *  t - The search vector.
  *  key - The search key.
  *  c - The Comparator to use in order to determine matches.
  *
  * @see find(Object[],Object)
  */
  public static Object find( Vector t, Object key, Comparator c )
  {
    if( t == null || key == null )
    {
      return null;
    }

    int n = t.size();

    while( --n >= 0 )
    {
      // The comparator gets the element first and the key second; a result of 0 counts as a match.
      if( 0 == c.compare( t.elementAt( n ), key ) )
      {
        return t.elementAt( n );
      }
    }

    return null;
  }

  /**
  *  bsearch - Searches the array for the key using find.
  *  t - The Comparable object array.
  *  key - The object to search for in the table.
  *
  * @return The matching item, or null if there is no match.
  */
  public static Object bsearch( Comparable[] t, Object key )
  {
    if( t == null || key == null )
    {
      return null;
    }

    // Despite the name this is a linear scan, so the table need not be sorted.
    return find( t, key );
  }

  /**
  *  bsearch - Searches the vector for the key using find with a comparator.
  *  t - The vector to search.
  *  key - This is the object to search for.
  *  c - The comparator used to determine matches.
  *
  * @return The element if found, otherwise null.
  */
  public static Object bsearch( Vector t, Object key, Comparator c )
  {
    if( t == null || key == null )
    {
      return null;
    }

    return find( t, key, c );
  }

  /**
  * Find the Greatest Common Divisor of 2 longs.
  */
  public static long getGreatestCommonDivisor( long n1, long n2 )
  {
    // Works on magnitudes, so the result is never negative. Long.MIN_VALUE stays negative after
    // abs.
    n1 = Math.abs( n1 );
    n2 = Math.abs( n2 );

    if( n1 == 0 )
    {
      return( n2 );
    }

    if( n2 == 0 )
    {
      return( n1 );
    }

    // Subtraction-only Euclid: gcd(12, 18) goes 18-12=6, then 12-6=6, giving 6. It needs time
    // proportional to max/min.
    while( n1 != n2 )
    {
      if( n1 > n2 )
      {
        n1 = n1 - n2;
      }
      else if( n2 > n1 )
      {
        n2 = n2 - n1;
      }
    }

    return( n1 );
  }

  /**
  * Find the Least Common Multiple of 2 long numbers.
  */
  public static long getLeastCommonMultiple( long n1, long n2 )
  {
    if( n1 == 0 || n2 == 0 )
    {
      return( 0 );
    }

    // n1 * n2 is formed before dividing, so large inputs overflow; lcm(4, 6) = 24 / 2 = 12.
    return( Math.abs(  n1 * n2  ) / getGreatestCommonDivisor(  n1, n2  ) );
  }

  /**
   * Correlation coefficient to t statistic: cc * sqrt(n / (1 - cc^2)). n = 0 gives 0 and cc = 1
   * gives +infinity.
   */
  public static double getCorrelationT( double cc, int n )
  {
    if( n == 0 )
    {
      return 0;
    }

    if( cc == 1.0 )
    {
      return Double.POSITIVE_INFINITY;
    }

    return cc * Math.sqrt( n / ( 1 - cc * cc ) );
  }

  /**
   * Table lookup of the probability for a t value at v degrees of freedom, interpolated linearly
   * between columns. It returns 0.5 when v is zero or negative.
   */
  public static double getStudentP( double t, int v )
  {
    if( v <= 0 )
    {
      return 0.5;
    }

    // Rows are 7 floats long; row v-1 holds v when v <= 30. Larger v starts at the last row and
    // walks back to the first row whose df is <= v.
    int l = ( v - 1 ) * 7;

    if( l >= studentT.length )
    {
      l = studentT.length - 7;
    }

    while( l >= 0 )
    {
      if( studentT[l] <= v )
      {
        break;
      }
      l -= 7;
    }

    int lx = l + 7;   // start of the next row

    // find the first column whose t value exceeds t and interpolate between it and the previous one
    for( l++; l < lx; l++ )
    {
      if( t < studentT[l] )
      {
        // level maps column l back to its studentP index; column 1 (level 0) yields 0.5.
        int level = l - lx + 6;
        if( level <= 0 )
        {
          return 0.5;
        }
        float p0 = studentP[level];
        if( p0 <= 0.001F )
        {
          return p0;
        }
        return p0 - ( p0 - studentP[l - lx + 7] ) * ( t - studentT[l - 1] ) / ( studentT[l] - studentT[l - 1] );
      }
    }

    // A t value beyond every column of the row gives the floor probability.
    return 1e-5F;
  }


  /**
  * getStudentT(p, v)
  * For given confidence value(p) and degree of freedom(v), returns the student t value.
  *
  * @see studentP
  * @see studentT
  * @param p a double
  * @param v an int
  * @returns a double with the student t value
  */
  public static double getStudentT( double p, int v )
  {
    if( BEasService.log.isTraceOn() )
    {
      BEasService.log.trace( "Alg: getStudentT(p=" + p + ", v=" + v );
    }
    // Probabilities above 0.5 are outside the table and give 0.
    if( p > 0.5 )
    {
      return 0;
    }

    if( v <= 0 )
    {
      return 0;
    }
    //Search the row for the given degree of freedom
    // - rows are 7 entries each: the degree of freedom followed by six t values
    int l = ( v - 1 ) * 7;    // l = start on table for v

    if( l >= studentT.length )
    {
      l = studentT.length - 7;
    }
    while( l >= 0 )
    {
      if( studentT[l] <= v )
      {
        break;
      }
      l -= 7;
    }

    //Interpolate from the corresponding row where p > base confidence value
    if( p <= studentP[studentP.length - 2] )
    {
      return studentT[l + studentP.length - 2];
    }

    for( int i = 1; i <= studentP.length - 2; i++ )
    {
      if( p > studentP[i] )
      {
        float st1 = studentT[l + i];
        if( i == 1 )
        {
           return st1;
        }
        float st0 = studentT[l + i - 1];
        // Linear interpolation: for v=10 and p=0.075, the result lies halfway between 1.812 and
        // 2.228, which is 2.020.
        return st0 - ( st0 - st1 ) * ( studentP[i - 1] - p ) / ( studentP[i - 1] - studentP[i] );
      }
    }
    return Double.NaN;  // we are off the end
  }


  /**
   * Index i matches column i of each studentT row; index 0 pairs with the df column, and the last
   * entry is a sentinel beyond the table.
   */
  private static final float studentP[] = { 0.5F, 0.5F, 0.1F, 0.05F, 0.02F, 0.01F, 0.001F, 0.0001F };
  /**
   * Each row is df followed by six t values. Rows for df 40, 60, 120 and 999 cover large df by
   * stepping back to the nearest lower row.
   */
  private static final float studentT[] = { 1,    1.f, 6.314f, 12.706f, 31.821f, 63.657f, 636.619f,

    2,    .816f, 2.920f, 4.303f, 6.965f, 9.925f, 31.598f,
    3,    .765f, 2.353f, 3.182f, 4.541f, 5.841f, 12.941f,
    4,    .741f, 2.132f, 2.776f, 3.747f, 4.604f, 8.610f,
    5,    .727f, 2.015f, 2.571f, 3.365f, 4.032f, 6.859f,
    6,    .718f, 1.943f, 2.447f, 3.143f, 3.707f, 5.959f,
    7,    .711f, 1.895f, 2.365f, 2.998f, 3.499f, 5.405f,
    8,    .706f, 1.860f, 2.306f, 2.896f, 3.355f, 5.041f,
    9,    .703f, 1.833f, 2.262f, 2.821f, 3.250f, 4.781f,
    10,   .700f, 1.812f, 2.228f, 2.764f, 3.169f, 4.587f,
    11,   .697f, 1.796f, 2.201f, 2.718f, 3.106f, 4.437f,
    12,   .695f, 1.782f, 2.179f, 2.681f, 3.055f, 4.318f,
    13,   .694f, 1.771f, 2.160f, 2.650f, 3.012f, 4.221f,
    14,   .692f, 1.761f, 2.145f, 2.624f, 2.977f, 4.140f,
    15,   .691f, 1.753f, 2.131f, 2.602f, 2.947f, 4.073f,
    16,   .690f, 1.746f, 2.120f, 2.583f, 2.921f, 4.015f,
    17,   .689f, 1.740f, 2.110f, 2.567f, 2.898f, 3.965f,
    18,   .688f, 1.734f, 2.101f, 2.552f, 2.878f, 3.922f,
    19,   .688f, 1.729f, 2.093f, 2.539f, 2.861f, 3.883f,
    20,   .687f, 1.725f, 2.086f, 2.528f, 2.845f, 3.850f,
    21,   .686f, 1.721f, 2.080f, 2.518f, 2.831f, 3.819f,
    22,   .686f, 1.717f, 2.074f, 2.508f, 2.819f, 3.792f,
    23,   .685f, 1.714f, 2.069f, 2.500f, 2.807f, 3.767f,
    24,   .685f, 1.711f, 2.064f, 2.492f, 2.797f, 3.745f,
    25,   .684f, 1.708f, 2.060f, 2.485f, 2.787f, 3.725f,
    26,   .684f, 1.706f, 2.056f, 2.479f, 2.779f, 3.707f,
    27,   .684f, 1.703f, 2.052f, 2.473f, 2.771f, 3.690f,
    28,   .683f, 1.701f, 2.048f, 2.467f, 2.763f, 3.674f,
    29,   .683f, 1.699f, 2.045f, 2.462f, 2.756f, 3.659f,
    30,   .683f, 1.697f, 2.042f, 2.457f, 2.750f, 3.646f,

    40,   .681f, 1.684f, 2.021f, 2.423f, 2.704f, 3.551f,
    60,   .679f, 1.671f, 2.000f, 2.390f, 2.660f, 3.460f,
    120,  .677f, 1.658f, 1.980f, 2.358f, 2.617f, 3.373f,
    999,  .674f, 1.645f, 1.960f, 2.326f, 2.576f, 3.291f

  };

}
