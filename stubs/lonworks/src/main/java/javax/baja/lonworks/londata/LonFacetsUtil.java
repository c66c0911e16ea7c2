// Stands in for a part this project does not ship (javax.baja.lonworks.londata).
package javax.baja.lonworks.londata;

import java.util.ArrayList;

import javax.baja.lonworks.enums.BLonElementType;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.units.BUnit;

/**
 * LonFacetsUtil makes the slot facets that say how a property of LonWorks data (BLonData) is
 * held in its bytes: the element type, where it lies (byte offset, and for a bit field its low
 * bit and width; without an offset it follows what was read or written before it) and for a
 * number its scale (value = raw * resolution + offset) and range.
 */
public final class LonFacetsUtil
{
  public static final String ELEM_TYPE = "lonElemType";
  public static final String BYTE_OFFSET = "lonByteOffset";
  public static final String BIT_OFFSET = "lonBitOffset";
  public static final String BIT_LENGTH = "lonBitLength";
  public static final String RESOLUTION = "lonResolution";
  public static final String OFFSET = "lonOffset";

  public static BFacets makeFacets(BLonElementType type, BUnit units)
  {
    return make(type, -1, -1, -1, units, null);
  }

  public static BFacets makeFacets(BLonElementType type, int byteOffset)
  {
    return make(type, byteOffset, -1, -1, null, null);
  }

  public static BFacets makeFacets(BLonElementType type, int byteOffset, int bitOffset, int bitLength, BUnit units)
  {
    return make(type, byteOffset, bitOffset, bitLength, units, null);
  }

  public static BFacets makeFacets(BLonElementType type, float min, float max, float resolution, float offset,
                                   int byteOffset, int bitOffset, BUnit units)
  {
    return make(type, byteOffset, bitOffset, -1, units, new float[] { min, max, resolution, offset });
  }

  private static BFacets make(BLonElementType type, int byteOffset, int bitOffset, int bitLength, BUnit units, float[] scale)
  {
    ArrayList<String> k = new ArrayList<String>();
    ArrayList<BIDataValue> v = new ArrayList<BIDataValue>();
    k.add(ELEM_TYPE); v.add(BString.make(type.getTag()));
    if (byteOffset >= 0) { k.add(BYTE_OFFSET); v.add(BInteger.make(byteOffset)); }
    if (bitOffset >= 0) { k.add(BIT_OFFSET); v.add(BInteger.make(bitOffset)); }
    if (bitLength >= 0) { k.add(BIT_LENGTH); v.add(BInteger.make(bitLength)); }
    if (units != null) { k.add(BFacets.UNITS); v.add(units); }
    if (scale != null)
    {
      k.add(BFacets.MIN); v.add(BDouble.make(scale[0]));
      k.add(BFacets.MAX); v.add(BDouble.make(scale[1]));
      k.add(RESOLUTION); v.add(BDouble.make(scale[2]));
      k.add(OFFSET); v.add(BDouble.make(scale[3]));
    }
    return BFacets.make(k.toArray(new String[k.size()]), v.toArray(new BIDataValue[v.size()]));
  }

  /** The element type the facets name (u8 when they name none). */
  public static BLonElementType getElementType(BFacets f)
  {
    String tag = f.gets(ELEM_TYPE, null);
    return tag == null ? BLonElementType.u8 : (BLonElementType)BLonElementType.u8.getRange().get(tag);
  }

  private LonFacetsUtil() {}
}
