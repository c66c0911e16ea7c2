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
 * BLonBoolean is a boolean element of LonWorks data.
 */
public final class BLonBoolean
  extends BSimple
{
  public static final BLonBoolean FALSE = new BLonBoolean(false);
  public static final BLonBoolean TRUE = new BLonBoolean(true);
  public static final BLonBoolean DEFAULT = FALSE;

  public static BLonBoolean make(boolean b) { return b ? TRUE : FALSE; }

  private BLonBoolean(boolean b) { this.value = b; }

  public boolean getBoolean() { return value; }

  public int hashCode() { return value ? 1 : 0; }

  public boolean equals(Object o) { return o instanceof BLonBoolean && ((BLonBoolean)o).value == value; }

  public void encode(DataOutput out) throws IOException { out.writeBoolean(value); }

  public BObject decode(DataInput in) throws IOException { return make(in.readBoolean()); }

  public String encodeToString() { return String.valueOf(value); }

  public BObject decodeFromString(String s) { return make(Boolean.valueOf(s.trim()).booleanValue()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonBoolean.class);

  private final boolean value;
}
