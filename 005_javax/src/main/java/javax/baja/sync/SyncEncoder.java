package javax.baja.sync;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.Context;

/**
 * SyncEncoder writes a SyncBuffer as a value document: a "sync"
 * element with one element per operation, named by the op id.
 * Values are encoded as by ValueDocEncoder, in sync mode.
 */
public class SyncEncoder
  extends ValueDocEncoder
{
  /**
   * The context is handed to ValueDocEncoder with the stream, as in the other constructors.
   */
  public SyncEncoder(OutputStream out, Context cx)
    throws IOException
  {
    super(out, cx);
  }

  public SyncEncoder(OutputStream out)
    throws IOException
  {
    super(out);
  }

  /**
   * Writes through the plugin rather than a stream, with the given context.
   */
  public SyncEncoder(IEncoderPlugin plugin, Context cx)
    throws IOException
  {
    super(plugin, cx);
  }

  /**
   * Return true: values are encoded for synchronizing spaces.
   */
  public boolean isSyncEncoder() { return true; }

  /**
   * Hook called as each op starts to be encoded, after its
   * element and handle are written.  Subclasses may add to it.
   */
  protected void encodingSyncOp(SyncOp op)
    throws Exception
  {
  }
}
