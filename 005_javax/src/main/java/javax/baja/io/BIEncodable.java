package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEncodable is implemented by objects which can be written to and read
 * back from a binary stream and a string.
 */
public interface BIEncodable
  extends BInterface
{
  /**
   * Write this object's state to the stream.
   */
  public void encode(DataOutput out)
    throws IOException;

  /**
   * Read an instance from the stream.
   */
  public BObject decode(DataInput in)
    throws IOException;

  /**
   * Encode this object's state to a string.
   */
  public String encodeToString()
    throws IOException;

  /**
   * Decode an instance from a string made by encodeToString().
   */
  public BObject decodeFromString(String s)
    throws IOException;

  /**
   * decode() and decodeFromString() return a BObject instead of filling the receiver, so callers
   * must use the returned instance.
   */
  public static final Type TYPE = Sys.loadType(BIEncodable.class);
}
