// Stands in for a part this project does not ship (javax.baja.lonworks.londata).
package javax.baja.lonworks.londata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonEnum is an enumerated element of LonWorks data: a value of a frozen enum whose ordinals
 * are the codes on the wire. Its string form is "module:Type|tag".
 */
public final class BLonEnum
  extends BSimple
{
  public static final BLonEnum DEFAULT = new BLonEnum(BLonElementType.DEFAULT);

  public static BLonEnum make(BFrozenEnum e) { return new BLonEnum(e); }

  private BLonEnum(BEnum e) { this.value = e; }

  public BEnum getEnum() { return value; }

  /** The value of the same enum with the ordinal. */
  public BLonEnum make(int ordinal) { return new BLonEnum(value.getRange().get(ordinal)); }

  public int hashCode() { return value.hashCode(); }

  public boolean equals(Object o) { return o instanceof BLonEnum && ((BLonEnum)o).value.equals(value); }

  public String toString(Context cx) { return value.toString(cx); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString() { return value.getType().toString() + '|' + value.getTag(); }

  public BObject decodeFromString(String s)
  {
    int bar = s.indexOf('|');
    BEnumRange range = BEnumRange.make(Sys.getType(s.substring(0, bar)));
    return new BLonEnum(range.get(s.substring(bar+1).trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonEnum.class);

  private final BEnum value;
}
