// Stands in for a part this project does not ship (javax.baja.converters).
package javax.baja.converters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericToSimpleMap maps numeric ranges (minimum to maximum) to simple values of one type, with
 * a default for numbers in no range. String form: see SimpleMapCodec, each key "min,max".
 */
public final class BNumericToSimpleMap
  extends BSimple
{
  public static BNumericToSimpleMap make(double[] minimums, double[] maximums, BSimple[] values, BSimple def)
  {
    return new BNumericToSimpleMap(minimums.clone(), maximums.clone(), values.clone(), def);
  }

  private BNumericToSimpleMap(double[] min, double[] max, BSimple[] values, BSimple def)
  {
    this.min = min;
    this.max = max;
    this.values = values;
    this.def = def;
  }

  public double[] getMinimums() { return min.clone(); }
  public double[] getMaximums() { return max.clone(); }
  public BSimple[] getValues() { return values.clone(); }
  public BSimple getDefault() { return def; }

  /** The type of the mapped values, or null for the empty map. */
  public Type getValueType() { return SimpleMapCodec.valueType(values, def); }

  public boolean isNull() { return values.length == 0; }

  public int hashCode() { return Arrays.hashCode(values) ^ Arrays.hashCode(min) ^ Arrays.hashCode(max); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BNumericToSimpleMap)) return false;
    BNumericToSimpleMap m = (BNumericToSimpleMap)o;
    return Arrays.equals(min, m.min) && Arrays.equals(max, m.max) && Arrays.equals(values, m.values) &&
      (def == null ? m.def == null : def.equals(m.def));
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
    throws IOException
  {
    String[] keys = new String[values.length];
    for (int i=0; i<keys.length; ++i) keys[i] = min[i] + "," + max[i];
    return SimpleMapCodec.encode(getValueType(), keys, values, def);
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.length() == 0) return NULL;
    String[] f = SimpleMapCodec.fields(s);
    Type type = SimpleMapCodec.type(f);
    int n = f.length - 2;
    double[] mn = new double[n], mx = new double[n];
    BSimple[] v = new BSimple[n];
    for (int i=0; i<n; ++i)
    {
      String[] range = SimpleMapCodec.key(f[i+1]).split(",");
      mn[i] = Double.parseDouble(range[0]);
      mx[i] = Double.parseDouble(range[1]);
      v[i] = SimpleMapCodec.value(type, f[i+1]);
    }
    return new BNumericToSimpleMap(mn, mx, v, SimpleMapCodec.def(type, f));
  }


  public static final BNumericToSimpleMap NULL = new BNumericToSimpleMap(new double[0], new double[0], new BSimple[0], null);
  public static final BNumericToSimpleMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericToSimpleMap.class);

  private final double[] min;
  private final double[] max;
  private final BSimple[] values;
  private final BSimple def;
}
