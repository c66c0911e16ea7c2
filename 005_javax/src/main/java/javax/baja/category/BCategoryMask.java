package javax.baja.category;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryMask represents any number of BCategories bit-packed
 * into a BSimple object.
 */
public final class BCategoryMask
  extends BSimple
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.category.BCategoryMask(629337459)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*@ $javax.baja.category.BCategoryMask(629337459)1.0$ @*/
  public final Type getType() { return TYPE; }
  /**
   * Assigned in the static block only after NULL and WILDCARD are cached, so loading the type
   * cannot run before the constants exist.
   */
  public final static Type TYPE;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Standard Instances
////////////////////////////////////////////////////////////////

  static HashMap cache = new HashMap();
 
  /**
   * BCategoryMask.NULL is the empty category mask.
   */
  public static final BCategoryMask NULL = new BCategoryMask("");
  
  /** 
   * BCategoryMask.WILDCARD is the mask where all bit positions are set.
   */
  public static final BCategoryMask WILDCARD = new BCategoryMask("*");
  
  /**
   * DEFAULT is alias for NULL.
   */
  public static final BCategoryMask DEFAULT = NULL;
  
  /**
   * The constants bypass make(), so they are put in the cache here; "" and "*" therefore always
   * map to the same instances.
   */
  static
  {
    cache.put("", NULL);
    cache.put("*", WILDCARD);
    TYPE = Sys.loadType(BCategoryMask.class);
  }
  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////   

  /**
   * Bitwise OR of two masks; WILDCARD if either is WILDCARD.
   */
  public final static BCategoryMask or(BCategoryMask ba, BCategoryMask bb)
  {
    // WILDCARD absorbs everything in OR, so the hex digits are never examined.
    if (ba == WILDCARD || bb == WILDCARD) return WILDCARD;
    if (ba == bb) return ba;
    
    String a = ba.hex;
    String b = bb.hex;
    int sa = a.length();
    int sb = b.length();
    
    // An empty hex means NULL, so the other operand is already the result.
    if (sa == 0) return bb;
    if (sb == 0) return ba;
       
    String c, d;
    int sc, sd;
    
    // c is the shorter string and d the longer one; their digits are right-aligned because the
    // last hex digit holds bits 1 to 4.
    if (sa < sb) { c = a; sc=sa; d = b; sd=sb; }
    else         { c = b; sc=sb; d = a; sd=sa; }

    char[] dest = new char[sd];
    int destIndex = 0;
        
    int diff = sd - sc;
    // The leading digits of the longer mask have nothing to OR with and are copied unchanged.
    for(int i=0; i<diff; ++i)
      dest[destIndex++] = d.charAt(i);
    
    for(int i=0; i<sc; ++i)
    {
      char achar = c.charAt(i);
      // Only lowercase a to f are handled, which matches what make(String) accepts.
      int aval = (achar<='9') ? achar-'0' : (achar-'a'+10);
      
      char bchar = d.charAt(i+diff);
      int bval = (bchar<='9') ? bchar-'0' : (bchar-'a'+10);
      
      int val = aval | bval;
      dest[destIndex++] = (val<10) ? (char)('0'+val) : (char)('a'+val-10);
    }
    
    // Going through make() returns the cached instance, so identity equality holds for masks that
    // were computed. Example: "3" OR "a4" gives "a7".
    return make(new String(dest));
  }

  /**
   * Bitwise AND of two masks; a WILDCARD operand yields the other one.
   */
  public final static BCategoryMask and(BCategoryMask ba, BCategoryMask bb)
  {
    // For AND, WILDCARD is the identity element, so the other operand is returned unchanged.
    if (ba == WILDCARD) return bb;
    if (bb == WILDCARD) return ba;
    if (ba == bb) return ba;
    
    String a = ba.hex;
    String b = bb.hex;
    int sa = a.length();
    int sb = b.length();
    
    // ANDing with NULL always gives NULL.
    if (sa == 0) return NULL;
    if (sb == 0) return NULL;
    
    String c, d;
    int sc, sd;
    if (sa < sb) { c = a; sc=sa; d = b; sd=sb; }
    else         { c = b; sc=sb; d = a; sd=sa; }

    // The result is no longer than the shorter mask, because the extra high digits of the longer
    // one AND to zero.
    char[] dest = new char[sc];
    int destIndex = 0;
        
    int diff = sd - sc;    
    for(int i=0; i<sc; ++i)
    {
      char achar = c.charAt(i);
      int aval = (achar<='9') ? achar-'0' : (achar-'a'+10);
      
      char bchar = d.charAt(i+diff);
      int bval = (bchar<='9') ? bchar-'0' : (bchar-'a'+10);
      
      int val = aval & bval;
      dest[destIndex++] = (val<10) ? (char)('0'+val) : (char)('a'+val-10);
    }
    
    // strip leading zeros
    int i=0;
    // make() rejects a leading '0', so zeros are stripped first. An all-zero result becomes "",
    // which is NULL. Example: "a" AND "5" gives "".
    for(; i < dest.length && dest[i] == '0'; ++i);
    return make(new String(dest, i, dest.length-i));
  }
  
  /**
   * Make a mask based on the specified array of
   * 1'based index numbers.  For example, given 
   * an array of {6, 9}, than bit positions 5 and 
   * 8 (0'base) are set.
   */
  public static final BCategoryMask make(int[] index)
  {
    // An empty array gives NULL.
    int count = index.length;
    if (count == 0 ) return NULL;
    
    
    int max = 0;
    for(int i=0; i<count; ++i)
    {
      int num = index[i];
      if (num < 1) throw new IllegalArgumentException("index < 1");
      // Each hex digit holds 4 indexes. Index 1 to 4 is group 0, 5 to 8 is group 1, and so on.
      int group = (num-1) / 4;
      max = Math.max(max, group);
    }
    
    // The string has one digit per group, up to the highest group used, so the first digit is
    // never '0' and make() accepts it.
    char[] hex = new char[max+1];
    for(int i=0; i<hex.length; ++i)
      hex[i] = '0';
    
    for(int i=0; i<count; ++i)
    {
      int num = index[i]-1;
      int group = num / 4;
      int offset = num % 4;
      
      // Group 0 is the last character, so the digits are filled from the right. Example: {6, 9}
      // gives "120".
      int j = max-group;
      char curchar = hex[j];
      int curval = (curchar<='9') ? curchar-'0' : (curchar-'a'+10);
      
      // Duplicate indexes set the same bit again, which is harmless.
      curval = curval | 1<<offset;
      hex[j] = (curval<10) ? (char)('0'+curval) : (char)('a'+curval-10);
    }
    
    return make(new String(hex));
  }

  public static final BCategoryMask make(String hex)
  {
    // check for empty or wild constants
    int len = hex.length();
    // These constant inputs return the shared instances without taking the cache lock.
    if (len==0) return NULL;
    if (len==1 && (hex.charAt(0)=='*')) return WILDCARD;

    // The cache is shared across threads, so the check and the insert happen under one lock and a
    // given hex maps to a single instance.
    synchronized(cache)
    {
      // check cache
      BCategoryMask m = (BCategoryMask)cache.get(hex);
      if (m != null) return m;

      // make sure hex if valid
      if (len==0)             throw new IllegalArgumentException("Length cannot be 0");
      // Leading zeros are rejected so that each bit pattern has one spelling. Otherwise "01" and
      // "1" would be different instances that never compare equal.
      if (hex.charAt(0)=='0') throw new IllegalArgumentException("No leading zero allowed");
      for(int i=0; i<len; ++i)
        if (!isValid(hex.charAt(i)))
          throw new IllegalArgumentException("Invalid char " + hex.charAt(i));

      // not cached, so make new instance and add in cache
      m = new BCategoryMask(hex);
      // Cached instances are kept in the map and never removed.
      cache.put(hex, m);
      return m;
    }
  }

  /**
   * Only lowercase hex digits are valid; uppercase letters are rejected.
   */
  static final boolean isValid(int c)
  {
    if ('0' <= c && c <= '9') return true;
    if ('a' <= c && c <= 'f') return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Interrogation
////////////////////////////////////////////////////////////////

  /**
   * Return if this mask has no categories flagged. If so,
   * this is the same as BCategoryMask.NULL.
   */
  public final boolean isNull()
  {
    // Identity comparison works because make() always returns NULL for an empty mask.
    return this == NULL;
  }
  
  /** 
   * Return if this is the wildcard mask.  If so, this is the same as 
   * BCategoryMask.WILDCARD.  The wildcard mask always returns {@code true} 
   * regardless of what 1'based index is passed to {@code get()}. 
   */
  public final boolean isWildcard()
  {
    return this == WILDCARD;
  }
  
  /** 
   * Return the highest 1'based index which is set.
   */
  public final int size()
  {
    // Example: "1f" has 8 bits of capacity, and its top digit 1 only sets its lowest bit, so the
    // size is 5. WILDCARD is "*", which is not a hex digit, so this count does not apply to it.
    int len = hex.length();
    int size = len*4;
    if (len > 0)
    {
      int c = hex.charAt(0);
      c = (c<='9') ? c-'0' : (c-'a'+10);
      if ((c&0x8)!=0) return size;
      if ((c&0x4)!=0) return size-1;
      if ((c&0x2)!=0) return size-2;
      if ((c&0x1)!=0) return size-3;
    }
    return size;
  }
  
  /**
   * Get the particular 1'based bit position in the mask.  
   * The first bit position has an index of 1.
   */
  public final boolean get(int num)
  {
    if (num < 1) throw new IllegalArgumentException("index < 1");
    // This is tested after the range check, so WILDCARD still rejects an index below 1.
    if (this == WILDCARD) return true;
    --num;
    int b = num / 4;
    int offset = num % 4;
    
    int len = hex.length();
    // Bits beyond the string's length are implicitly zero.
    if (b >= len) return false;
    
    int c = hex.charAt(len-b-1);
    c = (c<='9') ? c-'0' : (c-'a'+10);
    return (c&(1<<offset)) != 0;
  }
    
  /**
   * Get hash code based on object identity.
   */
  public final int hashCode()
  {
    // Interning in make() makes identity hashing consistent with identity equality.
    return System.identityHashCode(this);
  }
  
  /**
   * Equality based on object identity.
   */
  public final boolean equals(Object that)
  {
    return this == that;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Get hex string.
   */
  public final String toString(Context cx)
  {
    return hex;
  }
  
  public final void encode(DataOutput out)  throws IOException
  {
    // Only the hex string is written; decode() goes back through make(), which restores the cached
    // instance.
    out.writeUTF(hex);
  }
  
  public final BObject decode(DataInput in)  throws IOException
  {
    return BCategoryMask.make(in.readUTF());
  }

  public final String encodeToString()
  {
    return hex;
  }
  
  public final BObject decodeFromString(String s) 
    throws IOException
  {  
    return BCategoryMask.make(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BCategoryMask(String hex)
  {    
    // Only the factories call this, which keeps every mask interned.
    this.hex = hex;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String hex;
}
