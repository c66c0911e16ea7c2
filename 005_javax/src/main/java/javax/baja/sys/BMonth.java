package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * BMonth is the enumeration of the months of the year; january has
 * ordinal 0, as in java.util.Calendar.
 */
public final class BMonth
  extends BFrozenEnum
{

  /**
   * These are the ordinals. They must stay 0 to 11 in calendar order, because MONTHS is indexed by
   * them.
   */
  public static final int JANUARY   = 0;
  public static final int FEBRUARY  = 1;
  public static final int MARCH     = 2;
  public static final int APRIL     = 3;
  public static final int MAY       = 4;
  public static final int JUNE      = 5;
  public static final int JULY      = 6;
  public static final int AUGUST    = 7;
  public static final int SEPTEMBER = 8;
  public static final int OCTOBER   = 9;
  public static final int NOVEMBER  = 10;
  public static final int DECEMBER  = 11;

  public static final BMonth january   = new BMonth(JANUARY);
  public static final BMonth february  = new BMonth(FEBRUARY);
  public static final BMonth march     = new BMonth(MARCH);
  public static final BMonth april     = new BMonth(APRIL);
  public static final BMonth may       = new BMonth(MAY);
  public static final BMonth june      = new BMonth(JUNE);
  public static final BMonth july      = new BMonth(JULY);
  public static final BMonth august    = new BMonth(AUGUST);
  public static final BMonth september = new BMonth(SEPTEMBER);
  public static final BMonth october   = new BMonth(OCTOBER);
  public static final BMonth november  = new BMonth(NOVEMBER);
  public static final BMonth december  = new BMonth(DECEMBER);

  /**
   * Order must match the ordinals: make, next and previous index this array directly.
   */
  private static final BMonth[] MONTHS =
  {
    january, february, march, april, may, june,
    july, august, september, october, november, december
  };

  public final Type getType() { return TYPE; }

  /**
   * The month of the ordinal 0 (january) to 11 (december).
   */
  public static final BMonth make(int ordinal)
  {
    // Out-of-range ordinals throw InvalidEnumException rather than ArrayIndexOutOfBoundsException.
    // For example, 12 throws.
    if (ordinal < 0 || ordinal >= MONTHS.length) throw new InvalidEnumException(ordinal);
    return MONTHS[ordinal];
  }

  public static final BMonth make(String tag) { return (BMonth)january.getRange().get(tag); }

  /**
   * DEFAULT is january, ordinal 0.
   */
  public static final BMonth DEFAULT = january;
  public static final Type TYPE = Sys.loadType(BMonth.class);

  /**
   * Private, so the twelve constants are the only instances and == compares months.
   */
  private BMonth(int ordinal) { super(ordinal); }

  /**
   * The month number 1 (january) to 12 (december).
   */
  public final int getMonthOfYear() { return getOrdinal() + 1; }

  /**
   * The next month; december wraps to january.
   */
  public final BMonth next() { return MONTHS[(getOrdinal() + 1) % 12]; }

  /**
   * The month before this one (january is preceded by december).
   */
  public final BMonth previous() { return MONTHS[(getOrdinal() + 11) % 12]; }

  /**
   * Abbreviated display tag: the lexicon text of "tag.short", or else
   * the first three letters of the display tag.
   */
  public final String getShortDisplayTag(Context cx)
  {
    // Looks up the month's tag plus ".short" in the baja lexicon. A null result falls through to
    // truncation.
    String s = Lexicon.make("baja", cx).get(getTag() + ".short");
    if (s != null) return s;
    String d = getDisplayTag(cx);
    // A display tag of nine letters yields its first three. One of three letters or fewer is
    // returned whole.
    return d.length() > 3 ? d.substring(0, 3) : d;
  }

}
