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
 * BLonInteger is an integer element of LonWorks data.
 */
public final class BLonInteger
  extends BSimple
{
  public static final BLonInteger DEFAULT = new BLonInteger(0);

  public static BLonInteger make(int i) { return i == 0 ? DEFAULT : new BLonInteger(i); }

  private BLonInteger(int i) { this.value = i; }

  public int getInt() { return value; }

  public int hashCode() { return value; }

  public boolean equals(Object o) { return o instanceof BLonInteger && ((BLonInteger)o).value == value; }

  public void encode(DataOutput out) throws IOException { out.writeInt(value); }

  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  public String encodeToString() { return String.valueOf(value); }

  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonInteger.class);

  private final int value;
}
