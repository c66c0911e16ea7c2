/*
 * Converts text from XML reply elements and device strings into Baja values: status booleans and
 * numerics, times, dates, months, weekdays and schedule usage. It also converts day and holiday
 * bit sets to and from fixed-width flag strings. The element getters look up a named child and
 * parse its first content node, returning the caller's default when the child is absent or does
 * not parse. The hide-property getters also set or clear bit 4 of a property's flags, depending on
 * whether the child was found. Most text parsers catch exceptions and return a fallback value
 * instead of throwing, and no state is kept between calls.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BHolidayBits;
import com.tridium.ak255.enums.BScheduleUsageEnum;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * ParseUtil provides static methods for parsing XML elements and
 * other text to Baja objects.
 */
public class ParseUtil
{
  /**
   * Returns the text of the first content node of the child named name; an absent child, or any
   * exception while reading that node, gives defValue.
   */
  public static String getStringElemValue(XElem elem, String name, String defValue)
  {
    XElem t = elem.elem(name);
    if (t == null) return defValue;
    try
    {
      return t.content(0).toString();
    }
    catch(Exception e) { return defValue; }
  }

  /**
   * Same lookup as getStringElemValue, then Long.parseLong; text such as "12a", or a value outside
   * long range, throws and gives defValue.
   */
  public static long getLongElemValue(XElem elem, String name, long defValue)
  {
    XElem t = elem.elem(name);
    if (t == null) return defValue;
    try
    {
      return Long.parseLong(t.content(0).toString());
    }
    catch(Exception e) { return defValue; }
  }

  /**
   * For int, text such as "3000000000" overflows, so parseInt throws and defValue is returned.
   */
  public static int getIntElemValue(XElem elem, String name, int defValue)
  {
    XElem t = elem.elem(name);
    if (t == null) return defValue;
    try
    {
      return Integer.parseInt(t.content(0).toString());
    }
    catch(Exception e) { return defValue; }
  }

  /**
   * Any nonzero integer counts as true, so "1" and "-5" give true and "0" gives false; text such
   * as "true" fails parseInt and gives defValue.
   */
  public static boolean getBooleanElemValue(XElem elem, String name, boolean defValue)
  {
    XElem t = elem.elem(name);
    if (t == null) return defValue;
    try
    {
      int value = Integer.parseInt(t.content(0).toString());
      return (value != 0);
    }
    catch(Exception e) { return defValue; }
  }

  /**
   * Joins two children: a month/day/two-digit-year date and an hour:minute time. "3/15/24" with
   * "14:05" gives 15 March 2024 at 14:05. A missing child, too few fields or a bad number gives
   * defValue.
   */
  public static BAbsTime getAbsTimeElemValue(XElem elem, String dname, String tname, BAbsTime defValue)
  {
    XElem date = elem.elem(dname);
    XElem time = elem.elem(tname);
    if (date == null || time == null) return defValue;

    try
    {
      String dateText[] = TextUtil.splitAndTrim(date.content(0).toString(), '/');
      String timeText[] = TextUtil.splitAndTrim(time.content(0).toString(), ':');

      int month   = Integer.parseInt(dateText[0]);
      int day     = Integer.parseInt(dateText[1]);
      // The year field is an offset from 2000, so "24" becomes 2024, while a four-digit "2024"
      // would become 4024.
      int year    = 2000+Integer.parseInt(dateText[2]);
      int hour    = Integer.parseInt(timeText[0]);
      int minute  = Integer.parseInt(timeText[1]);

      // BMonth.make takes a zero-based index, hence month-1: a month of 3 gives march.
      return BAbsTime.make(year, BMonth.make(month-1), day, hour, minute);
    }
    catch(Exception e) { return defValue; }
  }

  /**
   * Only the child lookup is guarded here; a number that does not parse is handled inside
   * parseEpochSeconds, which then returns defValue.
   */
  public static BAbsTime getEpochElemValue(XElem elem, String name, BAbsTime defValue, int gmthr, boolean dst)
  {
    XElem t = elem.elem(name);
    if (t == null) return defValue;
    return parseEpochSeconds(t.content(0).toString(), defValue, gmthr, dst);
  }

  /**
   * The text, or defValue as text when the child is absent, is parsed as an int, so an absent
   * child with defValue "7" gives 7 and also hides the property; text that does not parse gives 0,
   * not a default.
   */
  public static int getiElemHideProperty(XElem elem, String name, BComplex c, Property prop, String defValue)
  {
    int oi = 0;
    try { oi = Integer.parseInt(getElemHideProperty(elem, name, c, prop, defValue)); } catch(Exception ignored) {}
    return oi;
  }

  /**
   * A nonzero parsed value gives true; text that does not parse gives false.
   */
  public static boolean getbElemHideProperty(XElem elem, String name, BComplex c, Property prop, String defValue)
  {
    boolean ob = false;
    try
    {
      int ot = Integer.parseInt(getElemHideProperty(elem, name, c, prop, defValue));
      ob = (ot != 0);
    }
    catch(Exception ignored) {}
    return ob;
  }

  /**
   * Shows or hides prop on c by whether elem has the named child. An absent or unreadable child
   * sets bit 4 and returns defValue; a readable child clears bit 4 and returns its text. The
   * current flags are read first, so only bit 4 changes.
   */
  public static String getElemHideProperty(XElem elem, String name, BComplex c, Property prop, String defValue)
  {
    String  defText = defValue;
    XElem tElem = elem.elem(name);
    int flags = c.getFlags(prop);
    // 4 is the hidden flag
    if (tElem == null)
    {
      c.setFlags(prop, flags | 4);
      return defText;
    }
    try { defText = tElem.content(0).toString(); }
    catch( Exception e)
    {
      c.setFlags(prop, flags | 4);
      return defText;
    }
    // Clearing bit 4 makes a property hidden by an earlier reply visible again once the child
    // reappears.
    c.setFlags(prop, flags & ~4);
    return defText;
  }

  /**
   * A leading '*' sets down and leaves the value false; "On" in any case gives true. Any other
   * text must be an integer: only 1 gives true, "0" or "2" gives false, and text such as "Off"
   * sets fault.
   */
  public static BStatusBoolean parseBoolean(String s)
  {
    BStatusBoolean bsb = new BStatusBoolean();
    // *** is status down
    if (s.startsWith("*")) bsb.setStatusDown(true);
    // On
    else if (s.equalsIgnoreCase("On")) bsb.setValue(true);
    // 0 / 1
    else
    {
      try { bsb.setValue(Integer.parseInt(s) == 1 ? true : false); }
      catch(Exception e) { bsb.setStatusFault(true); }
    }
    return bsb;
  }

  /**
   * Only the first space-separated field is parsed, so "72.5 degF" gives 72.5; a leading '*' sets
   * down, and a field that does not parse sets fault; both keep the value 0.0.
   */
  public static BStatusNumeric parseNumeric(String s)
  {
    BStatusNumeric bsn = new BStatusNumeric(0.0);
    // *** is status down
    if (s.startsWith("*")) bsn.setStatusDown(true);
    // value is the first space separated field, eg. 0.0 degF
    else
    {
      String fields[] = TextUtil.splitAndTrim(s.trim(), ' ');
      try
      {
        double scale = Double.parseDouble(fields[0]);
        bsn.setValue(scale);
      }
      catch(Exception e) { bsn.setStatusFault(true); }
    }
    return bsn;
  }

  /**
   * Parses the first space-separated field, so "15 min" gives 15; any failure gives 0.
   */
  public static int parseInteger(String s)
  {
    String fields[] = TextUtil.splitAndTrim(s.trim(), ' ');
    int i = 0;
    try { i = Integer.parseInt(fields[0]); } catch(Exception e) {}
    return i;
  }

  /**
   * Uses text(0), not content(0) as the child getters do; any failure gives defValue.
   */
  public static String getXlmStringContent(XElem elem, String defValue)
  {
    try { return elem.text(0).toString(); } catch (Exception e) { return defValue; }
  }

  public static int getXlmIntContent(XElem elem, int defValue)
  {
    try { return Integer.parseInt(elem.text(0).toString()); } catch (Exception e) { return defValue; }
  }

  /**
   * Replaces each matching byte in place; the caller's array is changed and nothing is returned.
   */
  public static void replaceBytes(byte []b, byte oldVal, byte newVal)
  {
    for (int i=0; i<b.length; i++)
      if (b[i] == oldVal) b[i] = newVal;
  }

  /**
   * Matches three-letter abbreviations case-sensitively; any other text, such as "jan" or
   * "January", gives january.
   */
  public static BMonth parseMonth(String s)
  {
    BMonth m = BMonth.january;
    if (s.equals("Jan")) m = BMonth.january;
    else if (s.equals("Feb")) m = BMonth.february;
    else if (s.equals("Mar")) m = BMonth.march;
    else if (s.equals("Apr")) m = BMonth.april;
    else if (s.equals("May")) m = BMonth.may;
    else if (s.equals("Jun")) m = BMonth.june;
    else if (s.equals("Jul")) m = BMonth.july;
    else if (s.equals("Aug")) m = BMonth.august;
    else if (s.equals("Sep")) m = BMonth.september;
    else if (s.equals("Oct")) m = BMonth.october;
    else if (s.equals("Nov")) m = BMonth.november;
    else if (s.equals("Dec")) m = BMonth.december;
    return m;
  }

  /**
   * "First" to "Fourth" give 1 to 4 and "Last" gives 5; any other word gives 2.
   */
  public static int parseWeek(String s)
  {
    if (s.equals("First")) return 1;
    if (s.equals("Second")) return 2;
    if (s.equals("Third")) return 3;
    if (s.equals("Fourth")) return 4;
    if (s.equals("Last")) return 5;
    return 2;
  }

  /**
   * Case-sensitive abbreviations; any other text gives sunday.
   */
  public static BWeekday parseDay(String s)
  {
    if (s.equals("Sun")) return BWeekday.sunday;
    if (s.equals("Mon")) return BWeekday.monday;
    if (s.equals("Tue")) return BWeekday.tuesday;
    if (s.equals("Wed")) return BWeekday.wednesday;
    if (s.equals("Thu")) return BWeekday.thursday;
    if (s.equals("Fri")) return BWeekday.friday;
    if (s.equals("Sat")) return BWeekday.saturday;
    return BWeekday.sunday;
  }

  /**
   * Parses an optionally signed hours:minutes offset, so "-1:30" gives -90 minutes and "+0:45"
   * gives 45. Failure, including empty text where charAt(0) throws, prints the stack trace and
   * returns BRelTime.DEFAULT.
   */
  public static BRelTime parseRelTime(String pTime)
  {
    String sTime = pTime;
    try
    {
      boolean bNeg = false;
      if (sTime.charAt(0) == '+' || sTime.charAt(0) ==  '-')
      {
        bNeg = (sTime.charAt(0) == '-');
        // Trimming after the sign lets "- 1:30" parse as well.
        sTime = sTime.substring(1).trim();
      }
      String fields[] = TextUtil.splitAndTrim(sTime, ':');
      int mins = Integer.parseInt(fields[0]) * 60 + Integer.parseInt(fields[1]);

      if (bNeg) mins = -mins;
      return BRelTime.makeMinutes(mins);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return BRelTime.DEFAULT;
    }
  }

  /**
   * Accepts 24-hour "h:mm" or 12-hour text with AM/PM attached or spaced, so "2:05PM" gives 14:05
   * and "12:30 AM" gives 0:30. Seconds are always 0, and any failure gives midnight.
   */
  public static BTime parseTime(String sTime)
  {
    try
    {
      // changes time from AM or PM to " AM" " PM"
      int i = sTime.indexOf("AM");
      if (i > 0)
      {
        // The inserted space makes the marker its own field for the split below.
        if (sTime.charAt(i-1) != ' ') sTime = TextUtil.replace(sTime, "AM", " AM");
      }
      else
      {
        i = sTime.indexOf("PM");
        if (i > 0)
        {
        if (sTime.charAt(i-1) != ' ') sTime = TextUtil.replace(sTime, "PM", " PM");
        }
      }
      String fields[] = TextUtil.splitAndTrim(sTime.trim(), ' ');
      boolean hav = false;
      boolean pm = false;

      // if not 24 hr time
      if (fields.length > 1)
      {
        hav = true;
        // Any second field switches to 12-hour handling, but only an exact "PM" counts as
        // afternoon; any other second field is handled as AM.
        pm = (fields[1].equals("PM"));
      }
      String subfields[] = TextUtil.splitAndTrim(fields[0], ':');
      int hours = Integer.parseInt(subfields[0]);
      int minutes = Integer.parseInt(subfields[1]);
      // PM hours 1 to 11 gain 12 and 12 PM stays 12; 12 AM becomes 0.
      if (hav && pm && hours < 12) hours += 12;
      else if (hav && !pm && hours == 12) hours -= 12;

      return BTime.make(hours, minutes, 0);
    }
    catch(Exception e) { return BTime.MIDNIGHT;  }
  }

  /**
   * Needs at least 14 characters, the shortest the date and time layout is handled for here, such
   * as "1/2/24 3:04 PM". An AM/PM field adjusts the hour as parseTime does. Shorter or
   * bad input gives BAbsTime.NULL.
   */
  public static BAbsTime parseDateTime(String s)
  {
    if (s != null && s.length() >= 14)
    {
      try
      {
        // Splits into date, time and an optional marker; for the layout in the method comment, the
        // two-digit year 24 gives 2024 and 3 PM gives hour 15.
        String fields[] = TextUtil.splitAndTrim(s, ' ');
        String dfields[] = TextUtil.splitAndTrim(fields[0], '/');
        String tfields[] = TextUtil.splitAndTrim(fields[1], ':');
        int month   = Integer.parseInt(dfields[0]);
        int day     = Integer.parseInt(dfields[1]);
        int year    = 2000+Integer.parseInt(dfields[2]);
        int hour    = Integer.parseInt(tfields[0]);
        int minute  = Integer.parseInt(tfields[1]);
        if (fields.length > 2)
        {
          // The marker must already be a separate field: "3:04PM" leaves "04PM" as the minute
          // text, which fails parseInt and gives NULL.
          if (fields[2].equals("PM") && hour < 12) hour += 12;
          else if (fields[2].equals("AM") && hour == 12) hour -= 12;
        }

        return BAbsTime.make(year, BMonth.make(month-1), day, hour, minute);
      }
      catch(Exception e) { return BAbsTime.NULL; }
    }
    return BAbsTime.NULL;
  }

  /**
   * Applies no offset or DST shift and gives BAbsTime.NULL on failure.
   */
  public static BAbsTime parseEpochSeconds(String s)
  {
    return parseEpochSeconds(s, BAbsTime.NULL, 0, false);
  }

  /**
   * Multiplies the seconds by 1000 and subtracts gmthr times 60000 ms, so gmthr is taken as
   * minutes. When dst is set it subtracts one more hour, then builds the time in UTC. For example,
   * "3600" with gmthr 0 and dst true reaches 0 and gives NULL.
   */
  public static BAbsTime parseEpochSeconds(String s, BAbsTime defVal, int gmthr, boolean dst)
  {
    try
    {
      long t = Long.parseLong(s)*1000L;     // convert to millisecs
      // A zero or negative input, or a shift that brings the value to zero or below, gives NULL
      // instead of a time at or before the epoch.
      if (t <= 0L)
        return BAbsTime.NULL;               // in case of abstime 0

      t -= gmthr * 60000L;

      if (dst)
        t -= 3600000L;

      if (t <= 0L)
        return BAbsTime.NULL;               // in case of abstime 0

      BAbsTime a = BAbsTime.make(t, BTimeZone.UTC);
      return a;
    }
    catch(Exception e)
    {
      // Text that does not parse as a long prints the stack trace and gives defVal.
      e.printStackTrace();
      return defVal;
    }
  }

  /**
   * Takes the first '/' field, so "12/25" gives 12; any failure gives 0.
   */
  public static int parseHolidayMonth(String pHoliday)
  {
    try { return Integer.parseInt(TextUtil.splitAndTrim(pHoliday.trim(), '/')[0]); }
    catch(Exception e) { return 0; }
  }

  /**
   * Takes the second '/' field, so "12/25" gives 25; a missing day field gives 0.
   */
  public static int parseHolidayDay(String pHoliday)
  {
    try
    {
      return Integer.parseInt(TextUtil.splitAndTrim(pHoliday.trim(), '/')[1]);
    }
    catch(Exception e) { return 0; }
  }

  /**
   * Builds a date in the current year, so "12/25" gives 25 December of this year; any failure
   * gives NULL.
   */
  public static BAbsTime parseHoliday(String pHoliday)
  {
    try
    {
      String[] date = TextUtil.splitAndTrim(pHoliday.trim(), '/');
      int month = Integer.parseInt(date[0]);
      int day = Integer.parseInt(date[1]);
      return BAbsTime.make(BAbsTime.now().getYear(), BMonth.make(month-1), day);
    }
    catch (Exception e) { return BAbsTime.NULL; }
  }

  /**
   * Always seven characters: bit 1 gives S through bit 64 gives A, in the order S M T W R F A,
   * with a space for each clear bit. Bits value 5 gives S, space, T, then four spaces.
   */
  public static String encodeDaysOfWeek(BDaysOfWeekBits pDaysBits)
  {
    int i = pDaysBits.getBits();
    StringBuffer sb = new StringBuffer();
    if ((i & 1) != 0) sb.append('S'); else sb.append(' ');
    if ((i & 2) != 0) sb.append('M'); else sb.append(' ');
    if ((i & 4) != 0) sb.append('T'); else sb.append(' ');
    if ((i & 8) != 0) sb.append('W'); else sb.append(' ');
    if ((i & 16) != 0) sb.append('R'); else sb.append(' ');
    if ((i & 32) != 0) sb.append('F'); else sb.append(' ');
    if ((i & 64) != 0) sb.append('A'); else sb.append(' ');
    return sb.toString();
  }

  /**
   * Sets a bit for each letter found anywhere in the text, so order, spaces and repeats do not
   * matter; "SA" gives 1+64=65.
   */
  public static BDaysOfWeekBits parseDaysOfWeek(String pDaysBits)
  {
    int i = 0;
    if (pDaysBits.indexOf("S") >= 0) i++;
    if (pDaysBits.indexOf("M") >= 0) i += 2;
    if (pDaysBits.indexOf("T") >= 0) i += 4;
    if (pDaysBits.indexOf("W") >= 0) i += 8;
    if (pDaysBits.indexOf("R") >= 0) i += 16;
    if (pDaysBits.indexOf("F") >= 0) i += 32;
    if (pDaysBits.indexOf("A") >= 0) i += 64;
    return BDaysOfWeekBits.make(i);
  }

  /**
   * Always eight characters: bit 1 gives '1' through bit 128 gives '8', with a space for each
   * clear bit. Value 3 gives "12" followed by six spaces.
   */
  public static String encodeHolidays(BHolidayBits pHolidayBits)
  {
    int i = pHolidayBits.getBits();
    StringBuffer sb = new StringBuffer();
    if ((i & 1) != 0) sb.append('1'); else sb.append(' ');
    if ((i & 2) != 0) sb.append('2'); else sb.append(' ');
    if ((i & 4) != 0) sb.append('3'); else sb.append(' ');
    if ((i & 8) != 0) sb.append('4'); else sb.append(' ');
    if ((i & 16) != 0) sb.append('5'); else sb.append(' ');
    if ((i & 32) != 0) sb.append('6'); else sb.append(' ');
    if ((i & 64) != 0) sb.append('7'); else sb.append(' ');
    if ((i & 128) != 0) sb.append('8'); else sb.append(' ');
    return sb.toString();
  }

  /**
   * Sets a bit for each digit 1 to 8 present and ignores other characters, so "137" gives
   * 1+4+64=69.
   */
  public static BHolidayBits parseHolidayBits(String pHolidayBits)
  {
    int i = 0;
    if (pHolidayBits.indexOf("1") >= 0) i++;
    if (pHolidayBits.indexOf("2") >= 0) i += 2;
    if (pHolidayBits.indexOf("3") >= 0) i += 4;
    if (pHolidayBits.indexOf("4") >= 0) i += 8;
    if (pHolidayBits.indexOf("5") >= 0) i += 16;
    if (pHolidayBits.indexOf("6") >= 0) i += 32;
    if (pHolidayBits.indexOf("7") >= 0) i += 64;
    if (pHolidayBits.indexOf("8") >= 0) i += 128;
    return BHolidayBits.make(i);
  }

  /**
   * Matches exact, case-sensitive labels; any other text gives misc.
   */
  public static BScheduleUsageEnum parseScheduleUsage(String pUsage)
  {
    if (pUsage.equals("Misc")) return BScheduleUsageEnum.misc;
    if (pUsage.equals("Case Lighting")) return BScheduleUsageEnum.caseLighting;
    if (pUsage.equals("Night Setback")) return BScheduleUsageEnum.nightSetback;
    if (pUsage.equals("Shutdown")) return BScheduleUsageEnum.shutDown;
    if (pUsage.equals("Defrost")) return BScheduleUsageEnum.defrost;
    if (pUsage.equals("Coord Defrost")) return BScheduleUsageEnum.coordDefrost;
    return BScheduleUsageEnum.misc;
  }
}
