package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmPriorities holds the priority (0..255, lower is more urgent) an alarm
 * class gives to each transition: toOffnormal, toFault, toNormal and toAlert.
 */
public final class BAlarmPriorities
  extends BSimple
{
  public static final int MIN = 0;
  public static final int MAX = 255;

  public static BAlarmPriorities make(int toOffnormal, int toFault, int toNormal, int toAlert)
  {
    check(toOffnormal); check(toFault); check(toNormal); check(toAlert);
    // Interned, so equal priority sets share one instance.
    return (BAlarmPriorities)new BAlarmPriorities(toOffnormal, toFault, toNormal, toAlert).intern();
  }

  private static void check(int p)
  {
    // Every factory path comes through here, so decode and decodeFromString also reject values
    // outside 0..255.
    if (p < MIN || p > MAX) throw new IllegalStateException("Priority out of range " + MIN + ".." + MAX + ": " + p);
  }

  private BAlarmPriorities(int o, int f, int n, int a)
  {
    this.toOffnormal = o;
    this.toFault = f;
    this.toNormal = n;
    this.toAlert = a;
  }

  public int getToOffnormal() { return toOffnormal; }
  public int getToFault()     { return toFault; }
  public int getToNormal()    { return toNormal; }
  public int getToAlert()     { return toAlert; }

  /**
   * The priority of a transition into the given source state.
   */
  public int getPriority(BSourceState state)
  {
    switch (state.getOrdinal())
    {
      case BSourceState.OFFNORMAL: return toOffnormal;
      case BSourceState.FAULT:     return toFault;
      case BSourceState.ALERT:     return toAlert;
      // NORMAL, and any ordinal not listed above, uses toNormal.
      default:                     return toNormal;
    }
  }

  /**
   * Each value fits in a byte, so the shifts keep the four apart; for example, 1,2,3,4 hashes to
   * 0x01020304.
   */
  public int hashCode() { return (toOffnormal << 24) ^ (toFault << 16) ^ (toNormal << 8) ^ toAlert; }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BAlarmPriorities)) return false;
    BAlarmPriorities p = (BAlarmPriorities)obj;
    return p.toOffnormal == toOffnormal && p.toFault == toFault && p.toNormal == toNormal && p.toAlert == toAlert;
  }

  public void encode(DataOutput out) throws IOException
  {
    // writeByte keeps the low 8 bits and decode reads them back unsigned, so 0..255 round-trips;
    // for example, 200 is written as byte -56 and read back as 200.
    out.writeByte(toOffnormal); out.writeByte(toFault); out.writeByte(toNormal); out.writeByte(toAlert);
  }

  public BObject decode(DataInput in) throws IOException
  {
    // The read order must match encode.
    return make(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
  }

  public String encodeToString()
  {
    return toOffnormal + " " + toFault + " " + toNormal + " " + toAlert;
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      StringTokenizer st = new StringTokenizer(s);
      // Expects four numbers separated by whitespace. A missing token, a non-number or an
      // out-of-range value each become an IOException. Extra tokens are ignored.
      return make(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                  Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid alarm priorities: " + s);
    }
  }

  public String toString(Context cx)
  {
    return "toOffnormal=" + toOffnormal + " toFault=" + toFault + " toNormal=" + toNormal + " toAlert=" + toAlert;
  }

  /**
   * Least urgent for every transition. It is built directly, not through make.
   */
  public static final BAlarmPriorities DEFAULT = new BAlarmPriorities(255, 255, 255, 255);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPriorities.class);

  private final int toOffnormal;
  private final int toFault;
  private final int toNormal;
  private final int toAlert;
}
