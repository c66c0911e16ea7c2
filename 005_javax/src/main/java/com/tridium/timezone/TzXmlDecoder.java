/*
 * Turns XML time zone elements into BTimeZone objects. getTimeZone reads the id, the required
 * utcOffset, optional display names and an optional dst element. With dst present, getRelTime
 * reads the savings and getRule builds the start and end DstRule. getRule parses the time with
 * parseTime, then checks which combination of day, week and weekday is present. Malformed input
 * mostly surfaces as XException, tied to the offending element.
 */
package com.tridium.timezone;

import java.io.IOException;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public class TzXmlDecoder
{
  public static BTimeZone getTimeZone(XElem timeZoneXElem)
    throws IOException
  {
    // Defaults to the cached BTimeZone.make path.
    return getTimeZone(timeZoneXElem, true);
  }

  /**
   * useDatabase picks BTimeZone.make when true and makeIgnoringCache when false. The same inputs
   * are used either way.
   */
  public static BTimeZone getTimeZone(XElem timeZoneXElem, boolean useDatabase)
    throws IOException
  {
    BTimeZone tz = null;

    String tzId    = timeZoneXElem.get("id");
    int    offset  = getRelTime("utcOffset", timeZoneXElem, true);

    // Every display name starts out as the id, so a zone without a display element shows its id
    // everywhere.
    String name      = tzId;
    String shortName = tzId;
    String dstName   = tzId;
    String dstShort  = tzId;

    XElem displayXElem = timeZoneXElem.elem("display");
    if (displayXElem != null)
    {
      // The short name falls back to the name, but the DST name falls back to the id, not the
      // name. For example, display name="Eastern" alone gives short "Eastern", with dstName and
      // dstShort both equal to the id.
      name      = displayXElem.get("name", tzId);
      shortName = displayXElem.get("short", name);
      dstName   = displayXElem.get("dstName", tzId);
      dstShort  = displayXElem.get("dstShort", dstName);
    }

    XElem dstXElem = timeZoneXElem.elem("dst");
    if (dstXElem == null)
    {
      // Without a dst element only the id and offset are passed on. Any display names read above
      // are not used here.
      tz = (useDatabase) ? BTimeZone.make(tzId, offset) : BTimeZone.makeIgnoringCache(tzId, offset);
    }
    else
    {
      // savings, start and end are all required once a dst element exists. A missing one throws
      // XException.
      int    savings = getRelTime("savings", dstXElem, true);
      DstRule  start = getRule("start", dstXElem, true);
      DstRule    end = getRule("end", dstXElem, true);

      tz = (useDatabase) ? BTimeZone.make(tzId, name, shortName, dstName, dstShort, offset, savings, start, end) :
                           BTimeZone.makeIgnoringCache(tzId, name, shortName, dstName, dstShort, offset, savings, start, end);
    }

    return tz;
  }

  public static int getRelTime(String attrName, XElem timeZoneXElem, boolean required)
  {
    // -1 is returned only when the attribute is absent and not required.
    int result = -1;

    String textVal = timeZoneXElem.get(attrName, null);
    if (textVal == null)
    {
      if (required)
        throw new XException("Missing \"" + attrName + "\" attribute.", timeZoneXElem);
    }
    else
    {
      try
      {
        // A trailing "h" means hours, given as a float and scaled to milliseconds, with the
        // fraction of a millisecond truncated by the cast. For example, "-5h" gives -18000000 and
        // "5.5h" gives 19800000. Any other text must be a plain integer and is used as-is.
        if (textVal.endsWith("h"))
          result = (int)(Float.parseFloat(textVal.substring(0, textVal.length() - 1)) * (60 * 60 * 1000));
        else
          result = Integer.parseInt(textVal);
      }
      catch (Exception e)
      {
        // Every number format problem, including a bare "h", is reported as XException naming the
        // element.
        throw new XException("Invalid time format: " + textVal, timeZoneXElem);
      }
    }

    return result;
  }

  public static DstRule getRule(String attrName, XElem dstXElem, boolean required)
    throws IOException
  {
    DstRule rule = null;

    // Every branch below assigns the time mode. With no mode text after the time, it is 0.
    int timeMode = -1;
    // day modes: 0 = exact day, 1 = on or after, 2 = on or before
    int dayMode = -1;
    int day = 0;
    // -1 means no week attribute was given, and the checks below rely on this.
    int week = -1;
    BWeekday wkDay = null;
    BTime time = null;
    BMonth month = null;

    XElem ruleXElem = dstXElem.elem(attrName);
    // An absent rule element that is not required returns null.
    if (ruleXElem == null)
    {
      if (required)
        throw new XException("Missing \"" + attrName + "\" element.", dstXElem);
    }
    else
    {
      String timeStr = ruleXElem.get("time");
      // The time may be "HH:mm" alone or followed by a space and a mode token. For example, "2:00
      // x" parses 2:00 and passes "x" to DstRule.decodeTimeMode.
      int spaceIndex = timeStr.indexOf(' ');
      if (spaceIndex == -1)
      {
        time     = parseTime(timeStr);
        timeMode = 0;
      }
      else
      {
        time     = parseTime(timeStr.substring(0, spaceIndex));
        timeMode = DstRule.decodeTimeMode(timeStr.substring(spaceIndex+1));
      }
      // The month attribute is decoded by its BMonth tag.
      month = (BMonth)BMonth.january.decodeFromString(ruleXElem.get("month"));

      String wkDayStr = ruleXElem.get("weekday", null);
      if (wkDayStr != null)
        wkDay = (BWeekday)BWeekday.sunday.decodeFromString(wkDayStr);

      String weekStr = ruleXElem.get("week", null);
      if (weekStr != null)
      {
        try
        {
          week = DstRule.decodeWeek(weekStr);
        }
        catch (IllegalArgumentException iae)
        {
          // decodeWeek's IllegalArgumentException is rewrapped so the error points at the rule
          // element.
          throw new XException("Invalid week specification: " + weekStr, ruleXElem);
        }
      }

      String dayStr = ruleXElem.get("day", null);
      if (dayStr != null)
      {
        // "8..." means on or after the 8th (mode 1), "...8" means on or before the 8th (mode 2),
        // and "8" means exactly the 8th (mode 0). A non-numeric day is not caught here and
        // surfaces as NumberFormatException.
        if (dayStr.endsWith("..."))
        {
          dayMode = 1;
          day     = Integer.parseInt(dayStr.substring(0, dayStr.length()-3));
        }
        else if (dayStr.startsWith("..."))
        {
          dayMode = 2;
          day     = Integer.parseInt(dayStr.substring(3));
        }
        else
        {
          dayMode = 0;
          day     = Integer.parseInt(dayStr);
        }
      }

      // With no day, the rule is the Nth weekday of the month, so both week and weekday are
      // required.
      if (dayMode == -1)
      {
        if (week == -1)
          throw new XException("Week is required if no day is specified.", ruleXElem);
        else if (wkDay == null)
          throw new XException("Weekday is required if no day is specified.", ruleXElem);
        else
          rule = DstRule.makeWeekday(time, timeMode, week, wkDay, month);
      }
      else if (dayMode == 0)
      {
        // An exact-day rule rejects week and weekday.
        if (week != -1)
          throw new XException("\"week\" is not a valid attribute for exact day rules.", ruleXElem);
        else if (wkDay != null)
          throw new XException("\"weekday\" is not a valid attribute for exact day rules.", ruleXElem);
        else
          rule = DstRule.makeExact(time, timeMode, month, day);
      }
      else if (dayMode == 1)
      {
        // On-or-after and on-or-before rules require a weekday and reject week.
        if (week != -1)
          throw new XException("\"week\" is not a valid attribute for \"on or after\" rules.", ruleXElem);
        else if (wkDay == null)
          throw new XException("\"weekday\" is a required attribute for \"on or after\" rules.", ruleXElem);
        else
          rule = DstRule.makeOnOrAfter(time, timeMode, month, day, wkDay);
      }
      else if (dayMode == 2)
      {
        if (week != -1)
          throw new XException("\"week\" is not a valid attribute for \"on or before\" rules.", ruleXElem);
        else if (wkDay == null)
          throw new XException("\"weekday\" is a required attribute for \"on or before\" rules.", ruleXElem);
        else
          rule = DstRule.makeOnOrBefore(time, timeMode, month, day, wkDay);
      }
      else
      {
        throw new XException("Invalid day mode: " + dayMode, ruleXElem);
      }
    }

    return rule;
  }

  /**
   * Parses a time of day.
   *
   * @param inStr String formatted HH:mm
   * @return the time with zero seconds and milliseconds
   */
  public static BTime parseTime(String inStr)
  {
    // For "7:30", the hour is 7 and the minute is 30. Text without a colon makes substring(0, -1)
    // throw StringIndexOutOfBoundsException.
    int colonIndex = inStr.indexOf(':');
    return BTime.make(Integer.parseInt(inStr.substring(0, colonIndex)),
                      Integer.parseInt(inStr.substring(colonIndex+1)),
                      0, 0);
  }
}
