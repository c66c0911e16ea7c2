/*
 * Formats a BAbsTime or BTime into text from a compact pattern, such as DD-MMM-YY h:mm:ss a z. The
 * pattern comes from the timeFormat facet, then a process-wide default, then the baja lexicon,
 * then a built-in fallback. The constructor turns the pattern into an array of field codes and
 * literal characters once, and make caches one instance per pattern string. The static entry
 * points build a show mask from the context's boolean facets and trim it with normalizeShowMask.
 * The instance format then prints only the fields whose SHOW bits meet the mask, keeping a literal
 * separator only when it sits between two printed fields.
 */
package com.tridium.util;

import java.util.Calendar;
import java.util.HashMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * TimeFormat handles formatting a BAbsTime into a string format.
 * By default the formats are read from the lexicon, but can be
 * configured via the {@link #TIME_FORMAT timeFormat} facet.
 *
 */
public class TimeFormat
{        
  ////////////////////////////////////////////////////////////////
  // Show Modes
  ////////////////////////////////////////////////////////////////

  static final int SHOW_DATE    = 0x01;
  static final int SHOW_TIME    = 0x02;
  static final int SHOW_SECONDS = 0x04;
  static final int SHOW_MILLIS  = 0x08;
  static final int SHOW_ZONE    = 0x10;

  /**
   * Maps each field code (1 to 20) to the show bits that make it visible; index 0 and unlisted
   * slots stay 0, so they never match a mask. SEC carries both the seconds and the millis bits, so
   * turning on either one shows the seconds field.
   */
  static final int[] SHOW;
  static
  {
    SHOW = new int[21];

    // date
    SHOW[TimeFormat.YEAR_2]   = SHOW_DATE;    
    SHOW[TimeFormat.YEAR_4]   = SHOW_DATE;
    SHOW[TimeFormat.MON_1]    = SHOW_DATE;
    SHOW[TimeFormat.MON_2]    = SHOW_DATE;
    SHOW[TimeFormat.MON_TAG]  = SHOW_DATE;
    SHOW[TimeFormat.MON]      = SHOW_DATE;
    SHOW[TimeFormat.DAY_1]    = SHOW_DATE;
    SHOW[TimeFormat.DAY_2]    = SHOW_DATE;

    // time
    SHOW[TimeFormat.HOUR_12_1]  = SHOW_TIME;
    SHOW[TimeFormat.HOUR_12_2]  = SHOW_TIME;
    SHOW[TimeFormat.HOUR_24_1]  = SHOW_TIME;
    SHOW[TimeFormat.HOUR_24_2]  = SHOW_TIME;
    SHOW[TimeFormat.MIN]        = SHOW_TIME;
    SHOW[TimeFormat.AM_PM]      = SHOW_TIME;

    // seconds/millis/zone
    SHOW[TimeFormat.SEC]       = SHOW_SECONDS | SHOW_MILLIS;
    SHOW[TimeFormat.ZONE_TAG]  = SHOW_ZONE;
    SHOW[TimeFormat.ZONE_OFFSET] = SHOW_ZONE;

    // weekday / week of year
    SHOW[TimeFormat.WEEK_1]       = SHOW_DATE;
    SHOW[TimeFormat.WEEK_2]       = SHOW_DATE;
    SHOW[TimeFormat.WEEK_YEAR]    = SHOW_DATE;
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  public static final int YEAR_2    = 1;
  public static final int YEAR_4    = 2;
  public static final int MON_1     = 3;
  public static final int MON_2     = 4;
  public static final int MON_TAG   = 5;
  /**
   * MON, ZONE_OFFSET and WEEK_YEAR take codes above WEEK_2, and every code stays below 21 so it
   * can index SHOW and PATTERNS; any larger value in a parsed pattern is a literal character.
   */
  public static final int MON       = 18;
  public static final int DAY_1     = 6;
  public static final int DAY_2     = 7;
  public static final int HOUR_12_1 = 8;
  public static final int HOUR_12_2 = 9;
  public static final int HOUR_24_1 = 10;
  public static final int HOUR_24_2 = 11;
  public static final int MIN       = 12;
  public static final int AM_PM     = 13;
  public static final int SEC       = 14;
  public static final int ZONE_TAG  = 15;
  public static final int WEEK_1    = 16;
  public static final int WEEK_2    = 17;
  public static final int ZONE_OFFSET = 19;
  public static final int WEEK_YEAR = 20;

  /**
   * Indexed by field code, giving the canonical pattern letters used by patternToString; index 0
   * is unused.
   */
  private static String[] PATTERNS =
  {
    "?",    
    "YY",
    "YYYY",
    "M",
    "MM",
    "MMM",
    "D",
    "DD",
    "h",
    "hh",
    "H",
    "HH",
    "mm",
    "a",
    "ss",
    "z",
    "W",
    "WW",
    "MMMM",
    "Z",
    "w"
  };

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////
  
  public static String format(BAbsTime t, String pattern, Context cx)
  {
    // The context's facets and a timeFormat facet built from the given pattern are combined, and
    // the resulting BFacets object is passed on as the context.
    return format(t, BFacets.make(cx.getFacets(), BFacets.make("timeFormat", BString.make(pattern))));
  }
  
  public static String format(BAbsTime t, String pattern)
  {
    return format(t, BFacets.make("timeFormat", BString.make(pattern)));  
  }
  
  public static String format(BAbsTime t, Context cx)
  {
    t = toTimeZone(t, cx);
    // By default the date, time and zone bits are on but seconds and millis are off, so with no
    // facets mask is 0x13 and SEC (0x0C) is hidden. A showSeconds or showMilliseconds facet set to
    // true turns it on.
    int mask = toShowMask(TimeFormat.SHOW_DATE | TimeFormat.SHOW_TIME | TimeFormat.SHOW_ZONE, cx);
    return make(cx).format(t, normalizeShowMask(mask), cx);                  
  }

  public static String formatTime(BAbsTime t, Context cx)
  {
    t = toTimeZone(t, cx);
    // The facets may change any bit, but the next two lines force time on and date off whatever
    // the facets say.
    int mask = toShowMask(TimeFormat.SHOW_TIME, cx);
    mask |= SHOW_TIME;
    mask &= ~SHOW_DATE;    
    return make(cx).format(t, normalizeShowMask(mask), cx);
  }
  
  public static String formatDate(BAbsTime t, Context cx)
  {
    t = toTimeZone(t, cx);
    int mask = toShowMask(TimeFormat.SHOW_DATE, cx);
    mask |= SHOW_DATE;    
    // Because the time bit is cleared here, normalizeShowMask also drops seconds, millis and zone,
    // even when showTimeZone is true.
    mask &= ~SHOW_TIME;  
    return make(cx).format(t, normalizeShowMask(mask), cx);
  }

  public static String format(BTime time, Context cx)
  {
    int mask = toShowMask(TimeFormat.SHOW_TIME, cx);
    // Date and zone are cleared because a BTime has no date and no BAbsTime. The instance format
    // receives a null time here, and the weekday and zone-name fields would read from it. If
    // showTime is false, normalizeShowMask leaves the mask empty and the result is an empty
    // string.
    if ((mask & TimeFormat.SHOW_DATE) != 0) mask ^= TimeFormat.SHOW_DATE;
    if ((mask & SHOW_ZONE) != 0) mask ^= SHOW_ZONE;
    return make(cx).format(time, normalizeShowMask(mask), cx);
  }
  
  public static int[] pattern(Context cx)
  {
    // Gives the field codes and separators visible under the facet mask, without
    // normalizeShowMask; patternToString can turn the result back into text.
    int mask = toShowMask(TimeFormat.SHOW_DATE | TimeFormat.SHOW_TIME | TimeFormat.SHOW_ZONE, cx);
    return make(cx).pattern(mask);
  }

  public static void setDefaultPattern(String pattern)
  {
    // A blank or whitespace-only pattern is stored as null, so make falls through to the lexicon
    // entry.
    if (pattern != null)
    {
      pattern = pattern.trim();
      if (pattern.length() == 0) pattern = null;
    }
    defaultPattern = pattern;
  }
  
  private static final BAbsTime toTimeZone(BAbsTime time, Context cx)
  {
    if (cx != null)
    {
      // The TimeZone facet is re-expressed as the same instant in that zone, so later calls to
      // getHour and similar methods read local fields for that zone.
      BTimeZone zone = (BTimeZone)cx.getFacet("TimeZone");
      if (zone != null) time = BAbsTime.make(time, zone);
    }
    return time;
  }   
  
////////////////////////////////////////////////////////////////
// Make
////////////////////////////////////////////////////////////////
  
  static TimeFormat make(Context cx)
  {
    String pattern = null;
    
    if (cx != null)
    {
      // Any object stored under timeFormat is used through its toString, so it need not be a
      // BString.
      BObject t = cx.getFacet("timeFormat");
      if (t != null) pattern = t.toString();
    }
    
    // Each empty or null result falls through to the next source: the default pattern, then the
    // baja lexicon, then fallbackPattern with a console message.
    if (pattern == null || pattern.length() == 0)
      pattern = defaultPattern;
    
    if (pattern == null || pattern.length() == 0)
      pattern = Lexicon.make(Sys.getBajaModule(), cx).get("timeFormat");
    
    if (pattern == null || pattern.length() == 0)
    {
      System.out.println("ERROR: Missing baja:timeFormat lexicon entry");
      pattern = fallbackPattern;
    }    
    
    // Instances are keyed by pattern text and entries are never removed, so the constructor runs
    // once for each distinct pattern string.
    TimeFormat p = (TimeFormat)cache.get(pattern);
    if (p == null)
    {
      p = new TimeFormat(pattern);
      cache.put(pattern, p);
    }
    return p;
  }
  
  static HashMap cache = new HashMap();
  static String defaultPattern = null;
  /**
   * Used when no other source yields a pattern, and by the constructor when it is given null.
   */
  static final String fallbackPattern = "DD-MMM-YY h:mm:ss a z";
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  TimeFormat(String pattern)
  {
    if (pattern == null) pattern = fallbackPattern;
          
    int n = pattern.length();
    int[] x = new int[n];
    
    int count = 0;    
    // The pattern must be non-empty; charAt(0) on an empty string throws, and make only passes
    // non-empty strings.
    char last = pattern.charAt(0);
    int dups = 1;    
    for (int i = 1; i < n; ++i)
    {
      char ch = pattern.charAt(i);
      // Runs of the same character are counted so that toCode can pick a variant; for example
      // DD-MMM-YY parses to DAY_2, '-', MON_TAG, '-', YEAR_2.
      if (last == ch) ++dups;
      else
      {
        // The run ends when the character changes, so one code is emitted for each run. A repeated
        // literal such as :: becomes a single ':'.
        x[count++] = toCode(last, dups);
        last = ch;
        dups = 1;
      }
    }
    // Flushes the final run, which the loop never reaches because it only emits when a new
    // character appears.
    x[count++] = toCode(last, dups);

    this.pattern = new int[count];
    System.arraycopy(x, 0, this.pattern, 0, count);
  }

  int toCode(int ch, int dups)
  {
    // The run length picks the variant: one or two of the year letter give YEAR_2 and more give
    // YEAR_4. Minute, second, am/pm, zone and week-of-year ignore the length. Any other character
    // is kept as its own code.
    switch (ch)
    {
      // Year number
      case 0x59: return dups <= 2 ? YEAR_2 : YEAR_4;

      // Weekday
      case 0x57: return dups == 1 ? WEEK_1 : WEEK_2;

      // Month number
      case 0x4d: // M
      // One or two M give the month number, three give the short tag, and four or more give the
      // full month name.
      switch (dups)
      {
        case 1: return MON_1;
        case 2: return MON_2;
        case 3: return MON_TAG;
        default: return MON;
      }

      // Day of month
      case 0x44: return dups == 1 ? DAY_1 : DAY_2;

      // Hour 0-12
      case 0x68: return dups == 1 ? HOUR_12_1 : HOUR_12_2;

      // Hour 0-24
      case 0x48: return dups == 1 ? HOUR_24_1 : HOUR_24_2;

      // Minute
      case 0x6d: return MIN;

      // Seconds
      case 0x73: return SEC;

      // Am/pm
      case 0x61: return AM_PM;

      // Zone abbr/UTC offset
      case 0x7a: return ZONE_TAG;
      case 0x5a: return  ZONE_OFFSET;

      // Week of year
      case 0x77: return WEEK_YEAR;

      // Literal character
      default: return ch;
    }
  }

  
////////////////////////////////////////////////////////////////
// Pattern
////////////////////////////////////////////////////////////////

  int[] pattern(int mask)
  {
    // Uses the same separator rules as format, but holds only the latest literal character, and
    // that literal is not cleared after a field is laid down.
    int[] x = new int[pattern.length];
    int count = 0;
    int heldSeperator1 = -1;
    int visiblePatterns = 0;
    
    for (int i = 0; i < pattern.length; ++i)
    {
      int sub = pattern[i];
      
      // Codes of 21 and up are literal characters.
      if (sub >= SHOW.length)
      {
        //ASCII char, attemp to hold it
        heldSeperator1 = sub;
        continue;
      }


      // A hidden field also drops any separator held before it, so with a date-only mask DD-MMM-YY
      // h:mm yields DD-MMM-YY.
      if ((SHOW[sub] & mask) == 0)
      {
        //Show is indata but wasn't selected
        heldSeperator1 = -1;
        continue;        
      }
      
      // Separators are emitted only from the second visible field on. The counter also increases
      // after each field, so this test fails only for the first visible field, which drops any
      // leading separator.
      if (++visiblePatterns > 1)
      {
        //Since the pattern is visible, store the pending separators
        if (heldSeperator1 != -1)
        {
          x[count++] = heldSeperator1; 
          heldSeperator1 = -1;   
        }
      }

      ++visiblePatterns;
      x[count++] = sub;              
    }       
    
    // Trims the scratch array, which was sized for the worst case where every code is kept.
    int[] y = new int[count];
    System.arraycopy(x, 0, y, 0, count);

    return y;       
  }

////////////////////////////////////////////////////////////////
// Format
////////////////////////////////////////////////////////////////

  String format(BTime time, int mask, Context cx)
  {
    //Year, month and day in time isn't available so facke some of teh fields
    return format(null, 0, BMonth.january, 0,  time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), 
                  BTimeZone.getLocal(), mask, cx);
  }

  String format(BAbsTime time, int mask, Context cx)    
  {            
    return format(time, time.getYear(), time.getMonth(), time.getDay(), 
                  time.getHour(), time.getMinute(), time.getSecond(), 
                  time.getMillisecond(), time.getTimeZone(),
                  mask, cx);    
  }
  
  String format(BAbsTime time, int year, BMonth month, int day,
                int hour, int minute, int second, int millis, 
                BTimeZone timeZone, int mask, Context cx)
  {
    
    
    // BMonth ordinals start at 0, so january becomes 1 for the numeric month fields.
    int mon = month.getOrdinal() + 1;
    
    int[] pattern = this.pattern;
    int n = pattern.length;
    StringBuffer s = new StringBuffer(n*4);    

    // Up to two literal characters before a field are held, so a separator such as ", " survives;
    // a third is ignored. Literals after the last visible field are never written.
    int heldSeperator1 = -1;
    int heldSeperator2 = -1;
    int visiblePatterns = 0;
    for (int i = 0; i < n; ++i)
    {
      int sub = pattern[i];
      if (sub >= SHOW.length)
      {
        //ASCII char, attemp to hold it
        if (heldSeperator1 == -1)
          heldSeperator1 = sub;
        else if (heldSeperator2 == -1)
          heldSeperator2 = sub;
        continue;
      }
      
      // With formatTime and DD-MMM-YY h:mm a at 15:05, each date field clears the held separators.
      // The space before h is held, then dropped because h is the first visible field, and the
      // output is 3:05 PM.
      if ((SHOW[sub] & mask) == 0)
      {
        //Show is indata but wasn't selected
        heldSeperator1 = heldSeperator2 = -1;
        continue;        
      }
      
      // The first visible field drops any held separators, so text before it never prints.
      if (++visiblePatterns > 1)
      {
        //Since the pattern is visible, store the pending separators
        if (heldSeperator1 != -1)
        {
          s.append((char)heldSeperator1);          
          if (heldSeperator2 != -1)
            s.append((char)heldSeperator2);
          heldSeperator1 = heldSeperator2 = -1;   
        }
      }

      ++visiblePatterns;
      
      // we have an an actual pattern to lay down
      switch (sub)
      {
        // date
        case YEAR_2:  pad(s, year % 100); break;
        case YEAR_4:  s.append(year); break;
        case MON_1:   s.append(mon); break;
        case MON_2:   pad(s, mon); break;
        case MON_TAG: s.append(month.getShortDisplayTag(cx)); break;
        case MON:     s.append(month.toString(cx)); break;
        case DAY_1:   s.append(day); break;
        case DAY_2:   pad(s, day); break;

        // time
        case HOUR_12_1:
          // Hour 0 prints as 12 and hours 13 to 23 subtract 12; hour 12 stays 12 and shows PM
          // because AM_PM tests hour < 12.
          if (hour == 0) s.append("12");
          else s.append(hour > 12 ? hour-12 : hour);
          break;
        case HOUR_12_2:
          if (hour == 0) s.append("12");
          else pad(s, hour > 12 ? hour-12 : hour);
          break;
        case HOUR_24_1: s.append(hour); break;
        case HOUR_24_2: pad(s, hour); break;
        case MIN: pad(s, minute); break;
        case AM_PM: s.append(hour < 12 ? "AM" : "PM"); break;

        // milalis/seconds/zone
        case SEC:
          pad(s, second);
          // Seconds print when either the seconds or the millis bit is set, but the fraction needs
          // SHOW_MILLIS; millis are left-padded to three digits, so 7 becomes .007 and 45 becomes
          // .045.
          if (((mask & SHOW_MILLIS)) == 0) break;
          s.append('.');
          if (millis < 10) s.append('0');
          if (millis < 100) s.append('0');
          s.append(millis);
          break;
        case ZONE_TAG:
          s.append(timeZone.getShortDisplayName(time, cx));
          break;

        // Weekday
        case WEEK_1: s.append(time.getWeekday().getShortDisplayTag(cx)); break;
        case WEEK_2: s.append(time.getWeekday().getDisplayTag(cx)); break;

        //Week of year
        case WEEK_YEAR :
          // Builds a Calendar from the fields and zone, so the week number follows that Calendar's
          // week rules.
          s.append(BAbsTime.makeCalendar(year, month, day, hour, minute, second, millis, timeZone, cx).get(Calendar.WEEK_OF_YEAR));
          break;
          
        //Zone offset +-HH:mm or Z
        case ZONE_OFFSET:
          int offsetMillis=0;
          // For a BTime there is no BAbsTime, so the zone's UTC offset at the current moment is
          // used instead.
          if (time !=null)
            offsetMillis = time.getTimeZoneOffset();
          else
            offsetMillis = timeZone.getUtcOffset(BAbsTime.now().getMillis());
          // A zero offset prints as Z; otherwise the output is signed and padded, as in +HH:mm.
          if (offsetMillis==0)
            s.append('Z');
          else{
//  convert ms to hours and minutes
//  if offset is < 10 then pad left-> 1:30 -> 01:30

            int offsetHours = Math.abs(offsetMillis/(1000*60*60));
            // Integer division truncates toward zero, so -16200000 ms gives hours abs(-4) = 4 and
            // minutes abs(-1800000 / 60000) = 30, printed as -04:30.
            int offsetMinutes = Math.abs((offsetMillis%(1000*60*60))/(1000*60));
            if (offsetMillis <0)
              s.append('-');
            else
              s.append('+');
            if (offsetHours < 10)
              s.append('0');
            s.append(offsetHours);            
            s.append(":");
            if (offsetMinutes < 10)
              s.append('0');
            s.append(offsetMinutes);
        }
        break;
      }
      
      //Pattern has already been laid down, so any held pattern should be cleared
      heldSeperator1 = heldSeperator2 = -1; 
    }
    return s.toString();
  }  
  
  static void pad(StringBuffer s, int x)
  {
    // Values 0 to 9 get one leading zero; values of 10 and above are appended unchanged.
    if (x < 10) s.append('0');
    s.append(x);
  }
    
////////////////////////////////////////////////////////////////
// Show Mask
////////////////////////////////////////////////////////////////
    
  static int toShowMask(int mask, Context cx)
  {
    // Only facets holding a BBoolean change the mask; missing or non-boolean facets leave the
    // caller's default bits as they are.
    if (cx != null)
    {
      BFacets facets = cx.getFacets();
      mask = mask(mask, facets, "showDate", SHOW_DATE);
      mask = mask(mask, facets, "showTime", SHOW_TIME);
      mask = mask(mask, facets, "showSeconds", SHOW_SECONDS);
      mask = mask(mask, facets, "showMilliseconds", SHOW_MILLIS);
      mask = mask(mask, facets, "showTimeZone", SHOW_ZONE);
    }
    return mask;
  }
  
  static int mask(int mask, BFacets facets, String name, int flag)
  {
    BObject obj = facets.getFacet(name);
    // True sets the flag and false clears it, so an explicit false can hide a field that the
    // caller's default turned on.
    if (obj instanceof BBoolean)
    {
      if (((BBoolean)obj).getBoolean())
        mask |= flag;
      else
        mask &= ~flag;
    }
    return mask;
  }
  
  static int normalizeShowMask(int mask)
  {
    // Seconds, millis and zone have no meaning without the time, so they are cleared whenever the
    // time bit is off.
    if ((mask & SHOW_TIME) == 0)
      mask &= ~(SHOW_SECONDS | SHOW_MILLIS | SHOW_ZONE);    
    return mask;
  }
    
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////
    
  public static String patternToString(int code)
  {
    // Codes below PATTERNS.length map back to pattern letters, for example 18 to MMMM; larger
    // codes are literal characters.
    if (code < PATTERNS.length) return PATTERNS[code];
    return new StringBuffer().append((char)code).toString();
  }
  
  public static String patternToString(int[] subs)
  {
    StringBuffer s = new StringBuffer();
    // Concatenates each code's text, so a parsed DD-MMM-YY reads back the same, although a doubled
    // literal such as :: comes back as one character.
    for (int i = 0; i < subs.length; ++i)
      s.append(patternToString(subs[i]));
    return s.toString();
  }
  
  /**
   * The facet name that make reads and that the string-pattern overloads set.
   */
  public static final String TIME_FORMAT = "timeFormat";
  
  // time pattern
  int[] pattern;
  
}
