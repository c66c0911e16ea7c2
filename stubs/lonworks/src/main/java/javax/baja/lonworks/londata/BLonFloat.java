// Stands in for a part this project does not ship (javax.baja.lonworks.londata).
package javax.baja.lonworks.londata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonFloat is a numeric element of LonWorks data shown as a real number (its raw integer
 * scaled by the element's resolution and offset).
 */
public final class BLonFloat
  extends BSimple
{
  public static final BLonFloat DEFAULT = new BLonFloat(0f);

  public static BLonFloat make(float f) { return f == 0f ? DEFAULT : new BLonFloat(f); }

  private BLonFloat(float f) { this.value = f; }

  public float getFloat() { return value; }

  public int hashCode() { return Float.floatToIntBits(value); }

  public boolean equals(Object o) { return o instanceof BLonFloat && Float.floatToIntBits(((BLonFloat)o).value) == Float.floatToIntBits(value); }

  public void encode(DataOutput out) throws IOException { out.writeFloat(value); }

  public BObject decode(DataInput in) throws IOException { return make(in.readFloat()); }

  public String encodeToString() { return String.valueOf(value); }

  public BObject decodeFromString(String s) { return make(Float.parseFloat(s.trim())); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonFloat.class);

  private final float value;
}
