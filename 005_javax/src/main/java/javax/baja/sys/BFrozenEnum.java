package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.tridium.sys.schema.EnumType;

import javax.baja.data.BIDataValue;

/**
 * BFrozenEnum is the base class for enums whose range is fixed at compile
 * time: each value is a public static final field of the final subclass,
 * and the field's name is the value's tag.
 */
public abstract class BFrozenEnum
  extends BEnum
  implements BIDataValue
{

  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

////////////////////////////////////////////////////////////////
// BEnum
////////////////////////////////////////////////////////////////

  public final int getOrdinal() { return ordinal; }

  public final String getTag() { return getEnumType().getTag(ordinal); }

  public String getDisplayTag(Context cx) { return getEnumType().getDisplayTag(ordinal, cx); }

  public final BEnumRange getRange() { return getEnumType().getRange(true); }

  /**
   * Every value but ordinal zero is active.
   */
  public boolean isActive() { return ordinal != 0; }

  /**
   * Holds only if the subclass's type was loaded as an EnumType; otherwise this throws
   * ClassCastException.
   */
  final EnumType getEnumType() { return (EnumType)getType(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() { return ordinal; }

  /**
   * Each value is a singleton, so equal means same type and ordinal.
   */
  public final boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (obj instanceof BFrozenEnum)
    {
      BFrozenEnum that = (BFrozenEnum)obj;
      // The class check keeps apart values of two enum types with the same ordinal, even though
      // their hashes match.
      return that.ordinal == ordinal && that.getClass() == getClass();
    }
    return false;
  }

  public String toString(Context cx) { return getDisplayTag(cx); }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Written as the tag.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    // writeUTF prefixes a two-byte length, so a tag longer than 65535 encoded bytes fails to
    // write.
    out.writeUTF(getTag());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through the tag check, so a tag unknown to this type fails with IOException.
    return decodeFromString(in.readUTF());
  }

  public final String encodeToString()
    throws IOException
  {
    return getTag();
  }

  /**
   * Decode a tag of this enum's type to its singleton.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    EnumType type = getEnumType();
    if (!type.isTag(s)) throw new IOException("Invalid " + type + " tag: " + s);
    return type.get(s);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  private final int ordinal;
  BDynamicEnum asDynamic;
}
