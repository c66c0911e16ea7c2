/*
 * Packs a fixed number of boolean flags into int words, 32 per word, with flag i held in word i/32
 * under masks[i & 31], so the first flag of each word is its sign bit. Single flags are read and
 * written through get, sett and setf. not, or, and, bop and the combining constructor work a whole
 * word at a time, padding bits included, while trueCount and the boolean[] getters stop at size.
 */
package com.tridium.eas.util;

public class BoolArray {
/**
 * Every bit set; allTrue compares whole words against it and setAll(true) writes it.
 */
private static final int ALL_TRUE = 0xffffffff;
private static final int ALL_FALSE = 0;
private int bits[];
/**
 * Number of flags the caller asked for.
 */
private int size;
/**
 * size rounded up to a multiple of 32, always bits.length * 32.
 */
private int capacity;
private static final byte cntab[] = { 0, 1, 2, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4 };
/**
 * masks[k] selects bit k counted from the most significant end, so 0 maps to 0x80000000 and 31
 * maps to 1.
 */
private static int masks[] =
    {
      0x80000000, 0x40000000, 0x20000000, 0x10000000, 0x08000000, 0x04000000, 0x02000000, 0x01000000,
      0x00800000, 0x00400000, 0x00200000, 0x00100000, 0x00080000, 0x00040000, 0x00020000, 0x00010000,
      0x00008000, 0x00004000, 0x00002000, 0x00001000, 0x00000800, 0x00000400, 0x00000200, 0x00000100,
      0x00000080, 0x00000040, 0x00000020, 0x00000010, 0x00000008, 0x00000004, 0x00000002, 0x00000001
    };

  public BoolArray( int n )
  {
    capacity = size = n;
    // Round up to the next multiple of 32: for n = 40, 40 & 0xffffffe0 is 32, plus 32 gives 64, so
    // two words; n = 64 stays 64 and n = 0 gives no words.
    if( ( capacity & 31 ) != 0 )
    {
      capacity = ( capacity & 0xffffffe0 ) + 32;
    }

    bits = new int[capacity / 32];
  }

  public BoolArray( int n, boolean set )
  {
    this( n );
    setAll( set );
  }

  public BoolArray( boolean b[] )
  {
    set( b );
  }
  public BoolArray( BoolArray a )
  {
    int n;

    bits = new int[a.bits.length];
    capacity = a.capacity;
    size = a.size;
    for( n = bits.length; --n >= 0; )
    {
      bits[n] = a.bits[n];
    }

  }

  /**
   * Repeats a's flags from index 0 across the new size, so a = [T,F,T] with size 7 gives
   * T,F,T,T,F,T,T; starting all true means only false flags need writing.
   */
  public BoolArray( BoolArray a, int size )
  {
    this( size );
    setAll( true );
    int room = a.size;
    // repeat the pattern of a over the whole array
    for( int i = 0; i < this.size; i++ )
    {
      if( a.get( i % room ) == false )
      {
        setf( i );
      }
    }
  }
  /**
   * The result takes a's size and capacity, and each word pair, padding included, goes through
   * bop.ex.
   */
  public BoolArray( BoolArray a, BoolArray b, BitOp bop )
  {
    int n;

    if( a.size() != b.size() )
    {
      throw new IllegalArgumentException( "a.size() != b.size()" );
    }

    bits = new int[a.bits.length];
    capacity = a.capacity;
    size = a.size;
    for( n = bits.length; --n >= 0; )
    {
      bits[n] = bop.ex( a.bits[n], b.bits[n] );
    }

  }
  public void set( boolean b[] )
  {
    capacity = size = b.length;
    if( ( size & 31 ) != 0 )
    {
      capacity = ( capacity & 0xffffffe0 ) + 32;
    }

    int n = capacity / 32;

    // The word array is reused when it already has the needed length.
    if( bits == null || bits.length != n )
    {
      bits = new int[n];
    }

    // Setting everything true and then clearing only the false entries leaves the padding bits of
    // the last word set.
    setAll( true );
    for( int i = 0; i < size; i++ )
    {
      if( b[i] == false )
      {
        bits[i / 32] = bits[i / 32] & ~( masks[i & 31] );
      }
    }
  }

  public int size()
  {
    return( size );
  }

  public boolean allTrue()
  {
    for( int i = bits.length; --i >= 0; )
    {
      if( bits[i] != ALL_TRUE )
      {
        return( false );
      }

    }

    return( true );
  }
  public int falseCount()
  {
    return( size - trueCount() );
  }

  public int trueCount()
  {
    int count = 0;
    int last = bits.length - 1;
    // Every word but the last is counted fully by testing the sign bit and shifting left 32 times.
    for( int i = 0; i < last; i++ )
    {
      int w = bits[i];
      int n = 32;
      while( --n >= 0 )
      {
        if( w < 0 )
        {
          count++;
        }

        w = w << 1;
      }

    }

    // the last word only holds size bits, the rest is padding
    int w = bits[last];
    // With size 40 and capacity 64, stop is 24, so n runs from 31 down to 24 and only the 8
    // leading bits count; when size is a multiple of 32, stop is 0 and all 32 count.
    int stop = capacity - size;
    for( int n = 32; --n >= stop; )
    {
      if( w < 0 )
      {
        count++;
      }

      w = w << 1;
    }

    return( count );
  }
  public void not()
  {
    for( int i = bits.length; --i >= 0; )
    {
      bits[i] = ~bits[i];
    }

  }
  /**
   * or and bop index b by this array's word count, so b needs at least as many words.
   */
  public void or( BoolArray b )
  {
    for( int i = bits.length; --i >= 0; )
    {
      bits[i] |= b.bits[i];
    }

  }
  public void bop( BoolArray b, BitOp bop )
  {
    for( int i = bits.length; --i >= 0; )
    {
      bits[i] = bop.ex( bits[i], b.bits[i] );
    }

  }
  /**
   * When this array has more words than b, the words past b's length are cleared, as though b's
   * missing flags were false.
   */
  public void and( BoolArray b )
  {
    int i;
    if( bits.length <= b.bits.length )
    {
      for( i = bits.length; --i >= 0; )
      {
        bits[i] &= b.bits[i];
      }

    }
    else
    {
      for( i = 0; i < b.bits.length; i++ )
      {
        bits[i] &= b.bits[i];
      }

      while( i < bits.length )
      {
        bits[i++] = 0;
      }

    }

  }
  public void setAll( boolean val )
  {
    int v = val ? ALL_TRUE : ALL_FALSE;
    for( int i = bits.length; --i >= 0; )
    {
      bits[i] = v;
    }

  }
  /**
   * Checked only against the word array, not size: an index in the padding reads the padding bit.
   */
  public boolean get( int n )
  {
    return( ( bits[n / 32] & masks[n & 31] ) != 0 );
  }
  public boolean[] get()
  {
    boolean b[] = new boolean[size];
    int k = 0;
    for( int i = 0; i < bits.length; i++ )
    {
      int w = bits[i];
      int n = 32;
      while( --n >= 0 )
      {
        if( k >= size )
        {
          break;
        }

        b[k++] = w < 0;
        w = w << 1;
      }

    }

    return( b );
  }
  /**
   * Fills the caller's array, which must hold at least size entries, and returns it; entries past
   * size are left untouched.
   */
  public boolean[] get( boolean b[] )
  {

    int k = 0;
    for( int i = 0; i < bits.length; i++ )
    {
      int w = bits[i];
      for( int n = 0; n < 32 && k < size; n++ )
      {
        b[k++] = ( ( w & masks[n] ) != 0 );
      }

    }

    return( b );
  }

  public void sett( int n )
  {
    bits[n / 32] = bits[n / 32] | masks[n & 31];
  }
  public void setf( int n )
  {
    bits[n / 32] = bits[n / 32] & ~( masks[n & 31] );
  }
  public void set( boolean b, int n )
  {
    if( b )
    {
      sett( n );
    }
    else
    {
      setf( n );
    }

  }
}
