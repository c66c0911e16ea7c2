package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIContextEncodable is a BIEncodable whose encoding depends on a context.
 */
public interface BIContextEncodable
  extends BIEncodable
{
  /**
   * These match the BIEncodable methods but take a context that may shape the encoding. Read back
   * with the matching context-taking method.
   */
  public void encode(DataOutput out, Context cx)
    throws IOException;

  public BObject decode(DataInput in, Context cx)
    throws IOException;

  public String encodeToString(Context cx)
    throws IOException;

  public BObject decodeFromString(String s, Context cx)
    throws IOException;

  public static final Type TYPE = Sys.loadType(BIContextEncodable.class);
}
