package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * BWeekday is the enumeration of the days of the week; sunday has
 * ordinal 0, one less than java.util.Calendar.DAY_OF_WEEK.
 */
public final class BWeekday
  extends BFrozenEnum
{

  public static final int SUNDAY    = 0;
  public static final int MONDAY    = 1;
  public static final int TUESDAY   = 2;
  public static final int WEDNESDAY = 3;
  public static final int THURSDAY  = 4;
  public static final int FRIDAY    = 5;
  public static final int SATURDAY  = 6;

  public static final BWeekday sunday    = new BWeekday(SUNDAY);
  public static final BWeekday monday    = new BWeekday(MONDAY);
  public static final BWeekday tuesday   = new BWeekday(TUESDAY);
  public static final BWeekday wednesday = new BWeekday(WEDNESDAY);
  public static final BWeekday thursday  = new BWeekday(THURSDAY);
  public static final BWeekday friday    = new BWeekday(FRIDAY);
  public static final BWeekday saturday  = new BWeekday(SATURDAY);

  /**
   * Indexed by ordinal, so the order must match the constants above; make(int) reads by position.
   */
  private static final BWeekday[] DAYS =
  {
    sunday, monday, tuesday, wednesday, thursday, friday, saturday
  };

  public final Type getType() { return TYPE; }

  /**
   * The weekday of the ordinal 0 (sunday) to 6 (saturday).
   */
  public static final BWeekday make(int ordinal)
  {
    // Out-of-range ordinals, negative or 7 and up, throw rather than wrap.
    if (ordinal < 0 || ordinal >= DAYS.length) throw new InvalidEnumException(ordinal);
    return DAYS[ordinal];
  }

  /**
   * The range is shared by all seven days, so any instance serves for the lookup.
   */
  public static final BWeekday make(String tag) { return (BWeekday)sunday.getRange().get(tag); }

  /**
   * The day after this one (saturday is followed by sunday).
   */
  public final BWeekday next() { return make((getOrdinal() + 1) % 7); }

  /**
   * The day before this one (sunday is preceded by saturday).
   */
  public final BWeekday previous() { return make((getOrdinal() + 6) % 7); }

  /**
   * The first day of the week in the locale of the context's language
   * (the default locale without one).
   */
  public static final BWeekday getFirstDayOfWeek(Context cx)
  {
    java.util.Locale locale = java.util.Locale.getDefault();
    // A language stored with an underscore, as "en_GB", becomes the hyphen form "en-GB" that
    // forLanguageTag reads.
    if (cx != null && cx.getLanguage() != null) locale = java.util.Locale.forLanguageTag(cx.getLanguage().replace('_', '-'));
    // Calendar numbers days 1 (SUNDAY) to 7 (SATURDAY); a first day of MONDAY, 2, gives ordinal 1.
    return make(java.util.Calendar.getInstance(locale).getFirstDayOfWeek() - 1);
  }

  public static final BWeekday DEFAULT = sunday;
  public static final Type TYPE = Sys.loadType(BWeekday.class);

  private BWeekday(int ordinal) { super(ordinal); }

  /**
   * Abbreviated display tag: the lexicon text of "tag.short", or else
   * the first three letters of the display tag.
   */
  public final String getShortDisplayTag(Context cx)
  {
    String s = Lexicon.make("baja", cx).get(getTag() + ".short");
    if (s != null) return s;
    String d = getDisplayTag(cx);
    // A display tag of three letters or fewer is returned whole, so substring never runs past its
    // end.
    return d.length() > 3 ? d.substring(0, 3) : d;
  }

}
