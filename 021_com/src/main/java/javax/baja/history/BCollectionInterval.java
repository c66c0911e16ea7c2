/*
 * An immutable value that says how a history collects: at a regular BRelTime interval, or
 * irregularly, in which case the interval has no meaning. Five regular constants are prebuilt.
 * make returns one of them only when handed the very same BRelTime object, and otherwise an
 * interned new instance; makeIrregular, decode and decodeFromString also intern what they build.
 * equals and the cached hash both use the irregular flag and the interval. The binary and string
 * encodings carry the flag first and the interval second.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BCollectionInterval describes how a HistoryConfig is being filled with data.
 */
public final class BCollectionInterval
  extends BSimple
{                                                                 

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Regular interval of 1 minute.
   */
  public static final BCollectionInterval REGULAR_1_MIN = 
    new BCollectionInterval(BRelTime.MINUTE);

  /**
   * Regular interval of 5 minutes.
   */
  public static final BCollectionInterval REGULAR_5_MIN = 
    new BCollectionInterval(BRelTime.makeMinutes(5));

  /**
   * Regular interval of 15 minutes.
   */
  public static final BCollectionInterval REGULAR_15_MIN = 
    new BCollectionInterval(BRelTime.makeMinutes(15));

  /**
   * Regular interval of 30 minutes.
   */
  public static final BCollectionInterval REGULAR_30_MIN = 
    new BCollectionInterval(BRelTime.makeMinutes(30));

  /**
   * Regular interval of 1 hour.
   */
  public static final BCollectionInterval REGULAR_1_HOUR = 
    new BCollectionInterval(BRelTime.makeHours(1));

  /**
   * Irregular interval.
   */
  public static final BCollectionInterval IRREGULAR = makeIrregular();

  /**
   * Default collection interval is REGULAR_1_MIN
   */
  public static final BCollectionInterval DEFAULT = REGULAR_1_MIN;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private BCollectionInterval(BRelTime interval)
  {
    // Sets hashCode to -1, the marker that the hash is not computed yet. The default interval is
    // replaced on the next line.
    initDefaults();
    this.irregular = false;
    this.interval = interval;
  }

  /**
   * Make with a regular interval.
   */
  public static final BCollectionInterval make(BRelTime interval)
  {
    // Compares by reference with ==, so only the exact BRelTime object held by a constant matches.
    // An equal but distinct object, such as a fresh five-minute BRelTime, falls through to the
    // interned path below.
    if      (interval == REGULAR_1_MIN.getInterval()) return REGULAR_1_MIN;
    else if (interval == REGULAR_5_MIN.getInterval()) return REGULAR_5_MIN;
    else if (interval == REGULAR_15_MIN.getInterval()) return REGULAR_15_MIN;
    else if (interval == REGULAR_30_MIN.getInterval()) return REGULAR_30_MIN;
    else if (interval == REGULAR_1_HOUR.getInterval()) return REGULAR_1_HOUR;

    // Interning lets equal values made repeatedly share one instance.
    return (BCollectionInterval)new BCollectionInterval(interval).intern();      
  }

  /**
   * Make an irregular interval.
   */
  public static final BCollectionInterval makeIrregular()
  {
    // The one-minute interval only fills the field. Because equals also compares the interval, a
    // decoded irregular value with a different interval is not equal to IRREGULAR.
    BCollectionInterval i = new BCollectionInterval(BRelTime.MINUTE);
    i.irregular = true;
    return (BCollectionInterval)i.intern();      
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Returns if this is an irregular interval. */
  public final boolean isIrregular() { return irregular; }

  /**
   * Get the interval.  This value is undefined if irregular
   * is true.  Otherwise it defines how often the collection
   * is configured.
   */
  public final BRelTime getInterval() { return interval; }

////////////////////////////////////////////////////////////////
// BSimple overrides
////////////////////////////////////////////////////////////////
 
  public final int hashCode()
  {
    // The hash is computed lazily on first use. A result that happens to be -1 is recomputed on
    // each call, with the same value.
    if (hashCode == -1)
    {
      // Trace for an irregular value: 23 + 1 = 24, then 24 * 37 = 888 plus the interval's hash.
      // The last step XORs the high 32 bits of the long into the low 32.
      long result = 23;
      result = result + (irregular ? 1 : 0);
      result = result * 37 + interval.hashCode();
      hashCode = (int)(result >>> 32) ^ (int)result;
    }
    return hashCode;
  } 
  
  public final Type getType() { return TYPE; }
  
  public final boolean equals(Object that)
  {                 
    // instanceof also returns false for null, so equals(null) is false.
    if (!(that instanceof BCollectionInterval)) return false;
    
    boolean equal = false;
    
    BCollectionInterval thatInt = (BCollectionInterval)that;
    if ((this.irregular == thatInt.irregular) &&
        (this.interval.equals(thatInt.interval))) equal = true;
    
    return equal;
  }
  
  public final void encode(DataOutput out)
    throws IOException
  {
    // Writes the flag before the interval; decode reads them in that same order.
    out.writeBoolean(irregular);
    interval.encode(out);
  }
  
  public final BObject decode(DataInput in) throws IOException
  { 
    boolean irregular = in.readBoolean();
    // decode is an instance method, so BRelTime.DEFAULT serves as the object to call it on.
    BRelTime interval = (BRelTime)BRelTime.DEFAULT.decode(in);
    BCollectionInterval ri = new BCollectionInterval(interval); 
    ri.irregular = irregular;
    // Returns an interned instance, not one of the constants, even when the value matches one.
    return ri.intern();
  }
  
  public final String encodeToString()
  {
    StringBuffer s = new StringBuffer(16);
    // A regular interval encodes as "false:" followed by BRelTime's own string form. An irregular
    // one starts with "true:".
    s.append(irregular ? "true" : "false").append(':');
    s.append(interval.encodeToString());
    return s.toString();
  }
  
  public final BObject decodeFromString(String str) throws IOException
  {    
    // Splits at the first colon. Text with no colon gives pos -1, and substring then throws
    // StringIndexOutOfBoundsException. Anything other than exactly "true" before the colon decodes
    // as regular.
    int pos = str.indexOf(':');
    boolean irregular = str.substring(0, pos).equals("true");
    BRelTime interval = (BRelTime)BRelTime.DEFAULT.decodeFromString(str.substring(pos + 1));
    BCollectionInterval v = new BCollectionInterval(interval); 
    v.irregular = irregular;
    return v.intern();
  }

  public final String toString(Context cx)
  {
    // Irregular values show the "irregular" text from the history lexicon; regular ones show the
    // interval's own display text.
    if (irregular) return Lexicon.make("history").getText("irregular"); 
    return interval.toString(cx);
  }

////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////// 

  private boolean irregular;
  private BRelTime interval;
  /**
   * -1 means not yet computed; see hashCode.
   */
  private int hashCode;
  
  private final void initDefaults()
  {
    this.interval = BRelTime.DEFAULT;
    this.hashCode = -1;
  }
  
////////////////////////////////////////////////////////////////  
// Type
//////////////////////////////////////////////////////////////// 
  
  public static final Type TYPE = Sys.loadType(BCollectionInterval.class);
  
}
