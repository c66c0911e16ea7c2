package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BComponentEventMask is the set of BComponentEvent ids which a
 * subscriber wants: bit n set means id n is wanted.
 */
public final class BComponentEventMask
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make a mask from its bits.
   */
  public static BComponentEventMask make(int mask)
  {
    // Zero shares the NONE instance rather than allocating another empty mask.
    if (mask == 0) return NONE;
    return new BComponentEventMask(mask);
  }

  /**
   * Make a mask holding the given event ids.
   */
  public static BComponentEventMask make(int[] ids)
  {
    int mask = 0;
    for (int i=0; i<ids.length; ++i) mask |= bit(ids[i]);
    return make(mask);
  }

  private static int bit(int id)
  {
    // Ids must lie in 0 to MAX_ID - 1. An id outside that range fails here, because Java takes an
    // int shift count modulo 32 (1 << 33 is 2) and the id would otherwise land on some other bit.
    if (id < 0 || id >= BComponentEvent.MAX_ID)
      throw new IllegalArgumentException("Invalid event id " + id);
    return 1 << id;
  }

  private BComponentEventMask(int mask)
  {
    this.mask = mask;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the bits of the mask.
   */
  public int getMask()
  {
    return mask;
  }

  /**
   * Return if the event id is in the mask; -1 and other ids out
   * of range are never included.
   */
  public boolean includes(int id)
  {
    // The same range check keeps -1 from testing bit 31 and 33 from testing bit 1.
    if (id < 0 || id >= BComponentEvent.MAX_ID) return false;
    return (mask & (1 << id)) != 0;
  }

  /**
   * Make the union of this mask and another.
   */
  public BComponentEventMask or(BComponentEventMask other)
  {
    return make(mask | other.mask);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Equal masks have equal bits, so the bits serve as the hash.
    return mask;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BComponentEventMask)
      return ((BComponentEventMask)obj).mask == mask;
    return false;
  }

  public String toString(Context cx)
  {
    // Tags are joined with commas in id order, and NONE yields no tags.
    StringBuffer s = new StringBuffer();
    for (int i=0; i<BComponentEvent.MAX_ID; ++i)
    {
      if (!includes(i)) continue;
      if (s.length() > 0) s.append(',');
      s.append(BComponentEvent.idToString(i));
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(mask);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
  }

  /**
   * The string form is the mask in hex.
   */
  public String encodeToString()
    throws IOException
  {
    return Integer.toHexString(mask);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Parsed as a long and then narrowed, because toHexString writes a mask with bit 31 set as
      // eight digits, for example "80000000", which is out of range for Integer.parseInt. The cast
      // restores the negative int.
      return make((int)Long.parseLong(s, 16));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid event mask: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** No events. */
  public static final BComponentEventMask NONE = new BComponentEventMask(0);

  /** Events about the slots of the component itself: ids 0 to 10. */
  public static final BComponentEventMask PROPERTY_EVENTS = new BComponentEventMask((1 << 11) - 1);

  /** Events about the component as a child: added, removed, renamed,
      reordered, flags and facets changed, started and stopped. */
  public static final BComponentEventMask SELF_EVENTS = new BComponentEventMask(
    (1 << BComponentEvent.COMPONENT_ADDED) |
    (1 << BComponentEvent.COMPONENT_REMOVED) |
    (1 << BComponentEvent.COMPONENT_RENAMED) |
    (1 << BComponentEvent.COMPONENT_REORDERED) |
    (1 << BComponentEvent.COMPONENT_FLAGS_CHANGED) |
    (1 << BComponentEvent.COMPONENT_FACETS_CHANGED) |
    (1 << BComponentEvent.COMPONENT_STARTED) |
    (1 << BComponentEvent.COMPONENT_STOPPED));

  /** Every event. */
  public static final BComponentEventMask ALL_EVENTS = new BComponentEventMask(PROPERTY_EVENTS.mask | SELF_EVENTS.mask);

  /**
   * The default is the property events, ids 0 to 10, which is 0x7FF.
   */
  public static final BComponentEventMask DEFAULT = PROPERTY_EVENTS;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEventMask.class);

  private final int mask;

}
