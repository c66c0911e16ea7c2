// Stands in for a part this project does not ship (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetBitString is a BACnet bit string. Its string form is one 0 or 1 a bit.
 */
public final class BBacnetBitString
  extends BSimple
{
  public static final BBacnetBitString DEFAULT = new BBacnetBitString(new boolean[0]);

  public static BBacnetBitString make(boolean[] bits) { return new BBacnetBitString(bits.clone()); }

  private BBacnetBitString(boolean[] bits) { this.bits = bits; }

  public int size() { return bits.length; }

  /** The bit; false past the end. */
  public boolean getBit(int i) { return i >= 0 && i < bits.length && bits[i]; }

  public boolean[] getBits() { return bits.clone(); }

  public int hashCode() { return Arrays.hashCode(bits); }
  public boolean equals(Object o) { return o instanceof BBacnetBitString && Arrays.equals(bits, ((BBacnetBitString)o).bits); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }
  public String encodeToString()
  {
    StringBuffer s = new StringBuffer();
    for (boolean b : bits) s.append(b ? '1' : '0');
    return s.toString();
  }
  public BObject decodeFromString(String s)
  {
    s = s.trim();
    boolean[] b = new boolean[s.length()];
    for (int i = 0; i < b.length; ++i) b[i] = s.charAt(i) == '1';
    return new BBacnetBitString(b);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetBitString.class);

  private final boolean[] bits;
}
