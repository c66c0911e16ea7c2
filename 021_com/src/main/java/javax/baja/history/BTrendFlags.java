package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendFlags are the bits a trend record carries about how it was collected: start of a
 * collection run, out of order, hidden, modified. String form: the set tags joined by commas.
 */
public final class BTrendFlags
  extends BSimple
{
  public static final int START        = 0x01;
  public static final int OUT_OF_ORDER = 0x02;
  public static final int HIDDEN       = 0x04;
  public static final int MODIFIED     = 0x08;

  private static final int[] BITS = { START, OUT_OF_ORDER, HIDDEN, MODIFIED };
  private static final String[] TAGS = { "start", "outOfOrder", "hidden", "modified" };

  public static BTrendFlags make(int bits)
  {
    // Only the low 8 bits are kept, as encode writes one byte; make(0x101) equals make(0x01).
    bits &= 0xFF;
    // All-clear flags always share the DEFAULT instance.
    if (bits == 0) return DEFAULT;
    return new BTrendFlags(bits);
  }

  private BTrendFlags(int bits)
  {
    this.bits = bits;
  }

  public int getBits() { return bits; }

  /** True if every bit of the given mask is set. */
  public boolean getBit(int mask) { return (bits & mask) == mask; }

  /** Return flags with the bits of the mask set or cleared. */
  public BTrendFlags set(int mask, boolean on)
  {
    // Returns new flags; this instance is never changed.
    return make(on ? (bits | mask) : (bits & ~mask));
  }

  public boolean isStart() { return getBit(START); }
  public boolean isOutOfOrder() { return getBit(OUT_OF_ORDER); }
  public boolean isHidden() { return getBit(HIDDEN); }
  public boolean isModified() { return getBit(MODIFIED); }

  /** The tag of the flag of the given mask (e.g. "start" for START), null for any other mask. */
  public String getTag(int mask)
  {
    // Only a single-flag mask has a tag; a combined mask such as START | HIDDEN gives null.
    for (int i = 0; i < BITS.length; ++i) if (BITS[i] == mask) return TAGS[i];
    return null;
  }

  public int hashCode() { return bits; }

  public boolean equals(Object o)
  {
    return (o instanceof BTrendFlags) && ((BTrendFlags)o).bits == bits;
  }

  public String toString(Context cx)
  {
    String s = encodeToString();
    // No flags show as "{}"; START | MODIFIED shows as "{start,modified}".
    return s.length() == 0 ? "{}" : "{" + s + "}";
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeByte(bits);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readUnsignedByte());
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    // Tags are written in BITS order; bits 0x10 to 0x80 have no tag and are left out of the string
    // form.
    for (int i = 0; i < BITS.length; ++i)
    {
      if ((bits & BITS[i]) == 0) continue;
      if (s.length() > 0) s.append(',');
      s.append(TAGS[i]);
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    int b = 0;
    String t = s.trim();
    // Braces are stripped so the toString form parses back as well.
    if (t.startsWith("{") && t.endsWith("}")) t = t.substring(1, t.length() - 1);
    if (t.length() == 0) return DEFAULT;
    String[] parts = t.split(",");
    outer:
    for (int p = 0; p < parts.length; ++p)
    {
      for (int i = 0; i < TAGS.length; ++i)
        if (TAGS[i].equals(parts[p].trim())) { b |= BITS[i]; continue outer; }
      // An unknown or empty part, as in "start,,hidden", fails the whole parse.
      throw new IOException("Invalid trend flag: " + parts[p]);
    }
    return make(b);
  }

  public static final BTrendFlags DEFAULT = new BTrendFlags(0);
  public static final BTrendFlags start = new BTrendFlags(START);
  public static final BTrendFlags outOfOrder = new BTrendFlags(OUT_OF_ORDER);
  public static final BTrendFlags hidden = new BTrendFlags(HIDDEN);
  public static final BTrendFlags modified = new BTrendFlags(MODIFIED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendFlags.class);

  private final int bits;
}
