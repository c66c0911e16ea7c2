package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BDynamicEnum is an object wrapper for a 32-bit integer.
 * Each BDynamicEnum instance has an associated EnumRange
 * object.  BDynamicEnum are internalized, so equality checks
 * can be done using the == operator.
 *
 */
public final class BDynamicEnum extends BEnum
  implements BIDataValue
{

  public static final BDynamicEnum DEFAULT = BDynamicEnum.make(0);

  /**
   * The value -1 marks the hash as not yet computed, so it is computed lazily from the encoded
   * string.
   */
  private void initHashCode() { hashCode = -1; }
  
  /**
   * Return if this enum is currently active.
   */
  public final boolean isActive() { return ordinal != 0; }

  /**
   * Return this enum's ordinal value.
   */
  public final int getOrdinal() { return ordinal; }

  /**
   * Get the tag associated with this ordinal
   * from the enum wrapped by this object's range.
   */
  public final String getTag() { return range.getTag(ordinal); }
   /**
   * Convenience for <code>getTag()</code>
   */
  public final String getDisplayTag(Context cx)
  {  return range.getDisplayTag(ordinal, cx); }


//////////////////////////////////////////////////////////////////////////
// Wrapped Range
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the range used by this enum to determine
   * the relationship between the ordinal number and the
   * tag symbol.
   */
  public final BEnumRange getRange() { return range; }

  /**
   * Make a BEnum using the specified range wrapper object
   * and ordinal number.  Passing a null range will be the
   * same as calling make(ordinal).
   */
  public static final BDynamicEnum make(int ordinal, BEnumRange range)
  {
    if (range == null) range = BEnumRange.NULL;
    // Instances are interned, so equal ordinal and range pairs share one instance.
    return (BDynamicEnum) new BDynamicEnum(ordinal, range).intern();
  }

  /**
   * Make an enum with the given ordinal and a range
   * that is null (<code>BEnumRange.NULL<code>).
   */
  public static final BDynamicEnum make(int ordinal)
  { return BDynamicEnum.make(ordinal, BEnumRange.NULL); }

  public static final BDynamicEnum make(BEnum other)
  {
    if (other instanceof BDynamicEnum)
      return (BDynamicEnum)other;
    else if (other instanceof BFrozenEnum)
    {
      BFrozenEnum fe = (BFrozenEnum)other;
      // The dynamic form is cached on the source enum so repeated conversions reuse one instance.
      if (fe.asDynamic == null) fe.asDynamic = make(other.getOrdinal(), other.getRange());
      return fe.asDynamic;
    }
    else if (other instanceof BBoolean)
    {
      BBoolean fe = (BBoolean)other;
      if (fe.asDynamic == null) fe.asDynamic = make(other.getOrdinal(), other.getRange());
      return fe.asDynamic;
    }
    else
    {
      // Only BDynamicEnum, BFrozenEnum and BBoolean are supported. Any other BEnum subclass fails
      // here.
      throw new IllegalStateException();
    }
  }

  public final int hashCode()
  {
    try
    {
      // This hashes the same string that equals compares by ordinal and range. If encoding fails,
      // it falls back to the identity hash without caching it.
      if (hashCode == -1) hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      return System.identityHashCode(this);
    }
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BDynamicEnum)
    {
      BDynamicEnum e = (BDynamicEnum)obj;
      if (ordinal != e.ordinal) return false;
      return range.equals(e.range);
    }
    return false;
  }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode as the ordinal, followed by '@' and the
   * encoded range if the range is not null.
   */
  public final String encodeToString()
    throws IOException
  {
    // The encoding is cached. The instance is treated as immutable, so the cache never goes stale.
    if (string == null)
    {
      StringBuffer buf = new StringBuffer();
      buf.append(ordinal);
      if (!range.isNull())
      {
        buf.append('@');
        buf.append(range.encodeToString());
      }
      string = buf.toString();
    }
    return string;
  }

  public final BObject decodeFromString(String string)
    throws IOException
  {
    try
    {
      int i = string.indexOf('@');
      String o = string, enumRange = null;
      // i > 0 requires at least one ordinal character before '@'. A leading '@' leaves the whole
      // string to Integer.parseInt, which then throws.
      if (i > 0)
      {
        o = string.substring(0, i);
        enumRange = string.substring(i+1);
      }

      int ordinal = Integer.parseInt(o);

      BEnumRange range = BEnumRange.NULL;
      if (enumRange != null)
        range = (BEnumRange)range.decodeFromString(enumRange);

      BDynamicEnum result = BDynamicEnum.make(ordinal, range);
      // This stores the decoded text as the cached encoding. It may differ from what
      // encodeToString would generate, and it overwrites the cache on a possibly interned, shared
      // instance.
      result.string = string;
      return result;
    }
    catch(IOException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Non-IO failures, such as a bad number, are rethrown as IOException carrying the input
      // text.
      e.printStackTrace();
      throw new IOException(string);
    }

  }

  public final String toString(Context cx)
  {
    if (cx != null)
    {
      BEnumRange er = (BEnumRange)cx.getFacet("range");
      // A "range" facet in the context overrides this enum's own range for display.
      if (er != null) return er.getDisplayTag(ordinal, cx);
    }
    return getDisplayTag(cx);
  }

  public final BIDataValue toDataValue() { return this; }

  public final Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    initHashCode();
    this.ordinal = ordinal;
    this.range   = range;
  }

  private int ordinal;
  private BEnumRange range;
  private int hashCode;
  private String string;
}
