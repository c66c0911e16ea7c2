package javax.baja.ui.transfer;

import javax.baja.sys.Context;

/**
 * TransferFormat is a data type identifier for use with
 * TransferEnvelopes and the clip board.
 */
public final class TransferFormat
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the format name.
   */
  public final String getName()
  {
    return name;
  }

  /**
   * Get a display name for the format.
   */
  public final String getDisplayName(Context cx)
  {
    // The context is ignored; the display name is always the raw name.
    return name;
  }

  /**
   * Equality is by name alone, but hashCode is not overridden, so equal formats may hash
   * differently in hashed collections.
   */
  public final boolean equals(Object that)
  {
    if (that instanceof TransferFormat)
      return getName().equals(((TransferFormat)that).getName());
    return false;
  }

  public final String toString()
  {
    return name;
  }

////////////////////////////////////////////////////////////////
// Static Formats
////////////////////////////////////////////////////////////////

  /**
   * Plain string data format.
   */
  public static final TransferFormat string = make("string");

  /**
   * Format for Mark objects.
   */
  public static final TransferFormat mark = make("mark");

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private static final TransferFormat make(String name)
  {
    return new TransferFormat(name);
  }

  private TransferFormat(String name)
  {
    this.name = name;
  }

  private String name;

}
