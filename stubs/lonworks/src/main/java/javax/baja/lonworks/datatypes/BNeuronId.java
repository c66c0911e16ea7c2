// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNeuronId is the unique 48 bit id of a LonWorks node, also an address (type 2).
 */
public final class BNeuronId
  extends BSimple
  implements LonAddress
{
  public static final BNeuronId DEFAULT = new BNeuronId(new byte[6]);

  public static BNeuronId make(byte[] b)
  {
    if (b.length != 6) throw new IllegalArgumentException("neuron id of " + b.length + " bytes");
    return new BNeuronId(b.clone());
  }

  private BNeuronId(byte[] b) { this.id = b; }

  public byte[] getByteArray() { return id.clone(); }

  public int getAddressType() { return 2; }

  public int hashCode() { return Arrays.hashCode(id); }

  public boolean equals(Object o) { return o instanceof BNeuronId && Arrays.equals(id, ((BNeuronId)o).id); }

  public void encode(DataOutput out) throws IOException { out.write(id); }

  public BObject decode(DataInput in) throws IOException
  {
    byte[] b = new byte[6];
    in.readFully(b);
    return new BNeuronId(b);
  }

  public String encodeToString() { return LonByteArrayUtil.toString(id); }

  public BObject decodeFromString(String s) { return make(LonByteArrayUtil.getBytes(s, 6)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNeuronId.class);

  private final byte[] id;
}
