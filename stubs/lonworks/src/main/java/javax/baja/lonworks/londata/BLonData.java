// Stands in for a part this project does not ship (javax.baja.lonworks.londata).
package javax.baja.lonworks.londata;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonData is structured LonWorks data (the value of a network variable or configuration):
 * its properties of BLonBoolean, BLonEnum, BLonInteger and BLonFloat are its elements, and
 * their slot facets (LonFacetsUtil) say how each is held in the bytes. toOutputStream and
 * fromInputStream turn all elements into bytes and back, in slot order.
 */
public abstract class BLonData
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonData.class);

  public void toOutputStream(LonOutputStream out)
  {
    SlotCursor c = getProperties();
    while (c.next()) if (isElement(c.property())) primitiveToOutputStream(c.property(), out);
  }

  public void fromInputStream(LonInputStream in)
  {
    SlotCursor c = getProperties();
    while (c.next()) if (isElement(c.property())) primitiveFromInputStream(c.property(), in);
  }

  private boolean isElement(Property p)
  {
    return getSlotFacets(p).get(LonFacetsUtil.ELEM_TYPE) != null;
  }

  /** Writes the element of the property into its bytes. */
  public void primitiveToOutputStream(Property p, LonOutputStream out)
  {
    BFacets f = getSlotFacets(p);
    BLonElementType t = LonFacetsUtil.getElementType(f);
    long raw = toRaw(get(p), f);
    int at = f.geti(LonFacetsUtil.BYTE_OFFSET, t.isBitField() ? 0 : -1);
    if (t.isBitField())
      out.writeBit((int)raw, at, f.geti(LonFacetsUtil.BIT_OFFSET, 0), f.geti(LonFacetsUtil.BIT_LENGTH, 1));
    else
      for (int i=t.getSize()-1, n=0; i>=0; --i, ++n)
      {
        int b = (int)(raw >> (8*i)) & 0xff;
        if (at < 0) out.writeUnsigned8(b); else out.writeBit(b, at+n, 0, 8);
      }
  }

  /** Reads the element of the property from its bytes and sets it. */
  public void primitiveFromInputStream(Property p, LonInputStream in)
  {
    BFacets f = getSlotFacets(p);
    BLonElementType t = LonFacetsUtil.getElementType(f);
    int at = f.geti(LonFacetsUtil.BYTE_OFFSET, t.isBitField() ? 0 : -1);
    long raw = 0;
    if (t.isBitField())
      raw = in.readBit(at, f.geti(LonFacetsUtil.BIT_OFFSET, 0), f.geti(LonFacetsUtil.BIT_LENGTH, 1));
    else
      for (int n=0; n<t.getSize(); ++n)
        raw = (raw << 8) | (at < 0 ? in.readUnsigned8() : in.readBit(at+n, 0, 8));
    if (t == BLonElementType.s8) raw = (byte)raw;
    if (t == BLonElementType.s16) raw = (short)raw;
    set(p, fromRaw(get(p), raw, f));
  }

  private static long toRaw(BValue v, BFacets f)
  {
    if (v instanceof BLonBoolean) return ((BLonBoolean)v).getBoolean() ? 1 : 0;
    if (v instanceof BLonEnum) return ((BLonEnum)v).getEnum().getOrdinal();
    double d;
    if (v instanceof BLonFloat) d = ((BLonFloat)v).getFloat();
    else if (v instanceof BLonInteger) d = ((BLonInteger)v).getInt();
    else throw new LonException("Not LonWorks data: " + v.getType());
    return Math.round((d - f.getd(LonFacetsUtil.OFFSET, 0)) / f.getd(LonFacetsUtil.RESOLUTION, 1));
  }

  private static BValue fromRaw(BValue old, long raw, BFacets f)
  {
    if (old instanceof BLonBoolean) return BLonBoolean.make(raw != 0);
    if (old instanceof BLonEnum) return ((BLonEnum)old).make((int)raw);
    double d = raw * f.getd(LonFacetsUtil.RESOLUTION, 1) + f.getd(LonFacetsUtil.OFFSET, 0);
    if (old instanceof BLonFloat) return BLonFloat.make((float)(Math.round(d * 1e6) / 1e6));
    return BLonInteger.make((int)Math.round(d));
  }
}
