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
 * BDomainId is a LonWorks domain id of 0 to 6 bytes. Its string form is "length:hex bytes".
 */
public final class BDomainId
  extends BSimple
{
  public static final BDomainId DEFAULT = new BDomainId(new byte[0]);

  /** The first length bytes of id. */
  public static BDomainId make(int length, byte[] id)
  {
    byte[] b = new byte[length];
    System.arraycopy(id, 0, b, 0, Math.min(length, id.length));
    return new BDomainId(b);
  }

  private BDomainId(byte[] id) { this.id = id; }

  public int getLength() { return id.length; }

  public byte[] getDomainId() { return id.clone(); }

  public int hashCode() { return Arrays.hashCode(id); }

  public boolean equals(Object o) { return o instanceof BDomainId && Arrays.equals(id, ((BDomainId)o).id); }

  public void encode(DataOutput out) throws IOException { out.writeByte(id.length); out.write(id); }

  public BObject decode(DataInput in) throws IOException
  {
    byte[] b = new byte[in.readUnsignedByte()];
    in.readFully(b);
    return new BDomainId(b);
  }

  public String encodeToString() { return id.length + ":" + LonByteArrayUtil.toString(id); }

  public BObject decodeFromString(String s)
  {
    int colon = s.indexOf(':');
    int len = Integer.parseInt(s.substring(0, colon));
    return make(len, LonByteArrayUtil.getBytes(s.substring(colon+1), len));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDomainId.class);

  private final byte[] id;
}
