// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.lonworks.enums.BLonMfgId;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProgramId is the 8 byte program id of a LonWorks application in the standard layout:
 * format (4 bits), manufacturer (20 bits), device class (16 bits), usage and channel type
 * (16 bits), model number (8 bits).
 */
public final class BProgramId
  extends BSimple
{
  public static final BProgramId DEFAULT = new BProgramId(new byte[8]);

  public static BProgramId make(int format, BLonMfgId mfg, int deviceClass, int usageAndChannel, int model)
  {
    int m = mfg.getOrdinal();
    return new BProgramId(new byte[] {
      (byte)((format << 4) | ((m >> 16) & 0x0f)), (byte)(m >> 8), (byte)m,
      (byte)(deviceClass >> 8), (byte)deviceClass,
      (byte)(usageAndChannel >> 8), (byte)usageAndChannel, (byte)model });
  }

  public static BProgramId make(byte[] b) { return new BProgramId(b.clone()); }

  private BProgramId(byte[] b) { this.id = b; }

  public byte[] getByteArray() { return id.clone(); }

  public int hashCode() { return Arrays.hashCode(id); }

  public boolean equals(Object o) { return o instanceof BProgramId && Arrays.equals(id, ((BProgramId)o).id); }

  public void encode(DataOutput out) throws IOException { out.write(id); }

  public BObject decode(DataInput in) throws IOException
  {
    byte[] b = new byte[8];
    in.readFully(b);
    return new BProgramId(b);
  }

  public String encodeToString() { return LonByteArrayUtil.toString(id); }

  public BObject decodeFromString(String s) { return new BProgramId(LonByteArrayUtil.getBytes(s, 8)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramId.class);

  private final byte[] id;
}
