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
 * BEnumToSimpleMap maps sets of enum ordinals to simple values of one type, with a default for
 * the ordinals of no set. String form: see SimpleMapCodec, each key the ordinals joined by ','.
 */
public final class BEnumToSimpleMap
  extends BSimple
{
  public static BEnumToSimpleMap make(int[][] ordinals, BSimple[] values, BSimple def)
  {
    return new BEnumToSimpleMap(ordinals.clone(), values.clone(), def);
  }

  private BEnumToSimpleMap(int[][] ordinals, BSimple[] values, BSimple def)
  {
    this.ordinals = ordinals;
    this.values = values;
    this.def = def;
  }

  public int[][] getOrdinals() { return ordinals.clone(); }
  public BSimple[] getValues() { return values.clone(); }
  public BSimple getDefault() { return def; }

  /** The type of the mapped values, or null for the empty map. */
  public Type getValueType() { return SimpleMapCodec.valueType(values, def); }

  public boolean isNull() { return values.length == 0; }

  public int hashCode() { return Arrays.hashCode(values) ^ Arrays.deepHashCode(ordinals); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BEnumToSimpleMap)) return false;
    BEnumToSimpleMap m = (BEnumToSimpleMap)o;
    return Arrays.deepEquals(ordinals, m.ordinals) && Arrays.equals(values, m.values) &&
      (def == null ? m.def == null : def.equals(m.def));
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
    throws IOException
  {
    String[] keys = new String[values.length];
    for (int i=0; i<keys.length; ++i)
    {
      StringBuilder k = new StringBuilder();
      for (int j=0; j<ordinals[i].length; ++j) k.append(j == 0 ? "" : ",").append(ordinals[i][j]);
      keys[i] = k.toString();
    }
    return SimpleMapCodec.encode(getValueType(), keys, values, def);
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.length() == 0) return NULL;
    String[] f = SimpleMapCodec.fields(s);
    Type type = SimpleMapCodec.type(f);
    int n = f.length - 2;
    int[][] o = new int[n][];
    BSimple[] v = new BSimple[n];
    for (int i=0; i<n; ++i)
    {
      String key = SimpleMapCodec.key(f[i+1]);
      String[] ords = key.length() == 0 ? new String[0] : key.split(",");
      o[i] = new int[ords.length];
      for (int j=0; j<ords.length; ++j) o[i][j] = Integer.parseInt(ords[j]);
      v[i] = SimpleMapCodec.value(type, f[i+1]);
    }
    return new BEnumToSimpleMap(o, v, SimpleMapCodec.def(type, f));
  }

  public static final BEnumToSimpleMap NULL = new BEnumToSimpleMap(new int[0][], new BSimple[0], null);
  public static final BEnumToSimpleMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumToSimpleMap.class);

  private final int[][] ordinals;
  private final BSimple[] values;
  private final BSimple def;
}
