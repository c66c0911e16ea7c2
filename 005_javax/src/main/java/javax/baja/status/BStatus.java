package javax.baja.status;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.sys.BBitString;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.data.BIDataValue;

/**
 * BStatus is a set of status bits plus optional facets which
 * describe the state of a value:
 * <pre>
 *   disabled     0x01
 *   fault        0x02
 *   down         0x04
 *   alarm        0x08
 *   stale        0x10
 *   overridden   0x20
 *   null         0x40
 *   unackedAlarm 0x80
 * </pre>
 * No bit set is "ok". The string encoding is the tags of the set bits
 * joined by ',' (or "ok"), followed by ';' and the facets when there are
 * any, for example "fault,stale" or "ok;activeLevel=e:3@...".
 */
public final class BStatus
  extends BBitString
  implements BIDataValue, BIStatus
{

////////////////////////////////////////////////////////////////
// Bits
////////////////////////////////////////////////////////////////

  public static final int DISABLED      = 0x0001;
  public static final int FAULT         = 0x0002;
  public static final int DOWN          = 0x0004;
  public static final int ALARM         = 0x0008;
  public static final int STALE         = 0x0010;
  public static final int OVERRIDDEN    = 0x0020;
  public static final int NULL          = 0x0040;
  public static final int UNACKED_ALARM = 0x0080;

  /**
   * TAGS[i] is the tag of bit 1<<i, so this order must follow the bit constants; for example
   * TAGS[4] is "stale" for 0x10.
   */
  static final String[] TAGS =
  {
    "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm"
  };

  /**
   * Mask of the eight defined bits; make rejects any status with a bit outside it.
   */
  static final int ALL_BITS = 0xFF;

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make the status of the bits, without facets.
   */
  public static final BStatus make(int bits)
  {
    return make(bits, BFacets.NULL);
  }

  /**
   * Make the status of the bits and facets. Bits outside the
   * eight known ones are an error.
   */
  public static final BStatus make(int bits, BFacets facets)
  {
    // For example make(0x100) throws here rather than carrying an unknown bit into the encodings.
    if ((bits & ~ALL_BITS) != 0) throw new IllegalArgumentException("Invalid status bits: 0x" + Integer.toHexString(bits));
    // A null facets argument is taken as no facets.
    if (facets == null) facets = BFacets.NULL;
    // Without facets, zero and single-bit statuses return the shared constants; combined bits or
    // any facets always make a new instance, so compare with equals, not ==.
    if (facets.isNull())
    {
      if (bits == 0) return ok;
      if (bits == DISABLED) return disabled;
      if (bits == FAULT) return fault;
      if (bits == DOWN) return down;
      if (bits == ALARM) return alarm;
      if (bits == STALE) return stale;
      if (bits == OVERRIDDEN) return overridden;
      if (bits == NULL) return nullStatus;
      if (bits == UNACKED_ALARM) return unackedAlarm;
    }
    return new BStatus(bits, facets);
  }

  /**
   * The status with the given bits set, other bits and facets kept.
   */
  public static final BStatus make(BStatus s, int bits)
  {
    return make(s, bits, true);
  }

  /**
   * The status with the given bits set or cleared, other bits and facets kept.
   */
  public static final BStatus make(BStatus s, int bits, boolean set)
  {
    // Set ORs the mask in and clear ANDs out its complement; for example bits 0x12 (fault,stale)
    // with STALE cleared gives 0x02.
    return make(set ? (s.bits | bits) : (s.bits & ~bits), s.getFacets());
  }

  /**
   * The status with its null bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeNull(BStatus s, boolean isNull)
  {
    return make(s, NULL, isNull);
  }

  /**
   * The status with its down bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeDown(BStatus s, boolean down)
  {
    return make(s, DOWN, down);
  }

  /**
   * The status with its fault bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeFault(BStatus s, boolean fault)
  {
    return make(fault ? (s.bits | FAULT) : (s.bits & ~FAULT), s.facets);
  }

  /**
   * The status with its disabled bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeDisabled(BStatus s, boolean disabled)
  {
    return make(disabled ? (s.bits | DISABLED) : (s.bits & ~DISABLED), s.facets);
  }

  /**
   * A status reports itself.
   */
  public BStatus getStatus() { return this; }

  /**
   * The status with its stale bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeStale(BStatus s, boolean stale)
  {
    return make(s, STALE, stale);
  }

  /**
   * The status with its alarm bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeAlarm(BStatus s, boolean alarm)
  {
    return make(s, ALARM, alarm);
  }

  /**
   * The status with its unackedAlarm bit set or cleared, other bits and facets kept.
   */
  public static final BStatus makeUnackedAlarm(BStatus s, boolean unacked)
  {
    return make(s, UNACKED_ALARM, unacked);
  }

  /**
   * The status with the boolean facet of that name set to the value, bits kept.
   */
  public static final BStatus make(BStatus s, String facetName, boolean value)
  {
    // Bits are kept and the facets are rebuilt from s's facets plus this boolean.
    return make(s.bits, BFacets.make(s.facets, facetName, javax.baja.sys.BBoolean.make(value)));
  }

  /** The boolean facet of that name, or def. */
  public final boolean getb(String facetName, boolean def) { return facets.getb(facetName, def); }

  private BStatus(int bits, BFacets facets)
  {
    this.bits = bits;
    this.facets = facets;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final int getBits() { return bits; }

  /**
   * Never null: make turns a null facets argument into BFacets.NULL.
   */
  public final BFacets getFacets() { return facets; }

  /**
   * Ok means none of disabled, fault, down, alarm, stale or null.
   */
  public final boolean isOk() { return (bits & (DISABLED|FAULT|DOWN|ALARM|STALE|NULL)) == 0; }

  /**
   * Valid means none of disabled, fault, down, stale or null.
   */
  public final boolean isValid() { return (bits & (DISABLED|FAULT|DOWN|STALE|NULL)) == 0; }

  public final boolean isDisabled() { return (bits & DISABLED) != 0; }
  public final boolean isFault() { return (bits & FAULT) != 0; }
  public final boolean isDown() { return (bits & DOWN) != 0; }
  public final boolean isAlarm() { return (bits & ALARM) != 0; }
  public final boolean isStale() { return (bits & STALE) != 0; }
  public final boolean isOverridden() { return (bits & OVERRIDDEN) != 0; }
  public final boolean isNull() { return (bits & NULL) != 0; }
  public final boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  /**
   * The foreground colour (a gx:Color) that shows this status, of its
   * highest priority bit (disabled, fault, down, alarm, stale,
   * overridden); def when no bit asks for one or gx is not installed.
   */
  public BObject getForegroundColor(BObject def) { return statusColor(0, def); }

  /**
   * The background colour (a gx:Color) that shows this status, as for
   * getForegroundColor.
   */
  public BObject getBackgroundColor(BObject def) { return statusColor(1, def); }

  /**
   * which is 0 for foreground and 1 for background, picking column 1 or 2 of STATUS_COLORS.
   */
  private BObject statusColor(int which, BObject def)
  {
    for (int i=0; i<STATUS_COLORS.length; ++i)
    {
      // The first row whose bit is set wins, so with disabled and fault both set the disabled
      // colours are used; null and unackedAlarm have no row and give def.
      if ((bits & ((Integer)STATUS_COLORS[i][0]).intValue()) == 0) continue;
      String c = (String)STATUS_COLORS[i][which+1];
      try
      {
        // gx:Color is looked up by type name; if it cannot be found or decoded, def is returned
        // instead of an exception.
        return ((javax.baja.sys.BSimple)Sys.getType("gx:Color").getInstance()).decodeFromString(c);
      }
      catch (Exception e)
      {
        return def;
      }
    }
    return def;
  }

  /**
   * Rows are in priority order; each row holds the bit mask, the foreground and the background
   * colour.
   */
  private static final Object[][] STATUS_COLORS =
  {
    { Integer.valueOf(DISABLED),   "#ff888888", "#ffd3d3d3" },
    { Integer.valueOf(FAULT),      "#ff000000", "#ffffaa26" },
    { Integer.valueOf(DOWN),       "#ff000000", "#ffffff00" },
    { Integer.valueOf(ALARM),      "#ffffffff", "#ffff0000" },
    { Integer.valueOf(STALE),      "#ff000000", "#ffd2b48c" },
    { Integer.valueOf(OVERRIDDEN), "#ff000000", "#ffd6b8ff" },
  };

////////////////////////////////////////////////////////////////
// BBitString
////////////////////////////////////////////////////////////////

  // an ordinal is the mask of its status bit (DISABLED .. UNACKED_ALARM), as bit strings' are
  public final boolean getBit(int ordinal) { return isOrdinal(ordinal) && (bits & ordinal) != 0; }

  /**
   * An unknown tag makes tagToOrdinal throw IllegalArgumentException.
   */
  public final boolean getBit(String tag) { return getBit(tagToOrdinal(tag)); }

  public final int[] getOrdinals()
  {
    int[] ords = new int[TAGS.length];
    // Ordinals are the bit masks 1, 2, 4 .. 0x80, not indexes.
    for (int i = 0; i < ords.length; ++i) ords[i] = 1 << i;
    return ords;
  }

  /**
   * True only for a single defined bit: a power of two no larger than 0x80, so 0 and combined
   * masks such as 0x03 are rejected.
   */
  public final boolean isOrdinal(int ordinal) { return ordinal > 0 && ordinal <= UNACKED_ALARM && (ordinal & (ordinal-1)) == 0; }

  public final String getTag(int ordinal)
  {
    if (!isOrdinal(ordinal)) throw new IllegalArgumentException(String.valueOf(ordinal));
    // The bit's position picks its tag: 0x10 has four trailing zeros, giving TAGS[4], "stale".
    return TAGS[Integer.numberOfTrailingZeros(ordinal)];
  }

  public final String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

  public final BBitString getInstance(int[] ordinals)
  {
    int b = 0;
    for (int i = 0; i < ordinals.length; ++i)
    {
      if (!isOrdinal(ordinals[i])) throw new IllegalArgumentException(String.valueOf(ordinals[i]));
      b |= ordinals[i];
    }
    // The facets of this status carry over to the new one.
    return make(b, facets);
  }

  public final boolean isTag(String tag)
  {
    for (int i = 0; i < TAGS.length; ++i)
      if (TAGS[i].equals(tag)) return true;
    return false;
  }

  public final int tagToOrdinal(String tag)
  {
    for (int i = 0; i < TAGS.length; ++i)
      if (TAGS[i].equals(tag)) return 1 << i;
    throw new IllegalArgumentException(tag);
  }

  public final boolean isEmpty() { return bits == 0; }

  public final String getEmptyTag() { return "ok"; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() { return bits ^ facets.hashCode(); }

  public final boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BStatus)) return false;
    BStatus that = (BStatus)obj;
    // Facets count: the same bits with different facets are not equal.
    return that.bits == bits && that.facets.equals(facets);
  }

  /**
   * The tags of the set bits joined by ',', or "ok".
   */
  public final String toString(Context cx)
  {
    // Only the bits are shown; encodeToString also adds the facets.
    return bitsToString();
  }

  private String bitsToString()
  {
    // No bits set reads as "ok", the empty tag.
    if (bits == 0) return getEmptyTag();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < TAGS.length; ++i)
    {
      // Tags follow bit order, so 0x12 gives "fault,stale".
      if ((bits & (1 << i)) == 0) continue;
      if (s.length() > 0) s.append(',');
      s.append(TAGS[i]);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Written as the bits in one int and the facets' string encoding.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(bits);
    out.writeUTF(facets.encodeToString());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    int b = in.readInt();
    BFacets f = (BFacets)BFacets.NULL.decodeFromString(in.readUTF());
    try
    {
      // Bits outside ALL_BITS read from the stream are reported as an IOException, like other
      // decode failures.
      return make(b, f);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public final String encodeToString()
    throws IOException
  {
    // The ';' and facets are added only when there are facets, so a status without facets reads
    // like toString.
    if (facets.isNull()) return bitsToString();
    return bitsToString() + ';' + facets.encodeToString();
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    BFacets f = BFacets.NULL;
    // Everything after the first ';' is facets; the part before it is the bit tags.
    int semi = s.indexOf(';');
    if (semi >= 0)
    {
      f = (BFacets)BFacets.NULL.decodeFromString(s.substring(semi + 1));
      s = s.substring(0, semi);
    }

    int b = 0;
    // "ok" means no bits; any other text is tags separated by ','.
    if (!s.equals(getEmptyTag()))
    {
      StringTokenizer st = new StringTokenizer(s, ",");
      while (st.hasMoreTokens())
      {
        // Tags are trimmed, so "fault, stale" parses too; an unknown tag is an IOException.
        String tag = st.nextToken().trim();
        if (!isTag(tag)) throw new IOException("Invalid status: " + s);
        b |= tagToOrdinal(tag);
      }
    }
    return make(b, f);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  private final int bits;
  private final BFacets facets;

  /**
   * The shared constants are built with the constructor, not make, since make itself returns them.
   */
  public static final BStatus ok           = new BStatus(0, BFacets.NULL);
  public static final BStatus disabled     = new BStatus(DISABLED, BFacets.NULL);
  public static final BStatus fault        = new BStatus(FAULT, BFacets.NULL);
  public static final BStatus down         = new BStatus(DOWN, BFacets.NULL);
  /** The background colour (a gx:Color) that shows the down status. */
  public static final BObject downBg       = down.getBackgroundColor(null);
  public static final BStatus alarm        = new BStatus(ALARM, BFacets.NULL);
  public static final BStatus stale        = new BStatus(STALE, BFacets.NULL);
  public static final BStatus overridden   = new BStatus(OVERRIDDEN, BFacets.NULL);
  public static final BStatus nullStatus   = new BStatus(NULL, BFacets.NULL);
  public static final BStatus unackedAlarm = new BStatus(UNACKED_ALARM, BFacets.NULL);

  /**
   * The default is ok: no bits and no facets.
   */
  public static final BStatus DEFAULT = ok;

  public static final Type TYPE = Sys.loadType(BStatus.class);
}
