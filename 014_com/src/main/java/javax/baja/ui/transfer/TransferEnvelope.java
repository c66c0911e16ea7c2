package javax.baja.ui.transfer;

import javax.baja.space.Mark;

/**
 * TransferEnvelope is a standard bag which can be used to
 * exchange transferable data without concern for its
 * origin.  Transferable data wrapped as an envelope can be
 * exchanged using clip boards or dragged and dropped.
 *
 */
public final class TransferEnvelope
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Make a transfer envelope for string data.
   */
  public static final TransferEnvelope make(String s)
  {
    TransferFormat[] fs = { TransferFormat.string };
    Object[] data = { s };
    return new TransferEnvelope(fs, data);
  }

  /**
   * Make a transfer envelope for a mark.  A mark has two formats
   * so that it may be pasted either as a mark or as a plain string.
   */
  public static final TransferEnvelope make(Mark m)
  {
    TransferFormat[] fs = { TransferFormat.mark, TransferFormat.string };
    // The mark format is listed first, so a caller that walks the formats array sees mark before
    // string. Both entries are filled when the envelope is made.
    Object[] data = { m, m.toStringFormat() };
    return new TransferEnvelope(fs, data);
  }

////////////////////////////////////////////////////////////////
// Querying
////////////////////////////////////////////////////////////////

  /**
   * Is the specified format supported?
   */
  public final boolean supports(TransferFormat f)
  {
    // Formats are compared by name, so a separately made format with the same name also matches.
    for (int i=0; i<formats.length; ++i)
      if (formats[i].equals(f))
        return true;
    return false;
  }

  /**
   * Get a copy of the formats supported by this envelope.
   */
  public final TransferFormat[] getFormats()
  {
    // A clone is returned so callers cannot reorder the formats array and break its index pairing
    // with the data array.
    return formats.clone();
  }

  /**
   * Get the data for the specified format.  If the format is not
   * supported throws UnsupportedFormatException.
   */
  public final Object getData(TransferFormat f)
  {
    // The data at index i always belongs to format i; a lookup on a null format throws
    // NullPointerException from f.toString().
    for (int i=0; i<formats.length; ++i)
      if (formats[i].equals(f))
        return data[i];
    throw new UnsupportedFormatException(f.toString());
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private TransferEnvelope(TransferFormat[] formats, Object[] data)
  {
    this.formats = formats;
    this.data    = data;
  }

////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////

  private TransferFormat[] formats;
  private Object[] data;

}
