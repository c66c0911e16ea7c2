package javax.baja.chart;

/**
 * TrendFlags defines bit flags for the trendFlag int.
 *
 */
public class TrendFlags
{
  /** Initialized value */
  public static final int START = 1;    // 00000000 00000000 00000000 00000001
  /** Out of order */
  public static final int OUT_OF_ORDER = 2;  // 00000000 00000000 00000000 00000010
  /** Hidden */
  public static final int HIDDEN = 4;   // 00000000 00000000 00000000 00000100
  /** Record was modifified (edited) or overridden */
  public static final int MODIFIED = 8; // 00000000 00000000 00000000 00001000
  /** Value is interpolated value (a value that does NOT appear in the actual data table */
  public static final int INTERPOLATED = 16; // 00000000 00000000 00000000 00010000
  /**
   * Bits 32, 64 and 128 are reserved and have no test method here.
   */
  public static final int RESERVED_0 = 32; // 00000000 00000000 00000000 00100000
  public static final int RESERVED_1 = 64; // 00000000 00000000 00000000 01000000
  public static final int RESERVED_2 = 128; // 00000000 00000000 00000000 10000000

  // methods for detecting if specific bit is set.
  /**
   * Returns true if flag bit is set.
   */
  public static final boolean isStart(int flags)
  {
    boolean b = false;
    if ((flags & START) != 0) b = true;
    return b;
  }

  /**
   * Returns true if flag bit is set.
   */
  public static final boolean isOutOfOrder(int flags)
  {
    boolean b = false;
    if ((flags & OUT_OF_ORDER) != 0) b = true;
    return b;
  }

  /**
   * Returns true if flag bit is set.
   */
  public static final boolean isHidden(int flags)
  {
    boolean b = false;
    // HIDDEN is the only flag this package checks when building ranges; NumberToInt and
    // DataValueToInt also set it for interpolated rows.
    if ((flags & HIDDEN) != 0) b = true;
    return b;
  }

  /**
   * Returns true if flag bit is set.
   */
  public static final boolean isModified(int flags)
  {
    boolean b = false;
    if ((flags & MODIFIED) != 0) b = true;
    return b;
  }

  /**
   * Returns true if flag bit is set.
   */
  public static final boolean isInterpolated(int flags)
  {
    boolean b = false;
    if ((flags & INTERPOLATED) != 0) b = true;
    return b;
  }
}
