/*
 * Holds a schedule period (a start time, an end time and a bitmask of weekdays) and turns it into
 * display text and a binary form. Display text comes in two modes, chosen by whether the public
 * lex field is set: with a Lexicon, dates use its date pattern and locale and the words come from
 * lexicon keys; without one, dates are built from the default locale's short month names and the
 * words are fixed English. End dates can be shown one millisecond early, so an end that falls
 * exactly at midnight belongs to the day before. save and load write and read the same three
 * values in the same order.
 */
package com.tridium.eas.api;

import com.tridium.eas.util.LexiconUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

public abstract class Period
{
  /**
   * Each weekday is one bit, so daysOfWeek can hold any set of days, and the includeX methods test
   * a single bit.
   */
  public static final int SUNDAY    = 1;
  public static final int MONDAY    = 2;
  public static final int TUESDAY   = 4;
  public static final int WEDNESDAY = 8;
  public static final int THURSDAY  = 16;
  public static final int FRIDAY    = 32;
  public static final int SATURDAY  = 64;

  /**
   * All seven bits are set, giving 1+2+4+8+16+32+64 = 127.
   */
  public static final int EVERY_DAY = SUNDAY + MONDAY + TUESDAY + WEDNESDAY +
    THURSDAY + FRIDAY + SATURDAY;

  /**
   * These are day counts for January through December with February at 28, so leap years are not
   * taken into account.
   */
  public static final int[] MONTH_DAYS =
    {31,28,31,30,31,30,31,31,30,31,30,31};

  /**
   * This is 24*60*60*1000 = 86,400,000. The L suffixes keep the product in long arithmetic.
   */
  public static final long MILLIS_PER_DAY = 24L*60L*60L*1000L;
  public static final long MILLIS_PER_HOUR = 60L*60L*1000L;


  public Period()
  {
  }

  public Period(EasLocalTime startTime, EasLocalTime endTime, int daysOfWeek)
  {
    this.startTime = startTime;
    this.endTime   = endTime;
    this.daysOfWeek = daysOfWeek;
  }
  
  public Period(EasLocalTime startTime, EasLocalTime endTime, int daysOfWeek, Lexicon lex)
  {
    this.startTime = startTime;
    this.endTime   = endTime;
    this.daysOfWeek = daysOfWeek;
    this.lex        = lex;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////

  public EasLocalTime getStartTime() { return this.startTime; }

  public void setStartTime(EasLocalTime startTime)
  {
    this.startTime = startTime;
  }

  public long getStartTimeMillis(BTimeZone timeZone)
  {
    return getStartTime().getTimestamp(timeZone);
  }

  public String getFullStartString()
  {
    return formatLexiconFull(startTime, false);
  }

  public String getStartTimeString()
  {
    return formatTime(startTime);
  }

  public String getStartDateString() 
  {
    return formatLexiconDate(startTime, false);    
  }
 
  public EasLocalTime getEndTime() { return this.endTime; }

  public void setEndTime(EasLocalTime endTime)
  {
    this.endTime = endTime;
  }

  public long getEndTimeMillis(BTimeZone timeZone)
  {
    return getEndTime().getTimestamp(timeZone);
  }

  public String getFullEndString()
  {
    return formatLexiconFull(endTime, true);
  }

  public String getEndTimeString()
  {
    return formatTime(endTime);
  }

  public String getEndDateString()
  {
    return formatLexiconDate(endTime, true);    
  }
  
  /**
   * Returns a String containing a date range for this period. If the 
   * range is all one day then return one date, otherwise return the range,
   * e.g. 20 Jun 2000 to 30 Jun 2000
   * */
  public String getDateRangeString() 
  {
    // Both dates are formatted before they are compared, so equality means the two dates look the
    // same in the output rather than that the two times are equal. Because the end date is
    // formatted one millisecond early when a lexicon is set, a period that runs from midnight to
    // the next midnight prints as a single date.
    String startDate = getStartDateString();
    String endDate = getEndDateString();    
    if (startDate.equals(endDate)) 
      return startDate;
    else 
    {
      // With a lexicon the joining word comes from the "to" key; without one it is the literal
      // English word.
      if (lex!=null)
      return startDate+" "+lex.getText("to")+" "+endDate;
      else 
       return startDate+" to "+endDate;
    }
  }
  
  public int getDaysOfWeek() { return this.daysOfWeek; }

  public boolean includeSunday() { return (getDaysOfWeek() & SUNDAY) != 0; }

  public boolean includeMonday() { return (getDaysOfWeek() & MONDAY) != 0; }

  public boolean includeTuesday() { return (getDaysOfWeek() & TUESDAY) != 0; }

  public boolean includeWednesday()
  { return (getDaysOfWeek() & WEDNESDAY) != 0; }

  public boolean includeThursday()
  { return (getDaysOfWeek() & THURSDAY) != 0; }

  public boolean includeFriday() { return (getDaysOfWeek() & FRIDAY) != 0; }

  public boolean includeSaturday() { return (getDaysOfWeek() & SATURDAY) != 0; }
  
  
  
  
  
  ///////////////////////////////////////////////////////////////////////////
  // Formatting
  ///////////////////////////////////////////////////////////////////////////

  private static DateFormatSymbols m_dfs;

  /**
   * The month value is used directly as an index into the short month names, so it is treated as
   * zero-based. For example, day 5 with month 5 gives "5 ", then the sixth short month name, then
   * a space and the year. The symbols are created on the first call and reused after that.
   */
  public static String formatDate(EasLocalTime time)
  {
    if (m_dfs == null)
      m_dfs = new DateFormatSymbols();

    StringBuffer buffer = new StringBuffer(11);
    buffer.append(time.getDay());

    buffer.append(' ');
    buffer.append(m_dfs.getShortMonths()[time.getMonth()]);

    buffer.append(' ');
    buffer.append(time.getYear());

    return buffer.toString();
  }
  
  public String formatLexiconDate(EasLocalTime time, boolean asEndDate)
  {
    StringBuffer buffer = new StringBuffer();
    if (lex != null)
    {
      Date date = time.getDate(BTimeZone.getLocal());
      // Taking one millisecond off makes an end time of exactly midnight display as the previous
      // day. Any other end time keeps its own day unless it is within the first millisecond of
      // that day.
      if (asEndDate)
        date = new Date(date.getTime()-1);
      SimpleDateFormat sdf;
      try {
        // The pattern comes from the lexicon's "defaultDateFormat" key. If building the formatter
        // throws for any reason, the fixed pattern "d MMM yyyy" is used with the same locale
        // instead.
        sdf = new SimpleDateFormat(lex.getText("defaultDateFormat"), LexiconUtil.getLocale(lex));
      } catch (Exception e) {
        e.printStackTrace();
        sdf = new SimpleDateFormat("d MMM yyyy", LexiconUtil.getLocale(lex));
      }
      buffer.append(sdf.format(date));
    }
    else
    {
      // This branch ignores asEndDate, so without a lexicon the end date is never shifted.
      if (m_dfs == null)
        m_dfs = new DateFormatSymbols();
      
      buffer.append(time.getDay());  
      buffer.append(' ');
      buffer.append(m_dfs.getShortMonths()[time.getMonth()]);
      buffer.append(' ');
      buffer.append(time.getYear());
    }
    return buffer.toString();
  }

  /**
   * The hour is not padded but the minute is padded to two digits. For example, 9 and 5 give
   * "9:05", and 14 and 30 give "14:30".
   */
  public static String formatTime(EasLocalTime time)
  {
    StringBuffer buffer = new StringBuffer(5);

    buffer.append(time.getHour());

    buffer.append(':');

    int minute = time.getMinute();
    if (minute < 10)
      buffer.append('0');
    buffer.append(minute);

    return buffer.toString();
  }

  public static String formatFull(EasLocalTime time)
  {
    StringBuffer buffer = new StringBuffer(18);

    buffer.append(formatDate(time));

    buffer.append(", ");

    buffer.append(formatTime(time));

    return buffer.toString();
  }
  
  /**
   * Only the date part can be shifted by asEndDate; the time part is always the real time. So an
   * end at midnight shows the previous day's date followed by "0:00".
   */
  public String formatLexiconFull(EasLocalTime time, boolean asEndDate)
  {
    StringBuffer buffer = new StringBuffer();
      
    buffer.append(formatLexiconDate(time, asEndDate));
    buffer.append(", ");
    buffer.append(formatTime(time));
    return buffer.toString();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Serialization
  ///////////////////////////////////////////////////////////////////////////

  public void save(DataOutput out) throws IOException
  {
    // The field order here is the wire format: start, end, then the weekday mask as a 4-byte int.
    // load reads them back in exactly this order.
    startTime.save(out);
    endTime.save(out);
    out.writeInt(getDaysOfWeek());
  }

  public void load(DataInput in) throws IOException, EasException
  {
     // New EasLocalTime objects are created before reading, so the time objects held before load
     // are replaced rather than changed.
     startTime = new EasLocalTime();
     startTime.load(in);
     endTime = new EasLocalTime();
     endTime.load(in);
     daysOfWeek = in.readInt();
  }
  
  public String toString()
  {
    StringBuffer result = new StringBuffer();

    String fullStart = getFullStartString();
    String fullEnd   = getFullEndString();

    result.append(fullStart);
    if (lex!=null)
    {
      // The end is shown only when its full text differs from the start. The weekday list always
      // follows, each day with a leading space, for example "( mon wed )", and it is "( )" when no
      // bits are set.
      if (!fullStart.equals(fullEnd)) 
        result.append(new StringBuffer().append(" ").append(lex.getText("to")).append(" ").toString())
              .append(fullEnd);
      
      result.append(" (");
      if (includeSunday())    result.append(new StringBuffer().append(" ").append(lex.getText("sunday.short")).toString());
      if (includeMonday())    result.append(new StringBuffer().append(" ").append(lex.getText("monday.short")).toString());
      if (includeTuesday())   result.append(new StringBuffer().append(" ").append(lex.getText("tuesday.short")).toString());
      if (includeWednesday()) result.append(new StringBuffer().append(" ").append(lex.getText("wednesday.short")).toString());
      if (includeThursday())  result.append(new StringBuffer().append(" ").append(lex.getText("thursday.short")).toString());
      if (includeFriday())    result.append(new StringBuffer().append(" ").append(lex.getText("friday.short")).toString());
      if (includeSaturday())  result.append(new StringBuffer().append(" ").append(lex.getText("saturday.short")).toString());
      result.append(" )");
    }
    else
    {
      if (!fullStart.equals(fullEnd))
        result.append(" to ").append(fullEnd);  
      
      result.append(" (");
      if (includeSunday())    result.append(" Sun");
      if (includeMonday())    result.append(" Mon");
      if (includeTuesday())   result.append(" Tue");
      if (includeWednesday()) result.append(" Wed");
      if (includeThursday())  result.append(" Thu");
      if (includeFriday())    result.append(" Fri");
      if (includeSaturday())  result.append(" Sat");
      result.append(" )");
    }
    
    return result.toString(); 
  }

  ///////////////////////////////////////////////////////////////////////////
  // Members
  ///////////////////////////////////////////////////////////////////////////

  private EasLocalTime startTime;
  private EasLocalTime endTime;
  private int daysOfWeek;
  /**
   * When this is null, every formatting method uses the fixed English text and the default-locale
   * month names.
   */
  public Lexicon lex;
}
