// Stands in for a part this project does not ship (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonElementType is how one element of LonWorks data is held in its bytes: whole signed or
 * unsigned integers of 8 or 16 bits, an 8 bit enum, or a bit field (boolean, enum or unsigned)
 * of some bits in one byte.
 */
public final class BLonElementType
  extends BFrozenEnum
{
  public static final BLonElementType s8 = new BLonElementType(0);
  public static final BLonElementType u8 = new BLonElementType(1);
  public static final BLonElementType s16 = new BLonElementType(2);
  public static final BLonElementType u16 = new BLonElementType(3);
  public static final BLonElementType e8 = new BLonElementType(4);
  public static final BLonElementType bb = new BLonElementType(5);
  public static final BLonElementType eb = new BLonElementType(6);
  public static final BLonElementType ub = new BLonElementType(7);

  public static final BLonElementType DEFAULT = u8;

  /** Bytes of a whole element; a bit field lies in 1 byte. */
  public int getSize() { return (this == s16 || this == u16) ? 2 : 1; }

  public boolean isSigned() { return this == s8 || this == s16; }

  public boolean isBitField() { return getOrdinal() >= 5; }

  private BLonElementType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonElementType.class);
}
