package com.tridium.timezone;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneException;

/**
 * This class does NOT attempt to code or generate time zone date                                                               <BR>
 * representations in many possible permutations.                                                                               <BR>
 * This class supports ONLY the following:                                                                                      <BR>
 *     times of day HH, HH:MM, HH:MM:SS, HH:MM:SS.SSS                                                                           <BR>
 *     Along with const (Jan, Feb ... Dec) to look up the actual month                                                          <BR>
 *     Along with calendar (exact dates like 01, 02, ... )                                                                      <BR>
 *     Along with policy (first, second, ... last)                                                                              <BR>
 *     Along with days of the week (Sun, Mon ...)                                                                               <BR>
 *     Along with year (-1 for annual) or a 4 digit year 1991                                                                   <BR>
 * Or it can be any combination of all of this                                                                                  <BR>
 * WARNING: Generating annual dates!!                                                                                           <BR>
 *  the class assumes that anytime year is defined (non -1) it is an absolute date and NOT annual                               <BR>
 * FACT:                                                                                                                        <BR>
 *  leap years are divisible by 4 EXCEPT centuries, which must be divisible by 400 (to be a leap year)                          <BR>
 * In addition to all of the above, the class also is able to understand dates that are not simply exact dates,               <BR>
 *  for instance the first Sunday of a month or the last Friday of a month.  This occurs usually only for annual date sets,     <BR>
 *  and comparing 2 dates--one having an exact calendar date and the other not (or vice versa)                                   <BR>
 *  In that case, the non-exact calendar date has to be converted to a specific date for the year it is being compared to       <BR>
 *  ONLY in that year.  This requires a comparison by year, rather than an absolute comparison                                   <BR>
 * <p>
 * Time policies: 0 = local wall time, 1 = local standard time, 2 = universal time.
 */
public final class HistoricalTimeZoneDate {
   
   /**
    * Codes match theTimeOfDayIsExpressedIn; any other value prints "Unknown".
    */
   public static final String timePolicyToString(short time)
   {
   	   switch (time)
   	   {
   	   	   case 2:    return "Coordinated Universal Time";
   	   	   case 1:    return "Standard Time";
   	   	   case 0:    return "Wall Time";
   	   	   default: return "Unknown";	
   	   }
   }

public static final HistoricalTimeZoneDate make()
{
   return (makeFromEpochMillis(System.currentTimeMillis()));
}

/**
 * Each field is read in UTC, so the time policy is universal (2) whatever the default zone is. The
 * year is cast to short.
 */
public static final HistoricalTimeZoneDate makeFromEpochMillis(long utcMillis)
{
   HistoricalTimeZoneDate r = new HistoricalTimeZoneDate();    
   
   Calendar cal = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
   cal.clear();
   cal.setTimeInMillis(utcMillis);
   
   r.theYear = (short) cal.get(Calendar.YEAR);
   r.theMonth = BMonth.make((short) cal.get(Calendar.MONTH));
   r.theDay = HistoricalTimeZoneDay.makeExactDay((short) cal.get(Calendar.DAY_OF_MONTH));
   r.theTimeOfDay = BTime.make(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
   r.theTimeOfDayIsExpressedIn = 2; // universal time
   return r;
}

/**
 * Stores the given objects as they are, without copying them, so callers sharing a day or month
 * object share any later changes to it.
 */
public static final HistoricalTimeZoneDate make(short year, BMonth month , HistoricalTimeZoneDay day, BTime time, short timePolicy)
{
   HistoricalTimeZoneDate daTimeZoneDate = new HistoricalTimeZoneDate();
   
   daTimeZoneDate.theYear = year;
   daTimeZoneDate.theMonth = month;
   daTimeZoneDate.theDay = day;
   daTimeZoneDate.theTimeOfDay = time;
   daTimeZoneDate.theTimeOfDayIsExpressedIn = timePolicy;
   
   return daTimeZoneDate;
}


public final void update(short year, BMonth month , HistoricalTimeZoneDay day, BTime time, short timePolicy)
{
   theYear = year;
   theMonth = month;
   theDay = day;
   theTimeOfDay = time;
   theTimeOfDayIsExpressedIn = timePolicy;
}

public final void update(HistoricalTimeZoneDate htzd)
{
   update(htzd.theYear, htzd.theMonth, htzd.theDay, htzd.theTimeOfDay, htzd.theTimeOfDayIsExpressedIn);
}

public static final HistoricalTimeZoneDate makeMinimumDate()
{
   // Same values as START_OF_TIME: January 1 of MIN_YEAR at midnight, wall time.
   return (make((short) HistoricalTimeZone.MIN_YEAR, BMonth.january, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT, (short) 0));
}

public static final HistoricalTimeZoneDate makeMaximumDate()
{
   // Same values as END_OF_TIME: the last millisecond of December 31 of MAX_YEAR, wall time.
   return (make((short) HistoricalTimeZone.MAX_YEAR, BMonth.december, HistoricalTimeZoneDay.LAST_DAY_OF_YEAR, BTime.make(23 /* hour */, 59 /* min */, 59 /* sec */, 999 /* msec */), (short) 0));
}

public static final HistoricalTimeZoneDate makeYearStart(short year)
{
   return (make(year, BMonth.january, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT, (short) 0));
}

public static final HistoricalTimeZoneDate makeYearEnd(short year)
{
   return (make(year, BMonth.december, HistoricalTimeZoneDay.LAST_DAY_OF_YEAR, BTime.make(23, 59, 59, 999), (short) 0));
}

public static final HistoricalTimeZoneDate makeYearMonthStart(short year, BMonth month)
{
   // FIRST_DAY_OF_YEAR is an exact day 1, so this is the first day of any month.
   return (make(year, month, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT, (short) 0));
}

public static final HistoricalTimeZoneDate makeYearMonthEnd(short year, BMonth month)
{
   // daysInMonth is indexed by BMonth ordinal 0 to 11, and February is bumped in leap years. For
   // example, February 2000 ends on day 29, while February 1900 and February 2023 end on day 28.
   short daysInThisMonth = daysInMonth[month.getOrdinal()];
   if (month.equals(BMonth.february) && isLeapYear(year)) daysInThisMonth++;
   return (make(year, month, HistoricalTimeZoneDay.makeExactDay(daysInThisMonth), BTime.make(23, 59, 59, 999), (short) 0));
}

public static final HistoricalTimeZoneDate makeYearMonthDayStart(short year, BMonth month, short day) throws TimeZoneException
{
   short daysInThisMonth = daysInMonth[month.getOrdinal()];
   if (month.equals(BMonth.february) && isLeapYear(year)) daysInThisMonth++;
   // Day 0 and negative days are not rejected here; only days past the month's length throw.
   if (day > daysInThisMonth) throw new TimeZoneException("ERROR: Requested an invalid day of the month.");
   return (make(year, month, HistoricalTimeZoneDay.makeExactDay(day), BTime.MIDNIGHT, (short) 0));
}

public static final HistoricalTimeZoneDate makeYearMonthDayEnd(short year, BMonth month, short day) throws TimeZoneException
{
   short daysInThisMonth = daysInMonth[month.getOrdinal()];
   if (month.equals(BMonth.february) && isLeapYear(year)) daysInThisMonth++;
   if (day > daysInThisMonth) throw new TimeZoneException("ERROR: Requested an invalid day of the month.");
   return (make(year, month, HistoricalTimeZoneDay.makeExactDay(day), BTime.make(23, 59, 59, 999), (short) 0));
}

public static final HistoricalTimeZoneDate makeAnnualDate(BMonth month , HistoricalTimeZoneDay day, BTime time, short timePolicy)
{
   return (make(ANNUAL, month, day, time, timePolicy));
}

public static final HistoricalTimeZoneDate makeAnnualDate()
{
   return (makeAnnualDate(BMonth.january, HistoricalTimeZoneDay.makeExactDay((short) 1), BTime.MIDNIGHT, (short) 0));
}

public final boolean equals(Object theObject)
{
   // Two dates are equal only when year, month, day rule, time and policy all match. An annual
   // date never equals a dated one, even if they resolve to the same instant.
   if (this == theObject) return true;
   if (!(theObject instanceof HistoricalTimeZoneDate)) return false;
   HistoricalTimeZoneDate htzdTheObject = (HistoricalTimeZoneDate) theObject;
   boolean isEqual = false;
   if (theYear == htzdTheObject.theYear &&
       theMonth.equals(htzdTheObject.theMonth) &&
       theDay.equals(htzdTheObject.theDay) &&
       theTimeOfDay.equals(htzdTheObject.theTimeOfDay) && 
       theTimeOfDayIsExpressedIn == htzdTheObject.theTimeOfDayIsExpressedIn)
      isEqual = true;
   return isEqual;
}

public final String toString()
{
   // Exact days print the month first, e.g. "March 2, 2001". Rule days print the rule first, e.g.
   // "Last Sunday in March", so that "in" from the day's own text reads correctly.
   if (theDay.getDayExpressedAs() == 0 && theDay.getCalendarDay() != 0) // exact calendar day
      if (theYear == ANNUAL) // annual date
         return (new StringBuffer("Annually on the ").append(theMonth.toString()).append(' ').append(theDay.toString()).append(" at ").append(theTimeOfDay.encodeToString()).append(' ').append(timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
      else
         return (new StringBuffer().append(theMonth.toString()).append(' ').append(theDay.toString()).append(", ").append(theYear).append(" at ").append(theTimeOfDay.encodeToString()).append(' ').append(timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
      else
      if (theYear == ANNUAL) // annual date
         return (new StringBuffer("Annually on the ").append(theDay.toString()).append(' ').append(theMonth.toString()).append(" at ").append(theTimeOfDay.encodeToString()).append(' ').append(timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
      else
         return (new StringBuffer().append(theDay.toString()).append(' ').append(theMonth.toString()).append(", ").append(theYear).append(" at ").append(theTimeOfDay.encodeToString()).append(' ').append(timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
}

/**
 * Fills this date from up to three tokens and returns the same tokenizer, left just after the last
 * token it consumed, so the caller can keep reading the line.
 */
public final StringTokenizer makeHistoricalTimeZoneDateFromString(StringTokenizer daTokenizer)
{
   this.theMonth = BMonth.january;
   this.theTimeOfDay = BTime.DEFAULT;
   this.theDay = HistoricalTimeZoneDay.make();

   this.theTimeOfDayIsExpressedIn = 0;
   short phase = 0;
   String token = null;
   // The phase is incremented before it is tested, so at most three tokens are read: month, day,
   // then time. The year is never read here, so theYear keeps its previous value.
   while ((daTokenizer.hasMoreTokens()) && (++phase < 4))
   {
     token = daTokenizer.nextToken();
     // The first token starting with "#" ends the date without being used. Any fields not yet read
     // keep the defaults set above.
     if (!token.startsWith("#")) // not a comment
    {
      switch (phase)
         {
         case 3: {    // do the time value
                      // decode the string
          boolean isZGStandard = false; // 's' suffix: standard time
          boolean isZULocal = false; // 'u', 'z' or 'g' suffix: universal time
          // The suffix sets the policy: "s" gives standard time (1); "u", "z" or "g" give
          // universal time (2); no suffix gives wall time (0). The suffix is removed before the
          // time is parsed.
          if (token.endsWith("s")) {isZGStandard = true; isZULocal = false; token = token.substring(0,token.length()-1);}
          else if (token.endsWith("u") || token.endsWith("z") || token.endsWith("g")) {isZGStandard = false; isZULocal = true; token = token.substring(0,token.length()-1);}
          else {isZGStandard = false; isZULocal = false;};
          long millisToSet = parseTime(token);
          // A time of "24:00" parses to exactly one day (86,400,000 ms), which is clamped to
          // 86,399,999 ms so the BTime stays inside the day as 23:59:59.999.
          if (millisToSet == 24*60*60*1000L) millisToSet = millisToSet - 1;
          theTimeOfDay = BTime.make(BRelTime.make(millisToSet));
          if (isZGStandard) theTimeOfDayIsExpressedIn = 1; else
          if (isZULocal) theTimeOfDayIsExpressedIn = 2;
          else theTimeOfDayIsExpressedIn = 0;
         }
         break;
         case 2: {    // do the day
                      // decode the string
          theDay = HistoricalTimeZoneDay.decodeFromString(token);
         }
         break;
         case 1: {    // handle the month
          // An unrecognised month token falls back to January rather than failing.
          if (token.equalsIgnoreCase("Jan") || token.equalsIgnoreCase("January")) theMonth = BMonth.january;
          else if (token.equalsIgnoreCase("Feb") || token.equalsIgnoreCase("February")) theMonth = BMonth.february;
          else if (token.equalsIgnoreCase("Mar") || token.equalsIgnoreCase("March")) theMonth = BMonth.march;
          else if (token.equalsIgnoreCase("Apr") || token.equalsIgnoreCase("April")) theMonth = BMonth.april;
          else if (token.equalsIgnoreCase("May") || token.equalsIgnoreCase("May")) theMonth = BMonth.may;
          else if (token.equalsIgnoreCase("Jun") || token.equalsIgnoreCase("June")) theMonth = BMonth.june;
          else if (token.equalsIgnoreCase("Jul") || token.equalsIgnoreCase("July")) theMonth = BMonth.july;
          else if (token.equalsIgnoreCase("Aug") || token.equalsIgnoreCase("August")) theMonth = BMonth.august;
          else if (token.equalsIgnoreCase("Sep") || token.equalsIgnoreCase("September")) theMonth = BMonth.september;
          else if (token.equalsIgnoreCase("Oct") || token.equalsIgnoreCase("October")) theMonth = BMonth.october;
          else if (token.equalsIgnoreCase("Nov") || token.equalsIgnoreCase("November")) theMonth = BMonth.november;
          else if (token.equalsIgnoreCase("Dec") || token.equalsIgnoreCase("December")) theMonth = BMonth.december;
          else theMonth = BMonth.january; // default
         }
         break;
         default:;
        }; // switch
     }
     else break; // a comment ends the date
    }; // while
   return daTokenizer;
   }

/**
 * Instances come from the static factories or the copy constructor.
 */
private HistoricalTimeZoneDate()
   {
   }

/**
 * Month, day and time are rebuilt rather than shared, so changes to the copy's day, such as those
 * made by convertToExactDate, do not reach the source.
 */
public HistoricalTimeZoneDate(HistoricalTimeZoneDate htzd)
   {
   this.theYear = htzd.theYear;
   this.theMonth = BMonth.make(htzd.theMonth.getOrdinal());
   this.theDay = new HistoricalTimeZoneDay(htzd.getTheDay());
   this.theTimeOfDay = BTime.make(htzd.theTimeOfDay.getHour(), htzd.theTimeOfDay.getMinute(), htzd.theTimeOfDay.getSecond(), htzd.theTimeOfDay.getMillisecond());
   this.theTimeOfDayIsExpressedIn = htzd.theTimeOfDayIsExpressedIn;
   }

public final HistoricalTimeZoneDate convertToExactDate() throws TimeZoneException
   {
      // Only on-or-after and on-or-before days are converted. Exact days, and nth-weekday days
      // whose calendarDay is 0, return this unchanged.
      if (this.theDay.getDayExpressedAs() != 0 && this.theDay.getCalendarDay() != 0)
      if (theYear == ANNUAL) throw new TimeZoneException("ERROR: Cannot convert annual date without year");
      else
         {
         Calendar cal = toGregorianCalendar(theYear);
         this.theYear = (short) cal.get(Calendar.YEAR);
         this.theMonth = BMonth.make(cal.get(Calendar.MONTH));
         // This writes into the day object this date holds, so anything else referring to the same
         // HistoricalTimeZoneDay sees the change. The date itself is also changed in place and
         // returned.
         this.theDay.dayExpressedAs = 0;
         this.theDay.calendarDay = (short) cal.get(Calendar.DAY_OF_MONTH);
         // DAY_OF_WEEK runs from 1 (Sunday) to 7, and BWeekday ordinals start at 0, hence the -1.
         this.theDay.dayOfWeek = BWeekday.make(cal.get(Calendar.DAY_OF_WEEK) - 1);
         this.theTimeOfDay = BTime.make(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
         }
      return this;
   }

/**
 * HH:MM:SS.SSS
 */
public static final long parseTime(String strTime)
   {
   int retVal = 0;
   short colonShort = 0;
   String hours = "0";
   String minutes = "0";
   String seconds = "0";
   String milliseconds = "0";
   if ((colonShort = (short) strTime.indexOf(":")) != -1)
      {
      hours = strTime.substring(0, colonShort);
      strTime = strTime.substring(colonShort+1, strTime.length());
      if ((colonShort = (short) strTime.indexOf(":")) != -1)
         {
         minutes = strTime.substring(0, colonShort);
         strTime = strTime.substring(colonShort+1, strTime.length());
         if ((colonShort = (short) strTime.indexOf(".")) != -1)
            {
            seconds = strTime.substring(0, colonShort);
            milliseconds = strTime.substring(colonShort+1, strTime.length());
            }
         else seconds = strTime;
         }
      else minutes = strTime;
      }
   else if (!strTime.equals("-")) // no ':' found, a "-" means no time and defaults to 0
           hours = strTime;
      
   // Each part is parsed as a plain integer, so "1:02:03.4" gives 3,600,000 + 120,000 + 3,000 + 4
   // = 3,723,004 ms, and "2:30" gives 9,000,000 ms. Non-numeric parts throw NumberFormatException.
   return Integer.parseInt(hours)*(60*60*1000L) + Integer.parseInt(minutes)*(60*1000L) + Integer.parseInt(seconds)*1000L + Integer.parseInt(milliseconds);
   }

private static final boolean isLeapYear(short year)
   {
   // Divisible by 4 and either not by 100 or by 400. For example, 2024 and 2000 are leap years,
   // while 1900 and 2023 are not.
   boolean isLeapYear = (((year % 4) == 0) 
                         &&
                        ((((year % 100) != 0) 
                          || 
                         ((year % 400) == 0)) ));
   return (isLeapYear);
   }
                  
/**
 * This method will convert an annual date to an absolute date for a specific 4 digit year.
 * @param year, an implementation specific year with value >= HistoricalTimeZone.MIN_YEAR && <= HistoricalTimeZone.MAX_YEAR
 * @return a new HistoricalTimeZoneDate altered to match the specified year
 * @throws TimeZoneException if this date is NOT an annual date (i.e. specifies a YEAR).
 * @see HistoricalTimeZone
 */
public final HistoricalTimeZoneDate convertAnnualDateForYear(short year) throws TimeZoneException
   {
   // Only annual dates, whose year is ANNUAL, may be converted. For dated input this throws
   // instead of returning a copy.
   if (this.theYear != ANNUAL) throw new TimeZoneException("ERROR: convertAnnualDateForYear cannot convert NON-ANNUAL dates");
   // The copy constructor gives the copy its own day object, so the in-place conversion below
   // leaves this annual date untouched.
   HistoricalTimeZoneDate htzd = new HistoricalTimeZoneDate(this);
   htzd.setTheYear(year);
   return (htzd.convertToExactDate());
   }

/**
 * Resolves this date's rule into a UTC calendar for the given year and sets the time fields from
 * theTimeOfDay. The year argument is used even when theYear holds an absolute year. The time
 * policy is not applied; the time fields are copied as they stand.
 */
public final Calendar toGregorianCalendar(short year)
   {
   Calendar gc = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
   gc.clear();
   gc.set(Calendar.YEAR, year);
   gc.set(Calendar.MONTH, theMonth.getOrdinal());
   // Non-lenient mode makes an out-of-range field, such as an exact day 30 in February, throw
   // IllegalArgumentException when a field is next read, instead of rolling over into the next
   // month.
   gc.setLenient(false);
   short dayExpressedAs = this.theDay.getDayExpressedAs();
   short calendarDay = this.theDay.getCalendarDay();
   
   if (dayExpressedAs == 0 && calendarDay != 0) // exact calendar day
      gc.set(Calendar.DAY_OF_MONTH, theDay.getCalendarDay());
      
   else if ((dayExpressedAs == 2 || dayExpressedAs == 1) && calendarDay != 0) // on or before / on or after
          {
           gc.set(Calendar.DAY_OF_MONTH, theDay.getCalendarDay());
           // Calendar numbers Sunday as 1, while BWeekday ordinals here start at 0 for Sunday,
           // hence the +1. For on or after (1) the loop steps forward and for on or before (2) it
           // steps back. For example, Sunday on or after 8 lands on day 8 to 14.
           while (gc.get(Calendar.DAY_OF_WEEK) != theDay.getDayOfWeek().getOrdinal()+1)
                 {
                 if (dayExpressedAs == 1) // on or after
                    gc.add(Calendar.DAY_OF_MONTH, 1);
                 else
                    gc.add(Calendar.DAY_OF_MONTH, -1);
                 }
          }
   else if (dayExpressedAs == 5 || dayExpressedAs == 4) // last weekday, the fifth is counted from the end too
           {
            // Codes 4 and 5 (fifth and last) both count back from the real last day of the month,
            // so a month with only four of that weekday yields its fourth one. getActualMaximum
            // gives 28 or 29 for February depending on the year, and 30 or 31 for other months.
            gc.set(Calendar.DAY_OF_MONTH, gc.getActualMaximum(Calendar.DAY_OF_MONTH));
            while (gc.get(Calendar.DAY_OF_WEEK) != theDay.getDayOfWeek().getOrdinal()+1)
               gc.add(Calendar.DAY_OF_MONTH, -1);
           }
        else
           {
            int minDay = 0;
            if (dayExpressedAs == 0) minDay = 1;
            else if (dayExpressedAs == 1) minDay = 8;
            else if (dayExpressedAs == 2) minDay = 15;
            else if (dayExpressedAs == 3) minDay = 22;                        
            gc.set(Calendar.DAY_OF_MONTH, minDay);
            // Nth-weekday rules count forward from the first day of their week of the month: first
            // starts at 1, second at 8, third at 15, fourth at 22. For example, the third Sunday
            // starts at day 15 and advances day by day until it reaches a Sunday, so it always
            // lands on day 15 to 21.
            while (gc.get(Calendar.DAY_OF_WEEK) != theDay.getDayOfWeek().getOrdinal()+1)
               gc.add(Calendar.DAY_OF_MONTH, 1);            
           }
   
   gc.set(Calendar.HOUR_OF_DAY, theTimeOfDay.getHour());
   gc.set(Calendar.MINUTE, theTimeOfDay.getMinute());
   gc.set(Calendar.SECOND, theTimeOfDay.getSecond());
   gc.set(Calendar.MILLISECOND, theTimeOfDay.getMillisecond());
   return gc;
   }

/**
 * Returns true when the two dates are far enough apart that their order is known without resolving
 * any weekday rule. It returns false when they are close enough that it depends on the year.
 */
public static final boolean canBeCompared(HistoricalTimeZoneDate htzdLeft, HistoricalTimeZoneDate htzdRight)
   {
   // Two dated values in different years always order by year alone.
   if (htzdLeft.theYear != ANNUAL && htzdRight.theYear != ANNUAL && htzdLeft.theYear != htzdRight.theYear) return (true); // absolute dates in different years
   
   if (htzdLeft.theMonth != htzdRight.theMonth)
      {
      // Months at least two apart cannot overlap, whatever the day rules resolve to.
      if (htzdLeft.theMonth.next() != htzdRight.theMonth
         && htzdRight.theMonth.next() != htzdLeft.theMonth) // at least 2 apart
         return (true);
      else  // the months are adjacent, e.g. Mar and April
         {
         // The months are adjacent and the left one comes first. An exact left day combined with a
         // rule on the right is only clear-cut away from the month boundary.
         boolean isLeft1 = (htzdLeft.theMonth.next() == htzdRight.theMonth);
         if (isLeft1)
           if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0 && htzdRight.theDay.dayExpressedAs == 1)
                   if (htzdLeft.theDay.calendarDay < 28 || htzdRight.theDay.calendarDay > 1) return (true);
                   else;
             else
           if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0 && htzdRight.theDay.dayExpressedAs == 2)
                   if (htzdLeft.theDay.calendarDay < 28 || htzdRight.theDay.calendarDay > 7) return (true);
                   else;
             else
           if (htzdRight.theDay.dayExpressedAs == 0 && htzdRight.theDay.calendarDay != 0
              && htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0)
                 if (htzdLeft.theDay.calendarDay < 28 && htzdRight.theDay.calendarDay > 1) return (true);
                 else;
           else;
            else  // the right month comes before the left month
           if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0
                    && htzdRight.theDay.dayExpressedAs == 1)
                   if (htzdRight.theDay.calendarDay < 21 || htzdLeft.theDay.calendarDay > 7) return (true);
                   else;
             else
           if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0
                    && htzdRight.theDay.dayExpressedAs == 2)
                   if (htzdRight.theDay.calendarDay < 28 || htzdLeft.theDay.calendarDay > 1) return (true);
                   else;
             else
           if (htzdRight.theDay.dayExpressedAs == 0 && htzdRight.theDay.calendarDay != 0
                    && htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0)
                   if (htzdRight.theDay.calendarDay < 28 && htzdLeft.theDay.calendarDay > 1) return (true);
                   else;
             else;
         // Adjacent months that meet none of the tests above are treated as not comparable.
         return false;
         }
      }
   else // the dates have the same month
        if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0 && htzdRight.theDay.dayExpressedAs == 1)
                   if (htzdLeft.theDay.calendarDay + 1 < htzdRight.theDay.calendarDay) return (true);
                   else if (htzdLeft.theDay.calendarDay > htzdRight.theDay.calendarDay + 8) return (true);
             else;
   // This also runs when the months differ only if no earlier return was taken. For an exact day
   // against an on-or-before day D, the test checks how far the exact day lies from D.
   if (htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0 && htzdRight.theDay.dayExpressedAs == 2)
                   if (htzdLeft.theDay.calendarDay - 1 > htzdRight.theDay.calendarDay) return (true);
                   else if (htzdLeft.theDay.calendarDay < htzdRight.theDay.calendarDay - 8) return (true);
             else;
   // Two exact days more than one day apart are comparable. Days next to each other or equal are
   // not, because the time policies may shift them across midnight.
   if (htzdRight.theDay.dayExpressedAs == 0 && htzdRight.theDay.calendarDay != 0 && htzdLeft.theDay.dayExpressedAs == 0 && htzdLeft.theDay.calendarDay != 0
      && Math.abs(htzdLeft.theDay.calendarDay - htzdRight.theDay.calendarDay) > 1) return (true);
   return false;
   }

public final boolean occursAfterAbsolute(HistoricalTimeZoneDate htzdOtherDate) throws TimeZoneException
   {
   // Two annual dates have no year to resolve their rules in, so the ForYear variants must be used
   // instead.
   if (this.theYear == ANNUAL && htzdOtherDate.theYear == ANNUAL)
      throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 annual dates, use occursAfterForYear instead");
   // Two dated values are ordered by year first. When either date is annual, the year is skipped
   // and the comparison falls through to the month.
   if (this.theYear != ANNUAL && htzdOtherDate.theYear != ANNUAL)
      if (this.theYear < htzdOtherDate.theYear) return (false); // this year before other year = ignore everything else
      else if (this.theYear > htzdOtherDate.theYear) return (true); // this year after other year = ignore rest
      else; // continue with month test
   // This point is reached only when the years are equal or at least one date is annual, so only
   // month and below decide the order.
   if (this.theMonth.getMonthOfYear() < htzdOtherDate.theMonth.getMonthOfYear()) return (false); // this month before other month = ignore rest
   else if (this.theMonth.getMonthOfYear() > htzdOtherDate.theMonth.getMonthOfYear()) return (true); // this month after other month = ignore rest
      else; // continue with day test

   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0 
      && htzdOtherDate.theDay.calendarDay != 0)
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false); // this day before other day = ignore rest
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (true); // this day after other day = ignore rest
      else // calendar day test
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            // The differing dates are printed to standard output before the exception is thrown.
            // Mixed policies are never converted, because the UTC or standard offset is not known
            // here.
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");
            }
         else
            return (this.theTimeOfDay.isAfter(htzdOtherDate.theTimeOfDay));
   else
      {/* does not have to occur after */};

   // An on-or-before day D resolves to a date from D-6 to D. An exact day after D is therefore
   // always later. An exact day more than 7 before D is always earlier. Days in between need the
   // rule resolved.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
      {
      if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (true); // this day after the other's on/before day, ignore time
      else if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (false);
         else; // continue with time test
      }
   else;

   // An on-or-after day D resolves to a date from D to D+6. An exact day more than 7 past D is
   // always later, and one before D is always earlier. Days in between need the rule resolved.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
      {
      if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (true); // this day more than a week after the other's on/after day, ignore time
      else if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false);
         else; // continue with time test
      }
   else;
         
   // An annual date borrows the other date's year so that both rules resolve in the same year.
   // Each non-exact side is turned into a calendar; an exact side is compared field by field.
   short thisYear = this.theYear;
   if (this.theYear == ANNUAL) thisYear = htzdOtherDate.theYear;
   boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
   boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
   Calendar thisCal = (convertThis)?toGregorianCalendar(thisYear):null;
   Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(thisYear):null;
   // continue like a couple of exact dates
   // compare for "non-identical" cases (precondition: 1 or more dates are non-exact 
   if (convertThis
      && convertOther) // now PRECONDITION has changed to: all non-exact   
      if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
         {
         System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
         throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");
         }
      else
         return (thisCal.after(otherCal));
   
   if (convertThis)
      // precondition: I am NOT exact, Other IS exact
      if (thisCal.get(Calendar.DAY_OF_MONTH) < htzdOtherDate.theDay.calendarDay) return (false);
      else if (thisCal.get(Calendar.DAY_OF_MONTH) > htzdOtherDate.theDay.calendarDay) return (true);
      else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
              {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently");
              }
           else
           if (thisCal.get(Calendar.HOUR_OF_DAY) < htzdOtherDate.theTimeOfDay.getHour()) return (false);
           else if (thisCal.get(Calendar.HOUR_OF_DAY) > htzdOtherDate.theTimeOfDay.getHour()) return (true);
           else if (thisCal.get(Calendar.MINUTE) < htzdOtherDate.theTimeOfDay.getMinute()) return (false);
           else if (thisCal.get(Calendar.MINUTE) > htzdOtherDate.theTimeOfDay.getMinute()) return (true);
           else if (thisCal.get(Calendar.SECOND) < htzdOtherDate.theTimeOfDay.getSecond()) return (false);
           else if (thisCal.get(Calendar.SECOND) > htzdOtherDate.theTimeOfDay.getSecond()) return (true);
           else if (thisCal.get(Calendar.MILLISECOND) > htzdOtherDate.theTimeOfDay.getMillisecond()) return (true);
               else return (false);
   else
      //  precondition: I am exact, Other is NOT exact
      if (this.theDay.calendarDay < otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
      else if (this.theDay.calendarDay > otherCal.get(Calendar.DAY_OF_MONTH)) return (true);
      else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
              {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursAfteAbsolute comparing 2 times expressed differently");
              }
           else
           if (this.theTimeOfDay.getHour() < otherCal.get(Calendar.HOUR_OF_DAY)) return (false);
           else if (this.theTimeOfDay.getHour() > otherCal.get(Calendar.HOUR_OF_DAY)) return (true);
           else if (this.theTimeOfDay.getMinute() < otherCal.get(Calendar.MINUTE)) return (false);
           else if (this.theTimeOfDay.getMinute() > otherCal.get(Calendar.MINUTE)) return (true);
           else if (this.theTimeOfDay.getSecond() < otherCal.get(Calendar.SECOND)) return (false);
           else if (this.theTimeOfDay.getSecond() > otherCal.get(Calendar.SECOND)) return (true);
           else if (this.theTimeOfDay.getMillisecond() > otherCal.get(Calendar.MILLISECOND)) return (true);
               else return (false);
   }

public final boolean occursBeforeAbsolute(HistoricalTimeZoneDate htzdOtherDate) throws TimeZoneException
   {
   if (this.theYear == ANNUAL && htzdOtherDate.theYear == ANNUAL)
      throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 annual dates, use occursAfterForYear instead");
   // This mirrors occursAfterAbsolute with the results swapped. A tie down to the millisecond
   // counts as not before.
   if (this.theYear != ANNUAL && htzdOtherDate.theYear != ANNUAL)
      if (this.theYear < htzdOtherDate.theYear) return (true); // this year before other year = ignore everything else
      else if (this.theYear > htzdOtherDate.theYear) return (false); // this year after other year = ignore rest
      else; // continue with month test
   if (this.theMonth.getMonthOfYear() < htzdOtherDate.theMonth.getMonthOfYear()) return (true); // this month before other month = ignore rest
   else if (this.theMonth.getMonthOfYear() > htzdOtherDate.theMonth.getMonthOfYear()) return (false); // this month after other month = ignore rest
      else; // continue with day test

   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0 
      && htzdOtherDate.theDay.calendarDay != 0)
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (true); // this day before other day = ignore rest
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false); // this day after other day = ignore rest
      else // calendar day test
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");
            }
         else
            return (this.theTimeOfDay.isBefore(htzdOtherDate.theTimeOfDay));
   else
      {/* does not have to occur before */};

   // An on-or-after day D resolves to D to D+6. An exact day before D is always earlier, and one
   // more than 7 past D is always later.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
      {
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (true); // this day before the other's on/after day, ignore time
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (false);
         else; // continue with time test
      }
   else;

   // An on-or-before day D resolves to D-6 to D. An exact day more than 7 before D is always
   // earlier, and one after D is always later.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
      {
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (true); // this day more than a week before the other's on/before day, ignore time
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false);
         else; // continue with time test
      }
   else;
         
   // we have ON/BEFORE/AFTER rules, handle it like exact dates
   short thisYear = this.theYear;
   if (this.theYear == ANNUAL) thisYear = htzdOtherDate.theYear;
   boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
   boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
   Calendar thisCal = (convertThis)?toGregorianCalendar(thisYear):null;
   Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(thisYear):null;
   // compare for "non-identical" cases (precondition: 1 or more dates are non-exact
   if (convertThis
      && convertOther) // now PRECONDITION has changed to: all non-exact
      if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
         {
         System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
         throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");
         }
      else
         return (thisCal.before(otherCal));
   
   if (convertThis)
      // precondition: I am NOT exact, Other IS exact
      if (thisCal.get(Calendar.DAY_OF_MONTH) < htzdOtherDate.theDay.calendarDay) return (true);
      else if (thisCal.get(Calendar.DAY_OF_MONTH) > htzdOtherDate.theDay.calendarDay) return (false);
      else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
              {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");
              }
           else
           if (thisCal.get(Calendar.HOUR_OF_DAY) < htzdOtherDate.theTimeOfDay.getHour()) return (true);
           else if (thisCal.get(Calendar.HOUR_OF_DAY) > htzdOtherDate.theTimeOfDay.getHour()) return (false);
           else if (thisCal.get(Calendar.MINUTE) < htzdOtherDate.theTimeOfDay.getMinute()) return (true);
           else if (thisCal.get(Calendar.MINUTE) > htzdOtherDate.theTimeOfDay.getMinute()) return (false);
           else if (thisCal.get(Calendar.SECOND) < htzdOtherDate.theTimeOfDay.getSecond()) return (true);
           else if (thisCal.get(Calendar.SECOND) > htzdOtherDate.theTimeOfDay.getSecond()) return (false);
           else if (thisCal.get(Calendar.MILLISECOND) < htzdOtherDate.theTimeOfDay.getMillisecond()) return (true);
               else return (false);
   else
   //  precondition: I am exact, Other is NOT exact
   if (this.theDay.calendarDay < otherCal.get(Calendar.DAY_OF_MONTH)) return (true);
   else if (this.theDay.calendarDay > otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
   else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
           {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently");
           }
        else
        if (this.theTimeOfDay.getHour() < otherCal.get(Calendar.HOUR_OF_DAY)) return (true);
        else if (this.theTimeOfDay.getHour() > otherCal.get(Calendar.HOUR_OF_DAY)) return (false);
        else if (this.theTimeOfDay.getMinute() < otherCal.get(Calendar.MINUTE)) return (true);
        else if (this.theTimeOfDay.getMinute() > otherCal.get(Calendar.MINUTE)) return (false);
        else if (this.theTimeOfDay.getSecond() < otherCal.get(Calendar.SECOND)) return (true);
        else if (this.theTimeOfDay.getSecond() > otherCal.get(Calendar.SECOND)) return (false);
        else if (this.theTimeOfDay.getMillisecond() < otherCal.get(Calendar.MILLISECOND)) return (true);
            else return (false);
   }

/**
 * True only when month, day and time all match after rules are resolved. Differing years or months
 * return false without any policy check.
 */
public final boolean occursOnAbsolute(HistoricalTimeZoneDate htzdOtherDate) throws TimeZoneException 
   {
   if (this.theYear == ANNUAL && htzdOtherDate.theYear == ANNUAL)
      throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 annual dates, use occursOnForYear instead");
   if (this.theYear != ANNUAL && htzdOtherDate.theYear != ANNUAL)
      if (this.theYear != htzdOtherDate.theYear) return (false); // different years = ignore everything else
      else; // continue with month test
   if (this.theMonth.getMonthOfYear() != htzdOtherDate.theMonth.getMonthOfYear()) return (false); // different months = ignore rest
   else; // continue with day test

   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0 
      && htzdOtherDate.theDay.calendarDay != 0)
      if (this.theDay.calendarDay != htzdOtherDate.theDay.calendarDay) return (false); // different days = ignore rest
      else
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");
            }
         else
            return (this.theTimeOfDay.equivalent(htzdOtherDate.theTimeOfDay));
   else
      {/* does not have to occur on */};

   // An exact day can equal an on-or-after day D only if it lies between D and D+7.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
      {
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false); // this day before the other's on/after day
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (false);
         else; // continue with time test
      }
   else;

   // An exact day can equal an on-or-before day D only if it lies between D-7 and D.
   if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
      {
      if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (false); // this day more than a week before the other's on/before day
      else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false);
         else; // continue with time test
      }
   else;
         
   short thisYear = this.theYear;
   if (this.theYear == ANNUAL) thisYear = htzdOtherDate.theYear;
   boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
   boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
   Calendar thisCal = (convertThis)?toGregorianCalendar(thisYear):null;
   Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(thisYear):null;
   // continue like a couple of exact dates
   // compare for "non-identical" cases (precondition: 1 or more dates are non-exact 
   if (convertThis
      && convertOther) // now PRECONDITION has changed to: all non-exact   
      if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
         {
         System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
         throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");
         }
      else
         return (thisCal.equals(otherCal));
   
   if (convertThis)
      // precondition: I am NOT exact, Other IS exact
      if (thisCal.get(Calendar.DAY_OF_MONTH) != htzdOtherDate.theDay.calendarDay) return (false);
      else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
              {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");
              }
           else
           return ((thisCal.get(Calendar.HOUR_OF_DAY) == htzdOtherDate.theTimeOfDay.getHour())
                   && (thisCal.get(Calendar.MINUTE) == htzdOtherDate.theTimeOfDay.getMinute())
                   && (thisCal.get(Calendar.SECOND) == htzdOtherDate.theTimeOfDay.getSecond())
                   && (thisCal.get(Calendar.MILLISECOND) == htzdOtherDate.theTimeOfDay.getMillisecond()));
   else
      //  precondition: I am exact, Other is NOT exact
      if (this.theDay.calendarDay != otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
      else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
              {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently");
              }
           else
           return ((this.theTimeOfDay.getHour() == otherCal.get(Calendar.HOUR_OF_DAY))
                   && (this.theTimeOfDay.getMinute() == otherCal.get(Calendar.MINUTE))
                   && (this.theTimeOfDay.getSecond() == otherCal.get(Calendar.SECOND))
                   && (this.theTimeOfDay.getMillisecond() == otherCal.get(Calendar.MILLISECOND)));
   }
   
public final boolean occursAfterOrOnAbsolute(HistoricalTimeZoneDate htzdOtherDate) throws TimeZoneException
   {
   try
      {
      // occursOnAbsolute runs first, so a policy mismatch on the same day throws before the after
      // test is tried.
      return (this.occursOnAbsolute(htzdOtherDate) || this.occursAfterAbsolute(htzdOtherDate));
      }
   catch (TimeZoneException tze)
      {
      // Exceptions whose message starts with "ERROR" pass through unchanged. Any other
      // TimeZoneException is replaced by one naming this method.
      if (tze.getMessage().startsWith("ERROR")) throw tze;
      else throw new TimeZoneException("ERROR: occursAfterOrOnAbsolute comparing 2 annual dates, use occursAfterOrOnForYear instead");
      }
   }

public final boolean occursBeforeOrOnAbsolute(HistoricalTimeZoneDate htzdOtherDate) throws TimeZoneException
   {
   try
      {
      return (this.occursOnAbsolute(htzdOtherDate) || this.occursBeforeAbsolute(htzdOtherDate));
      }
   catch (TimeZoneException tze)
      {
      if (tze.getMessage().startsWith("ERROR")) throw tze;
      else throw new  TimeZoneException("ERROR: occursBeforeOrOnAbsolute comparing 2 annual dates, use occursBeforeOrOnForYear instead");
      }
   }
   
/**
 * The supplied year must match every dated side. Two dated sides must also share a year. Only when
 * both dates are annual is the year used to resolve the rules; otherwise the work is passed to
 * occursAfterAbsolute.
 */
public final boolean occursAfterForYear(HistoricalTimeZoneDate htzdOtherDate, short theYear) throws TimeZoneException
   {
   // absolute dates must fall on the supplied year
   boolean thisIsAnnual = (this.theYear == ANNUAL);
   boolean otherIsAnnual = (htzdOtherDate.theYear == ANNUAL);
   if (!thisIsAnnual && !otherIsAnnual)
      if (this.theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
      else
        if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates for a different year than their own");
      else;
   else
      if (thisIsAnnual && !otherIsAnnual)
         if (theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
         else;
     else
      if (!thisIsAnnual && otherIsAnnual)
         if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
         else;
     else /* both are annual and have no year */;
   if (thisIsAnnual && otherIsAnnual) // both annual: compare them within the supplied year
      {
      if (this.theMonth.getMonthOfYear() < htzdOtherDate.theMonth.getMonthOfYear()) return (false); // this month before other month = ignore rest
      else if (this.theMonth.getMonthOfYear() > htzdOtherDate.theMonth.getMonthOfYear()) return (true); // this month after other month = ignore rest
         else; // continue with day test
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0 
         && htzdOtherDate.theDay.calendarDay != 0)
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false); // this day before other day = ignore rest
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (true); // this day after other day = ignore rest
         else // calendar day test
            if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
               {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");
               }
            else
               return (this.theTimeOfDay.isAfter(htzdOtherDate.theTimeOfDay));
      else
         {/* of course it does not have to occur after */};
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
         {
         if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (true); // this day after the other's on/before day, ignore time
         else if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (false);
            else; // continue with time test
         }
      else;
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
         {
         if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (true); // this day more than a week after the other's on/after day, ignore time
         else if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false);
            else; // continue with time test
         }
      else;
            
      // we have ON/BEFORE/AFTER rules, handle it like exact dates
      boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
      boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
      // Both annual rules are resolved in the supplied year, so the result can differ from year to
      // year, e.g. last Sunday of March versus an exact March 28.
      Calendar thisCal = (convertThis)?toGregorianCalendar(theYear):null;
      Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(theYear):null;
      // compare for "non-identical" cases (precondition: 1 or more dates are non-exact
      if (convertThis
         && convertOther) // now PRECONDITION has changed to: all non-exact
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");
            }
         else
            return (thisCal.after(otherCal));
   
      if (convertThis)
         // precondition: I am NOT exact, Other IS exact
            if (thisCal.get(Calendar.DAY_OF_MONTH) < htzdOtherDate.theDay.calendarDay) return (false);
            else if (thisCal.get(Calendar.DAY_OF_MONTH) > htzdOtherDate.theDay.calendarDay) return (true);
            else
               if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
               {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");
               }
               else
               if (thisCal.get(Calendar.HOUR_OF_DAY) < htzdOtherDate.theTimeOfDay.getHour()) return (false);
               else if (thisCal.get(Calendar.HOUR_OF_DAY) > htzdOtherDate.theTimeOfDay.getHour()) return (true);
               else if (thisCal.get(Calendar.MINUTE) < htzdOtherDate.theTimeOfDay.getMinute()) return (false);
               else if (thisCal.get(Calendar.MINUTE) > htzdOtherDate.theTimeOfDay.getMinute()) return (true);
               else  if (thisCal.get(Calendar.SECOND) < htzdOtherDate.theTimeOfDay.getSecond()) return (false);
                     else if (thisCal.get(Calendar.SECOND) > htzdOtherDate.theTimeOfDay.getSecond()) return (true);
                     else
                        if (thisCal.get(Calendar.MILLISECOND) > htzdOtherDate.theTimeOfDay.getMillisecond()) return (true);
                        else return (false);
      else  // pc: I am exact, Other is NOT exact
         if (this.theDay.calendarDay < otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
         else if (this.theDay.calendarDay > otherCal.get(Calendar.DAY_OF_MONTH)) return (true);
         else
            if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently");
            }
            else
            if (this.theTimeOfDay.getHour() < otherCal.get(Calendar.HOUR_OF_DAY)) return (false);
            else if (this.theTimeOfDay.getHour() > otherCal.get(Calendar.HOUR_OF_DAY)) return (true);
            else if (this.theTimeOfDay.getMinute() < otherCal.get(Calendar.MINUTE)) return (false);
            else if (this.theTimeOfDay.getMinute() > otherCal.get(Calendar.MINUTE)) return (true);
            else if (this.theTimeOfDay.getSecond() < otherCal.get(Calendar.SECOND)) return (false);
                else if (this.theTimeOfDay.getSecond() > otherCal.get(Calendar.SECOND)) return (true);
                    else
                        if (this.theTimeOfDay.getMillisecond() > otherCal.get(Calendar.MILLISECOND)) return (true);
                        else return (false);
   } 
   else return (this.occursAfterAbsolute(htzdOtherDate));
   }

/**
 * This mirrors occursAfterForYear: it checks years the same way, then resolves both annual dates
 * in the supplied year, or else passes the work to occursBeforeAbsolute.
 */
public final boolean occursBeforeForYear(HistoricalTimeZoneDate htzdOtherDate, short theYear) throws TimeZoneException
   {
   // absolute dates must fall on the supplied year
   boolean thisIsAnnual = (this.theYear == ANNUAL);
   boolean otherIsAnnual = (htzdOtherDate.theYear == ANNUAL);
   if (!thisIsAnnual && !otherIsAnnual)
      if (this.theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
      else
        if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates for a different year than their own");
      else;
   else
      if (thisIsAnnual && !otherIsAnnual)
         if (theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
         else;
     else
      if (!thisIsAnnual && otherIsAnnual)
         if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
         else;
     else /* both are annual and have no year */;

   if (thisIsAnnual && otherIsAnnual) // both annual: compare them within the supplied year
      {
      if (this.theMonth.getMonthOfYear() < htzdOtherDate.theMonth.getMonthOfYear()) return (true); // this month before other month = ignore rest
      else if (this.theMonth.getMonthOfYear() > htzdOtherDate.theMonth.getMonthOfYear()) return (false); // this month after other month = ignore rest
         else; // continue with day test
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0 
         && htzdOtherDate.theDay.calendarDay != 0)
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (true); // this day before other day = ignore rest
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false); // this day after other day = ignore rest
         else // calendar day test
            if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
               {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");
               }
            else
               return (this.theTimeOfDay.isBefore(htzdOtherDate.theTimeOfDay));
      else
         {/* of course it does not have to occur before */};

      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
         {
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (true); // this day more than a week before the other's on/before day, ignore time
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false);
            else; // continue with time test
         }
      else;
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
         {
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (true); // this day before the other's on/after day, ignore time
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (false);
            else; // continue with time test
         }
      else;
            
            
      // we have ON/BEFORE/AFTER rules, handle it like exact dates
      boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
      boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
      Calendar thisCal = (convertThis)?toGregorianCalendar(theYear):null;
      Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(theYear):null;
      // compare for "non-identical" cases (precondition: 1 or more dates are non-exact
      if (convertThis
         && convertOther) // now PRECONDITION has changed to: all non-exact
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");
            }
         else
            return (thisCal.before(otherCal));
   
      if (convertThis)
         // precondition: I am NOT exact, Other IS exact
            if (thisCal.get(Calendar.DAY_OF_MONTH) < htzdOtherDate.theDay.calendarDay) return (true);
            else if (thisCal.get(Calendar.DAY_OF_MONTH) > htzdOtherDate.theDay.calendarDay) return (false);
               else
                  if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
                     {
                     System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
                     throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");
                     }
                  else
                  if (thisCal.get(Calendar.HOUR_OF_DAY) < htzdOtherDate.theTimeOfDay.getHour()) return (true);
                  else if (thisCal.get(Calendar.HOUR_OF_DAY) > htzdOtherDate.theTimeOfDay.getHour()) return (false);
                  else if (thisCal.get(Calendar.MINUTE) < htzdOtherDate.theTimeOfDay.getMinute()) return (true);
                  else if (thisCal.get(Calendar.MINUTE) > htzdOtherDate.theTimeOfDay.getMinute()) return (false);
                  else  if (thisCal.get(Calendar.SECOND) < htzdOtherDate.theTimeOfDay.getSecond()) return (true);
                        else if (thisCal.get(Calendar.SECOND) > htzdOtherDate.theTimeOfDay.getSecond()) return (false);
                        else
                           if (thisCal.get(Calendar.MILLISECOND) < htzdOtherDate.theTimeOfDay.getMillisecond()) return (true);
                           else return (false);
      else  // pc: I am exact, Other is NOT exact
      if (this.theDay.calendarDay < otherCal.get(Calendar.DAY_OF_MONTH)) return (true);
         else if (this.theDay.calendarDay > otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
            else
               if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
               {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently");
               }
               else
               if (this.theTimeOfDay.getHour() < otherCal.get(Calendar.HOUR_OF_DAY)) return (true);
               else if (this.theTimeOfDay.getHour() > otherCal.get(Calendar.HOUR_OF_DAY)) return (false);
               else if (this.theTimeOfDay.getMinute() < otherCal.get(Calendar.MINUTE)) return (true);
               else if (this.theTimeOfDay.getMinute() > otherCal.get(Calendar.MINUTE)) return (false);
               else if (this.theTimeOfDay.getSecond() < otherCal.get(Calendar.SECOND)) return (true);
                    else if (this.theTimeOfDay.getSecond() > otherCal.get(Calendar.SECOND)) return (false);
                        else
                           if (this.theTimeOfDay.getMillisecond() < otherCal.get(Calendar.MILLISECOND)) return (true);
                           else return (false);
      } 
   else return (this.occursBeforeAbsolute(htzdOtherDate));
   }

/**
 * This uses the same year checks. There is no final else here, so two annual dates skip the checks
 * and go on to the annual comparison below.
 */
public final boolean occursOnForYear(HistoricalTimeZoneDate htzdOtherDate, short theYear) throws TimeZoneException 
   {
   // absolute dates must fall on the supplied year
   boolean thisIsAnnual = (this.theYear == ANNUAL);
   boolean otherIsAnnual = (htzdOtherDate.theYear == ANNUAL);
   if (!thisIsAnnual && !otherIsAnnual)
      if (this.theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
      else
        if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates for a different year than their own");
      else;
   else
      if (thisIsAnnual && !otherIsAnnual)
         if (theYear != htzdOtherDate.theYear) throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");
         else;
     else
      if (!thisIsAnnual && otherIsAnnual)
         if (theYear != this.theYear) throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");
         else;

   if (thisIsAnnual && otherIsAnnual) // both annual: compare them within the supplied year
      {
      if (this.theMonth.getMonthOfYear() != htzdOtherDate.theMonth.getMonthOfYear()) return (false); // this month is not equal to other month = ignore rest
      else; // continue with day test
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 0
         && htzdOtherDate.theDay.calendarDay != 0)
         if (this.theDay.calendarDay != htzdOtherDate.theDay.calendarDay) return (false); // this day is NOT the other day = ignore rest
         else // calendar day test
            if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
               {
               System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
               throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");
               }
            else
               return (this.theTimeOfDay.equivalent(htzdOtherDate.theTimeOfDay));
      else
         {/* of course it does not have to occur on */};
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 1)
         {
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay) return (false); // this day before the other's on/after day, they can never be on the same day
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay + 7) return (false);
            else; // continue with time test
         }
      else;
   
      if (this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0 && htzdOtherDate.theDay.dayExpressedAs == 2)
         {
         if (this.theDay.calendarDay < htzdOtherDate.theDay.calendarDay - 7) return (false); // this day more than a week before the other's on/before day, never on
         else if (this.theDay.calendarDay > htzdOtherDate.theDay.calendarDay) return (false);
            else; // continue with time test
         }
      else;
            
      // we have ON/BEFORE/AFTER rules, handle it like exact dates
      boolean convertThis = !(this.theDay.dayExpressedAs == 0 && this.theDay.calendarDay != 0);
      boolean convertOther = !(htzdOtherDate.theDay.dayExpressedAs == 0 && htzdOtherDate.theDay.calendarDay != 0);
      Calendar thisCal = (convertThis)?toGregorianCalendar(theYear):null;
      Calendar otherCal = (convertOther)?htzdOtherDate.toGregorianCalendar(theYear):null;
      // compare for "non-identical" cases (precondition: 1 or more dates are non-exact
      if (convertThis
         && convertOther) // now PRECONDITION has changed to: all non-exact
         if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
            {
            System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
            throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");
            }
         else
            return (thisCal.equals(otherCal));
   
      if (convertThis)
         // precondition: I am NOT exact, Other IS exact
            if (thisCal.get(Calendar.DAY_OF_MONTH) != htzdOtherDate.theDay.calendarDay) return (false);
            else if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
                    {
                     System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
                     throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");
                    }
                  else
                  return ((thisCal.get(Calendar.HOUR_OF_DAY) == htzdOtherDate.theTimeOfDay.getHour())
                           && (thisCal.get(Calendar.MINUTE) == htzdOtherDate.theTimeOfDay.getMinute())
                           && (thisCal.get(Calendar.SECOND) == htzdOtherDate.theTimeOfDay.getSecond())
                           && (thisCal.get(Calendar.MILLISECOND) == htzdOtherDate.theTimeOfDay.getMillisecond()));
      else  // pc: I am exact, Other is NOT exact
         if (this.theDay.calendarDay != otherCal.get(Calendar.DAY_OF_MONTH)) return (false);
            else
                if (this.theTimeOfDayIsExpressedIn != htzdOtherDate.theTimeOfDayIsExpressedIn)
                {
                System.out.println(new StringBuffer("Can't compare: ").append(this).append(" to ").append(htzdOtherDate).toString());
                throw new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently");
                }
               else
               return ((this.theTimeOfDay.getHour() == otherCal.get(Calendar.HOUR_OF_DAY))
                        && (this.theTimeOfDay.getMinute() == otherCal.get(Calendar.MINUTE))
                        && (this.theTimeOfDay.getSecond() == otherCal.get(Calendar.SECOND))
                        && (this.theTimeOfDay.getMillisecond() == otherCal.get(Calendar.MILLISECOND)));
      }
   else return (this.occursOnAbsolute(htzdOtherDate));
   }

public final boolean occursAfterOrOnForYear(HistoricalTimeZoneDate htzdOtherDate, short theYear) throws TimeZoneException
   {
   try
      {
      // The on test runs first, so a policy mismatch on a matching day throws from
      // occursOnForYear.
      return (this.occursOnForYear(htzdOtherDate, theYear) || this.occursAfterForYear(htzdOtherDate, theYear));
      }
   catch (TimeZoneException tze)
      {
      // Messages starting with "ERROR" are rethrown as they are. Any other message is replaced
      // with one naming this method.
      if (tze.getMessage().startsWith("ERROR")) throw tze;
      else throw new TimeZoneException("ERROR: occursAfterOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterOrOnAbsolute instead");
      }
   }

public final boolean occursBeforeOrOnForYear(HistoricalTimeZoneDate htzdOtherDate, short theYear) throws TimeZoneException
   {
   try
      {
      return (this.occursOnForYear(htzdOtherDate, theYear) || this.occursBeforeForYear(htzdOtherDate, theYear));
      }
   catch (TimeZoneException tze)
      {
      if (tze.getMessage().startsWith("ERROR")) throw tze;
      else throw new TimeZoneException("ERROR: occursBeforeOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursBeforeOrOnAbsolute instead");
      }
   }   

public final HistoricalTimeZoneDay getTheDay()
   {
   return theDay;
   }

public final BMonth getTheMonth()
   {
   return theMonth;
   }

public final short getTheTimeOfDayIsExpressedAs()
   {
   return theTimeOfDayIsExpressedIn;
   }

public final BTime getTheTimeOfDay()
   {
   return theTimeOfDay;
   }

public final short getTheYear()
   {
   return theYear;
   }

private final void setTheYear(short theYear)
   {
   this.theYear = theYear;
   }

/**
 * Only the policy label changes; the stored time is not converted between wall, standard and
 * universal time.
 */
public final HistoricalTimeZoneDate setTheTimeOfDayIsExpressedAs(short timePolicy)
   {
   this.theTimeOfDayIsExpressedIn = timePolicy;
   return (this);
   }

  //
  // Static constants
  //
  
   private static final short[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};   
 
  /**
   * These are built at class initialization and each shares its day object with
   * HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR or LAST_DAY_OF_YEAR.
   */
  public static final HistoricalTimeZoneDate END_OF_TIME = makeMaximumDate();
  public static final HistoricalTimeZoneDate START_OF_TIME = makeMinimumDate();
  
  /**
   * Any other year value marks an absolute date. Every comparison checks for exactly -1.
   */
  public static final short ANNUAL = -1; // constant used in YEAR field to indicate an annual time of transition
  
  //
  // Private instance variables
  //
  private BMonth theMonth; // the month
  private HistoricalTimeZoneDay theDay; // the day within the month
  private BTime theTimeOfDay; // the time of day
  private short theTimeOfDayIsExpressedIn; //  the time policy: 0 = wall time, 1 = standard time, 2 = universal time
  private short theYear; // will either be -1, or a 4 digit year

  /** 
   * The day portion of this date for a given month. 
   * It could reference: 
   * <ul>
   * <li> an exact calendar day, such as March 2nd, 
   * <li> a weekday on or before / on or after a calendar day, 
   * <li> a nth weekday of the month, such as second Thursday of December
   * </ul>       
   * Thus it should not be errenously construed as an absolute day of the month
   */
  public static final class HistoricalTimeZoneDay
  {

    /**
     * The meaning of this code depends on calendarDay. When calendarDay is non-zero, 0 means
     * exact, 1 means on or after, and 2 means on or before. When calendarDay is 0, codes 0 to 5
     * mean first to last weekday of the month. So code 1 or 2 means two different things depending
     * on calendarDay.
     */
    private short dayExpressedAs;   // with a calendar day: 0 exact, 1 on or after, 2 on or before; without: 0..5 first..last weekday
    private short calendarDay; // the day of the month, or 0 if it is not specified
    private BWeekday dayOfWeek; // the weekday the rule refers to (sunday for exact days)

  /**
   * These constants are shared by every date built from the year and month factories, so anything
   * that writes into a day object must work on a copy.
   */
  public static final HistoricalTimeZoneDay FIRST_DAY_OF_YEAR = makeExactDay((short) 1);
  /**
   * Day 31 is meant for December through makeYearEnd and makeMaximumDate. makeYearMonthEnd
   * computes the real last day of the month instead.
   */
  public static final HistoricalTimeZoneDay LAST_DAY_OF_YEAR = makeExactDay((short) 31);

public static final HistoricalTimeZoneDay make()
{
   return (makeExactDay((short) 1));
}

public static final HistoricalTimeZoneDay make(short calDay, short daySpecified, BWeekday day)
{
   HistoricalTimeZoneDay daTimeZoneDay = new HistoricalTimeZoneDay();
   
   daTimeZoneDay.calendarDay = calDay;
   daTimeZoneDay.dayExpressedAs = daySpecified;
   daTimeZoneDay.dayOfWeek = day;
   return daTimeZoneDay;
}

public final void update(short calDay, short daySpecified, BWeekday day)
{
   calendarDay = calDay;
   dayExpressedAs = daySpecified;   
   dayOfWeek = day;  
}

public final void update(HistoricalTimeZoneDay htzd)
{
   update(htzd.calendarDay, htzd.dayExpressedAs, htzd.dayOfWeek);
}

public static final HistoricalTimeZoneDay decodeFromString(String daString)
{
   short calendarDay = 0;
   short rule = 0;
   BWeekday day  = BWeekday.sunday;
   // A token of one or two characters is read as an exact day number, e.g. "15". Anything
   // non-numeric of that length throws NumberFormatException.
   if (daString.length() <= 2) return (makeExactDay((short) Integer.parseInt(daString)));
   else
      {
      short daNum = 0;
      // "Sun<=25" gives rule 2 with calendar day 25. "Sun>=8" gives rule 1 with calendar day 8.
      // The day number is whatever follows the operator.
      if ((daNum = (short) daString.indexOf("<=")) != -1)
         {
         String calDayString = daString.substring(daNum+2, daString.length());
         rule = 2; // on or before
         calendarDay = (short) Integer.parseInt(calDayString);
         }
      else if ((daNum = (short) daString.indexOf(">=")) != -1)
         {
         String calDayString = daString.substring(daNum+2, daString.length());
         rule = 1; // on or after
         calendarDay = (short) Integer.parseInt(calDayString);
         }
         else
            {
            // Without an operator, calendarDay stays 0 and the prefix picks the nth-weekday code,
            // e.g. "lastSun" gives 5. An unrecognised prefix leaves code 0 (first).
            if (daString.startsWith("first")) rule = 0;
            else if (daString.startsWith("second")) rule = 1;
            else if (daString.startsWith("third")) rule = 2;
            else if (daString.startsWith("fourth")) rule = 3;
            else if (daString.startsWith("fifth")) rule = 4;
            else if (daString.startsWith("last")) rule = 5;
            else;
            }
      
      // The weekday is found anywhere in the string by its three-letter name. Sunday is kept when
      // none matches.
      if (daString.indexOf("Sun") != -1) day = BWeekday.sunday;
      else if (daString.indexOf("Mon") != -1) day = BWeekday.monday;
      else if (daString.indexOf("Tue") != -1) day = BWeekday.tuesday;
      else if (daString.indexOf("Wed") != -1) day = BWeekday.wednesday;
      else if (daString.indexOf("Thu") != -1) day = BWeekday.thursday;
      else if (daString.indexOf("Fri") != -1) day = BWeekday.friday;
      else if (daString.indexOf("Sat") != -1) day = BWeekday.saturday;
      }
   return (make(calendarDay, rule, day));
}

public static final HistoricalTimeZoneDay makeExactDay(short calDay)
{
   return (make(calDay, (short) 0, BWeekday.sunday));
}

public static final HistoricalTimeZoneDay makeOnOrAfter(BWeekday day, short calDay)
{
   return (make(calDay, (short) 1, day));
}

public static final HistoricalTimeZoneDay makeOnOrBefore(BWeekday day, short calDay)
{
   return (make(calDay, (short) 2, day));
}

public static final HistoricalTimeZoneDay makeNthWeekday(short daySpecified, BWeekday day)
{
   return (make((short) 0, daySpecified, day));
}

public final boolean equals(Object theObject)
{
   if (this == theObject) return true;
   if (!(theObject instanceof HistoricalTimeZoneDay)) return false;
   HistoricalTimeZoneDay htzdTheObject = (HistoricalTimeZoneDay) theObject;
   boolean isEqual = false;
   // BWeekday values are compared by reference here.
   if (this.dayExpressedAs == htzdTheObject.dayExpressedAs
         && this.dayOfWeek == htzdTheObject.dayOfWeek
         && this.calendarDay == htzdTheObject.calendarDay)
      isEqual = true;
   return isEqual;
}

public static final String encodePolicy(short daySpecified, short calDay) {
   // When a calendar day is set, codes 1 and 2 print "First", as in "First Sunday on or after 8",
   // and code 0 prints "Exact".
   if (calDay != 0)
   switch (daySpecified) {
     case 2:
          return "First";
     case 1:
          return "First";
     case 0:
          return "Exact";
     } //if
   // Without a calendar day, the code is read as an ordinal from first (0) to last (5). Any other
   // code prints "Undefined".
   switch(daySpecified) {
      case 0:
         return "First";
      case 1:
         return "Second";
      case 2:
         return "Third";
      case 3:
         return "Fourth";
      case 4:
         return "Fifth";
      case 5:
         return "Last";
      default:
         return "Undefined";
      } //switch
   } //encodePolicy
   
/**
 * Index 0 is Sunday, matching the +1/-1 shifts used against Calendar.DAY_OF_WEEK.
 */
public static final String encodeDay(short day) {
   switch(day) {
      case 0:
         return "Sunday";
      case 1:
         return "Monday";
      case 2:
         return "Tuesday";
      case 3:
         return "Wednesday";
      case 4:
         return "Thursday";
      case 5:
         return "Friday";
      case 6:
         return "Saturday";
      default:
         return "Undefined";
      } // switch
   } // encodeDay

   public final String toString()
   {
   if (this.dayExpressedAs == 0 && this.calendarDay != 0)  // exact calendar day
      return new String(new StringBuffer().append(this.calendarDay).toString());
   else if (this.dayExpressedAs == 2 && this.calendarDay != 0)  // on or before
         return new String(new StringBuffer().append(encodePolicy(this.dayExpressedAs, this.calendarDay)).append(' ').append(encodeDay((short) this.dayOfWeek.getOrdinal())).append(" on or before ").append(this.calendarDay).append(" in").toString());
        else if (this.dayExpressedAs == 1 && this.calendarDay != 0)  // on or after
              return new String(new StringBuffer().append(encodePolicy(this.dayExpressedAs, this.calendarDay)).append(' ').append(encodeDay((short) this.dayOfWeek.getOrdinal())).append(" on or after ").append(this.calendarDay).append(" in").toString());
      else if (this.dayExpressedAs == 0 || this.dayExpressedAs == 1 || this.dayExpressedAs == 2 || this.dayExpressedAs == 3 || this.dayExpressedAs == 4 || this.dayExpressedAs == 5)
              return new String(new StringBuffer().append(encodePolicy(this.dayExpressedAs, this.calendarDay)).append(' ').append(encodeDay((short) this.dayOfWeek.getOrdinal())).append(" in").toString());
    else return "Invalid Policy";
}

public final short getCalendarDay()
{
   return (calendarDay);
}

public final short getDayExpressedAs()
{
   return (dayExpressedAs);
}

public final BWeekday getDayOfWeek()
{
   return (dayOfWeek);
}

// Instances come from the static factories or the copy constructor
private HistoricalTimeZoneDay()
   {
   }

public HistoricalTimeZoneDay(HistoricalTimeZoneDay htzd)
   {
   calendarDay = htzd.calendarDay;
   dayExpressedAs = htzd.dayExpressedAs;
   // A null weekday in the source becomes Sunday in the copy.
   dayOfWeek = (htzd.dayOfWeek != null)?BWeekday.make(htzd.dayOfWeek.getOrdinal()):BWeekday.sunday;
   }

  } // inner class: "HistoricalTimeZoneDate.HistoricalTimeZoneDay"

}
