package javax.baja.util;

import com.tridium.util.ArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BEnumSet</code> represents a value set of enum ordinals.
 * The set of ordinals may not be null.
 * <p>
 * A BEnumSet is immutable and is usually represented using the
 * following string syntax:
 *    <code>i0, i1, ...[@range]</code>
 * Where the i0, i1, ... represents the array of ordinals and the
 * optional @range represents the range the ordinals are contextualized
 * to.
 */
public final class BEnumSet
  extends BSimple
{

//////////////////////////////////////////////////////////////////
// Define
//////////////////////////////////////////////////////////////////

  public static final BEnumSet NULL = make(new int[0], BEnumRange.NULL);
  public static final BEnumSet DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BEnumSet.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a BEnumSet from a given ordinal array.  If the
   * range is null it defaults to {@link BEnumRange#NULL}.
   */
  public static final BEnumSet make(int[] ords, BEnumRange range)
  {
    if (range == null) range = BEnumRange.NULL;
    return (BEnumSet)new BEnumSet(ords, range).intern();
  }

  /**
   * Construct a BEnumSet from a given array of ordinals.
   * The ordinals are contextualized to {@link BEnumRange#NULL}.
   */
  public static final BEnumSet make(int[] ords)
  {
    return make(ords, BEnumRange.NULL);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the ordinals in this set in ascending order.
   */
  public final int[] getOrdinals()
  {
    // A copy is returned so callers cannot change the set's sorted array.
    return ordinals.clone();
  }

  /**
   * Return true if the specified ordinal is contained in this set.
   */
  public final boolean contains(int ordinal)
  {
    // Relies on ordinals being sorted by the constructor; a not-found result is taken to be -1.
    return ArrayUtil.binarySearch(ordinals, ordinal) != -1;
  }

  /**
   * Get the range this set is contextualized to.
   */
  public final BEnumRange getRange()
  {
    return range;
  }

  /**
   * Overridden to return true if the ordinal array is empty.
   */
  public final boolean isNull()
  {
    return ordinals.length == 0;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Overridden to cache and generate a hash code based on the
   * string encoding of this object.
   */
  public final int hashCode()
  {
    try
    {
      // -1 marks the hash as not yet computed; a string whose hash is -1 is simply recomputed each
      // call.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e) { return System.identityHashCode(this); }
  }

  /**
   * Equality is based on same ordinals and same range.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BEnumSet)
    {
      BEnumSet b = (BEnumSet)obj;
      if (ordinals.length != b.ordinals.length) return false;
      for(int i=0; i<ordinals.length; ++i)
        if (ordinals[i] != b.ordinals[i]) return false;
      // Ordinals are compared position by position, which works because both arrays are kept
      // sorted.
      return range.equals(b.range);
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Simple
////////////////////////////////////////////////////////////////

  /**
   * Format the ordinals as comma separated display tags.
   */
  public final String toString(Context cx)
  {
    // use context's range if possible
    BEnumRange r = range;
    if (cx != null)
    {
      // A "range" facet in the context overrides this set's own range for display only.
      BEnumRange temp = (BEnumRange)cx.getFacet("range");
      if (temp != null) r = temp;
    }

    // use display tags for map range
    StringBuffer s = new StringBuffer();
    for(int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(r.getDisplayTag(ordinals[i], cx));
    }
    return s.toString();
  }

  /**
   * Encode as UTF.
   */
  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * Decode from UTF.
   */
  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode as comma separated ordinals followed by an
   * optional @range.
   */
  public final String encodeToString() throws IOException
  {
    StringBuffer s = new StringBuffer();
    for(int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(ordinals[i]);
    }
    // A null range adds no suffix, so make(new int[]{1,3}) encodes as "1,3".
    if (!range.isNull()) s.append('@').append(range.encodeToString());
    return s.toString();
  }

  /**
   * Decode from string.
   */
  public final BObject decodeFromString(String s) throws IOException
  {
    // get range
    BEnumRange range = null;
    int c = s.indexOf('@');
    // An '@' at any index, including 0, marks the start of the range, so a string such as "@x"
    // has no ordinals.
    if (c >= 0)
    {
      range = (BEnumRange)BEnumRange.DEFAULT.decodeFromString(s.substring(c+1));
      s = s.substring(0, c);
    }

    // parse ordinals
    int[] ords = new int[s.length()/2+1];
    int n = 0;
    for(StringTokenizer st = new StringTokenizer(s, ","); st.hasMoreTokens();)
      ords[n++] = Integer.parseInt(st.nextToken());
    // Trims to the count actually parsed; an empty string yields an empty array, the NULL set.
    int[] use = new int[n]; System.arraycopy(ords, 0, use, 0, n);

    // make
    return make(use, range);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initHashCode()
  {
    hashCode = -1;
  }

  private BEnumSet(int[] ordinals, BEnumRange range)
  {
    initHashCode();
    // The caller's array is copied and sorted, so later changes to it cannot affect this set and
    // contains can binary search.
    int[] copy = ordinals.clone();
    ArrayUtil.sort(copy);
    this.ordinals = copy;
    this.range = range;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int[] ordinals;
  private BEnumRange range;
  private int hashCode;

}
