package javax.baja.sync;

import java.io.InputStream;

import javax.baja.io.ValueDocDecoder;

/**
 * SyncDecoder reads a SyncBuffer written by SyncEncoder.
 *
 * @see SyncBuffer#decode
 */
public class SyncDecoder
  extends ValueDocDecoder
{
  /**
   * Reads a sync document from the stream; the plugin form reads through the plugin instead.
   */
  public SyncDecoder(InputStream in)
    throws Exception
  {
    super(in);
  }

  public SyncDecoder(IDecoderPlugin plugin)
    throws Exception
  {
    super(plugin);
  }
}
