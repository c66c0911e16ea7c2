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

/**
 * BSampleRate is how often a live chart samples a point: automatically (as its history
 * extension collects), on change of value, or at a fixed period. String form: "auto", "cov" or
 * the period in milliseconds.
 */
public final class BSampleRate
  extends BSimple
{
  private static final int AUTO_MODE = 0;
  private static final int COV_MODE = 1;
  private static final int FIXED_MODE = 2;

  public static BSampleRate makeAuto() { return AUTO; }

  public static BSampleRate makeCov() { return COV; }

  /** A fixed sampling period. */
  public static BSampleRate make(BRelTime period)
  {
    // Null, zero or negative periods are rejected, so a fixed rate always has a period of at least
    // 1 ms.
    if (period == null || period.getMillis() <= 0) throw new IllegalArgumentException("period must be positive: " + period);
    return new BSampleRate(FIXED_MODE, period);
  }

  private BSampleRate(int mode, BRelTime value)
  {
    this.mode = mode;
    this.value = value;
  }

  public boolean isAuto() { return mode == AUTO_MODE; }
  public boolean isCov() { return mode == COV_MODE; }

  /** The fixed period, or BRelTime.DEFAULT for auto and change of value. */
  public BRelTime getValue() { return value; }

  /**
   * AUTO and COV both hold BRelTime.DEFAULT, so only the mode tells them apart in hashCode and
   * equals.
   */
  public int hashCode() { return mode * 31 + value.hashCode(); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BSampleRate)) return false;
    BSampleRate x = (BSampleRate)o;
    return mode == x.mode && value.equals(x.value);
  }

  public String toString(Context cx)
  {
    if (mode == AUTO_MODE) return "auto";
    // The display text differs from the encoded "cov", and decodeFromString does not accept it.
    if (mode == COV_MODE) return "change of value";
    return value.toString(cx);
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    if (mode == AUTO_MODE) return "auto";
    if (mode == COV_MODE) return "cov";
    // A fixed rate encodes as its period in milliseconds, e.g. 5 seconds as "5000".
    return String.valueOf(value.getMillis());
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals("auto")) return AUTO;
    if (s.equals("cov")) return COV;
    try
    {
      // Other text must be a positive count of milliseconds; "0", "-5" or "abc" end as an
      // IOException.
      return make(BRelTime.make(Long.parseLong(s)));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid sample rate: " + s);
    }
  }

  public static final BSampleRate AUTO = new BSampleRate(AUTO_MODE, BRelTime.DEFAULT);
  public static final BSampleRate COV = new BSampleRate(COV_MODE, BRelTime.DEFAULT);
  /**
   * Declared after AUTO so that it is not null when the class initializes.
   */
  public static final BSampleRate DEFAULT = AUTO;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSampleRate.class);

  private final int mode;
  private final BRelTime value;
}
