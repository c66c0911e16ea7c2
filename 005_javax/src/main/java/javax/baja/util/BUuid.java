package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUuid is a 128-bit universally unique identifier. The string form is
 * the standard one, "123e4567-e89b-12d3-a456-426614174000".
 */
public final class BUuid
  extends BSimple
  implements BIDataValue
{

  /**
   * A new random (version 4) id.
   */
  public static BUuid make()
  {
    return new BUuid(UUID.randomUUID());
  }

  /**
   * Parse the standard string form.
   */
  public static BUuid make(String s)
  {
    // UUID.fromString throws IllegalArgumentException on malformed text.
    return new BUuid(UUID.fromString(s));
  }

  /**
   * The id of the 16 bytes of getBytes (most significant first).
   */
  public static BUuid make(byte[] b)
  {
    // Bytes 0..7 are the high long and bytes 8..15 the low long. An array shorter than 16 throws;
    // bytes past 16 are ignored.
    return new BUuid(new UUID(ByteBuffer.wrap(b, 0, 16).getLong(), ByteBuffer.wrap(b, 8, 8).getLong()));
  }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  /**
   * The 128 bits as 16 bytes, most significant first (as encode writes them).
   */
  public byte[] getBytes()
  {
    // ByteBuffer is big-endian by default, so this matches make(byte[]) and encode.
    return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
  }

  public int hashCode() { return uuid.hashCode(); }

  public boolean equals(Object obj)
  {
    // Equal by value: two BUuids with the same 128 bits are equal.
    if (obj instanceof BUuid) return uuid.equals(((BUuid)obj).uuid);
    return false;
  }

  public String toString(Context cx) { return uuid.toString(); }

  public void encode(DataOutput out)
    throws IOException
  {
    // DataOutput writes big-endian too, so the 16 bytes equal getBytes().
    out.writeLong(uuid.getMostSignificantBits());
    out.writeLong(uuid.getLeastSignificantBits());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    long hi = in.readLong();
    long lo = in.readLong();
    return new BUuid(new UUID(hi, lo));
  }

  public String encodeToString()
    throws IOException
  {
    return uuid.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch (IllegalArgumentException e)
    {
      // A parse failure is reported as an IOException, like any other decode error.
      throw new IOException("Invalid uuid: " + s);
    }
  }

  public Type getType() { return TYPE; }

  public static final BUuid DEFAULT = new BUuid(new UUID(0L, 0L));
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
