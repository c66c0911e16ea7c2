package com.tridium.eas.cost.datatypes;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;

/**
 *
 * Describes a rate schedule which is defined by a range of hours, minutes,
 * seconds and miilliseconds in a 24-hour clock.  This is used for defining
 * a <i>daily</i> adjustment in rate.  For example, hours of operation.
 *
 */
public class DailyRateSchedule extends RateSchedule
{

  ////////////////////////////////////////////////////////////////////////
  // Public Constructors
  ////////////////////////////////////////////////////////////////////////

  // Default constructor
  public DailyRateSchedule() { super(); }

  // Constructor taking a name
  public DailyRateSchedule(String name) { super(name); }

  // Main constructor
  public DailyRateSchedule(
    int startHour,
    int startMinute,
    int startSecond,
    int startMillisecond,
    int endHour,
    int endMinute,
    int endSecond,
    int endMillisecond)
  {
    // Initialize variables from supplied arguments
    setStartHour(startHour);
    setStartMinute(startMinute);
    setStartSecond(startSecond);
    setStartMillisecond(startMillisecond);
    setEndHour(endHour);
    setEndMinute(endMinute);
    setEndSecond(endSecond);
    setEndMillisecond(endMillisecond);
  }



  ////////////////////////////////////////////////////////////////////////
  // Accessors and Mutators
  ////////////////////////////////////////////////////////////////////////

  // Utility method to copy the common parameters into a newly create
  // RateSchedule of the same type.  This prevents this type of code
  /// from being repeated in every derived class.
  protected RateSchedule copyParameters(RateSchedule newSchedule)
  {

    // Handle our own parameters first
    ((DailyRateSchedule)newSchedule).setStartHour(getStartHour());
    ((DailyRateSchedule)newSchedule).setStartMinute(getStartMinute());
    ((DailyRateSchedule)newSchedule).setStartSecond(getStartSecond());
    ((DailyRateSchedule)newSchedule).setStartMillisecond(getStartMillisecond());

    ((DailyRateSchedule)newSchedule).setEndHour(getEndHour());
    ((DailyRateSchedule)newSchedule).setEndMinute(getEndMinute());
    ((DailyRateSchedule)newSchedule).setEndSecond(getEndSecond());
    ((DailyRateSchedule)newSchedule).setEndMillisecond(getEndMillisecond());

    // Make sure to call common handling always
    return super.copyParameters(newSchedule);
  }

  // Creates a new copy of a Rate Object
  public Object newCopy()
  { return copyParameters(new DailyRateSchedule()); }


  // Returns the start hour of the range
  public int getStartHour() { return startHour; }

  // Sets the start hour of the range
  public void setStartHour(int startHour) { this.startHour = startHour; }


  // Returns the start minute of the range
  public int getStartMinute() { return startMinute; }

  // Sets the start minute of the range
  public void setStartMinute(int startMinute) { this.startMinute = startMinute; }


  // Returns the start second of the range
  public int getStartSecond() { return startSecond; }

  // Sets the start second of the range
  public void setStartSecond(int startSecond) { this.startSecond = startSecond; }


  // Returns the start millisecond of the range
  public int getStartMillisecond() { return startMillisecond; }

  // Sets the start millisecond of the range
  public void setStartMillisecond(int startMillisecond) { this.startMillisecond = startMillisecond; }


  // Returns the end hour of the range
  public int getEndHour() { return endHour; }

  // Sets the end hour of the range
  public void setEndHour(int endHour) { this.endHour = endHour; }


  // Returns the end minute of the range
  public int getEndMinute() { return endMinute; }

  // Sets the end minute of the range
  public void setEndMinute(int endMinute) { this.endMinute = endMinute; }


  // Returns the end second of the range
  public int getEndSecond() { return endSecond; }

  // Sets the end second of the range
  public void setEndSecond(int endSecond) { this.endSecond = endSecond; }


  // Returns the end millisecond of the range
  public int getEndMillisecond() { return endMillisecond; }

  // Sets the end millisecond of the range
  public void setEndMillisecond(int endMillisecond) { this.endMillisecond = endMillisecond; }



  ////////////////////////////////////////////////////////////////////////
  // Object Methods
  ////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Fields are joined with ':' and not zero-padded, e.g. "Daily Range: 8:30:0:0 - 17:0:0:0".
    // This is not the form decodeFromString reads, which starts with the exclusive flag.
    return "Daily Range: " +
      getStartHour() + ":" + getStartMinute() + ":" +
      getStartSecond() + ":" + getStartMillisecond() + " - " +
      getEndHour() + ":" + getEndMinute() + ":" +
      getEndSecond() + ":" + getEndMillisecond();
  }


  // Returns true if the schedule is currently effective
  protected boolean isEffective(
    long timeInstant,
    BTimeZone timeZone,
    long beginTimeInstant,
    long endTimeInstant)
  {
    // Fields are read in the supplied zone, so the range is local wall-clock time there.
    // beginTimeInstant and endTimeInstant take no part in this test.
    Calendar cal = Calendar.getInstance((TimeZone)timeZone.tzSupport());
    cal.setTime(new Date(timeInstant));

    // The start bound is inclusive and the end bound exclusive, down to the millisecond. With
    // 8:30:0:0 - 17:0:0:0, 08:30:00.000 is effective and 17:00:00.000 is not. With the defaults
    // 0:0:0:0 - 24:0:0:0 every time of day is effective, since HOUR_OF_DAY never exceeds 23.
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);
    int millisecond = cal.get(Calendar.MILLISECOND);

    // Check for most obvious solutions first.  If value is not within the
    // start/end hour range, the schedule is not effective.
    if(hour < getStartHour() || hour > getEndHour())
    {
      // Each field is compared separately rather than as one combined time, so the start must not
      // be later than the end within the same day. With startHour 22 and endHour 6, every hour
      // fails this test.
      return false;
    }

    // If value is fully within range, the schedule is effective
    if(hour > getStartHour() && hour < getEndHour())
    {
      return true;
    }

    // The hour matches the start and/or end hour, so the finer fields
    // decide whether the value is within the range.

    if(hour == getStartHour())
    {
      // Start and end share this hour. The minute must lie between both bounds, then the seconds
      // and milliseconds decide at whichever bound the minute touches.
      if(hour == getEndHour())
      {
        if(minute >= getStartMinute() && minute <= getEndMinute())
        {

          if(minute > getStartMinute() && minute < getEndMinute())
          {
            return true;
          }
          else
          {
            if(minute == getStartMinute())
            {

              if(minute == getEndMinute())
              {

                // Start and end share both the hour and the minute, so the second must lie between
                // the start and end seconds.
                if(second >= getStartSecond() && second <= getEndSecond())
                {

                  if(second > getStartSecond() && second < getEndSecond())
                  {
                    return true;
                  }
                  else
                  {

                    if(second == getStartSecond())
                    {

                      if(second == getEndSecond())
                      {

                        // Start and end are the same down to the second, which leaves a half-open
                        // millisecond window. Equal start and end milliseconds match nothing.
                        if(millisecond >= getStartMillisecond() &&
                           millisecond < getEndMillisecond())
                        {
                          return true;
                        }
                        //else millisecond outside of range = not in range
                      }
                      else // second != getEndSecond()
                      {
                        // The second sits on the start bound only. The end second is later, so
                        // only the start millisecond limits.
                        if(millisecond >= getStartMillisecond())
                        {
                          return true;
                        }
                        //else millisecond outside of range = not in range
                      }

                    }
                    else // second == getEndSecond
                    {
                      //  second != getStartSecond
                      if(millisecond < getEndMillisecond())
                      {
                        return true;
                      }
                      //else millisecond outside of range = not in range
                    }
                  }
                }
                //else second outside of range = not in range
              }
              else
              {

                //minute != getEndMinute()
                if(second < getStartSecond())
                {
                  //second outside of range = not in range
                }
                else if(second > getStartSecond())
                {
                  // Past the start second within the start minute. The end minute is later, so
                  // nothing else limits.
                  return true;  //definitely in range
                }
                else
                {
                  if(millisecond >= getStartMillisecond())
                  {
                    return true;
                  }
                  //else millisecond outside of range = not in range
                }
              }

            }
            else if(minute == getEndMinute())
            {

              // minute != getStartMinute()
              if(second > getEndSecond())
              {
                //second outside of range = not in range
              }
              else if(second < getEndSecond())
              {
                return true;  //definitely in range
              }
              else
              {
                if(millisecond < getEndMillisecond())
                {
                  return true;
                }
                //else millisecond outside of range = not in range
              }

            }
          }
        }
        //else minute outside of range = not in range
      }

      else // hour != getEndHour()
      {

        // This is the start hour only and the end lies in a later hour, so only the start bounds
        // apply.
        if(minute < getStartMinute())
        {
          //minute outside of range = not in range
        }
        else if(minute > getStartMinute())
        {
          return true;  //definitely in range
        }
        else
        {
          // minute == getStartMinute()
          if(second < getStartSecond())
          {
            //second outside of range = not in range
          }
          else if(second > getStartSecond())
          {
            return true;  //definitely in range
          }
          else
          {
            if(millisecond >= getStartMillisecond())
            {
              return true;
            }
            //else millisecond outside of range = not in range
          }
        }
      }
    }
    else if(hour == getEndHour())
    {

      //hour == getEndHour() && hour != getStartHour


      if(minute > getEndMinute())
      {

        //minute outside of range = not in range
      }
      else if(minute < getEndMinute())
      {
        // This is the end hour only. Any minute before endMinute is effective, and at endMinute
        // the end second and millisecond act as exclusive bounds.
        return true;  //definitely in range
      }
      else
      {
        // minute == getEndMinute()
        if(second > getEndSecond())
        {
          //second outside of range = not in range

        }
        else if(second < getEndSecond())
        {
          return true;  //definitely in range
        }
        else
        {
          // second == getEndSecond()
          if(millisecond < getEndMillisecond())
          {
            return true;
          }
          //else millisecond outside of range = not in range
        }

      }
    }
    else
    {
      // Shouldn't ever get here, but don't want to cause a problem if we do!
      System.out.println("Shouldn't ever get here in DailyRateSchedule!");
      // Unreachable: after the first two tests the hour must equal the start or the end hour.
      return true;
    }

    // Not within the range, so not effective
    return false;
  }

  // Used when displaying the object for debug purposes
  public String toDebugString()
  {
    StringBuffer str = new StringBuffer();

    // First get print ourselves
    str.append(super.toDebugString());
    str.append("\n          dailyStartTime: " +
      getStartHour() + ":" + getStartMinute() + ":" +
      getStartSecond() + ":" + getStartMillisecond());
    str.append("\n          dailyEndTime: " +
      getEndHour() + ":" + getEndMinute() + ":" +
      getEndSecond() + ":" + getEndMillisecond());

    return str.toString();
  }

  // Returns the type name of this RateSchedule class
  public String getType()
  { return TYPE; }

  // Called while decoding XML and adds a child object
  public void addChildObject(XmlSupport objectToAdd)
  {
    if(objectToAdd == null)
    {
      return;
    }
    else
    {
      if(objectToAdd instanceof XmlSimple)
      {
        String elementName = ((XmlSimple)objectToAdd).getName();
        String stringValue = ((XmlSimple)objectToAdd).getValue();

        // Names must match those written by getChildObjects so that a written schedule reads back.
        // Unknown names go to the base class.
        if(elementName.equals("exclusive"))
        {
          // Boolean.valueOf gives true only for "true", ignoring case. Any other text, including
          // null, gives false.
          setExclusive(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("startHour"))
        {
          // parseInt throws NumberFormatException on non-numeric text, and nothing here catches
          // it, unlike in decodeFromString.
          setStartHour(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("startMinute"))
        {
          setStartMinute(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("startSecond"))
        {
          setStartSecond(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("startMillisecond"))
        {
          setStartMillisecond(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("endHour"))
        {
          setEndHour(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("endMinute"))
        {
          setEndMinute(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("endSecond"))
        {
          setEndSecond(Integer.parseInt(stringValue));
        }
        else if(elementName.equals("endMillisecond"))
        {
          setEndMillisecond(Integer.parseInt(stringValue));
        }
        else
        {
          super.addChildObject(objectToAdd);
        }
      }
      else
      {
        // Any other kind of child is handled by the base class
        super.addChildObject(objectToAdd);
      }
    }
  }

  // Returns the list of child objects and values which need to be written to XML
  public XmlSupport[] getChildObjects()
  {
    // The array size must equal the nine entries below.
    XmlSupport[] xmlChilds = new XmlSupport[9];

    xmlChilds[0] = new XmlSimple("exclusive", String.valueOf(getExclusive()));

    xmlChilds[1] = new XmlSimple("startHour", String.valueOf(getStartHour()));
    xmlChilds[2] = new XmlSimple("startMinute", String.valueOf(getStartMinute()));
    xmlChilds[3] = new XmlSimple("startSecond", String.valueOf(getStartSecond()));
    xmlChilds[4] = new XmlSimple("startMillisecond", String.valueOf(getStartMillisecond()));

    xmlChilds[5] = new XmlSimple("endHour", String.valueOf(getEndHour()));
    xmlChilds[6] = new XmlSimple("endMinute", String.valueOf(getEndMinute()));
    xmlChilds[7] = new XmlSimple("endSecond", String.valueOf(getEndSecond()));
    xmlChilds[8] = new XmlSimple("endMillisecond", String.valueOf(getEndMillisecond()));

    return xmlChilds;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String inputString)
  {
    // Expects nine ':'-separated tokens with the exclusive flag first, e.g.
    // "false:8:30:0:0:17:0:0:0". Null leaves the schedule unchanged.
    if(inputString == null) return;

    try {

      StringTokenizer tokenizer = new StringTokenizer(inputString,":");

      // Fields are set one by one. On a short or non-numeric input, fields before the bad token
      // keep their new values, the rest keep their old ones, and the exception is swallowed. Extra
      // tokens are ignored.
      setExclusive(Boolean.valueOf(tokenizer.nextToken()).booleanValue());

      setStartHour(Integer.parseInt(tokenizer.nextToken()));
      setStartMinute(Integer.parseInt(tokenizer.nextToken()));
      setStartSecond(Integer.parseInt(tokenizer.nextToken()));
      setStartMillisecond(Integer.parseInt(tokenizer.nextToken()));

      setEndHour(Integer.parseInt(tokenizer.nextToken()));
      setEndMinute(Integer.parseInt(tokenizer.nextToken()));
      setEndSecond(Integer.parseInt(tokenizer.nextToken()));
      setEndMillisecond(Integer.parseInt(tokenizer.nextToken()));
    }
    catch(Exception e)
    {
      // Malformed input is ignored
    }
  }



  ////////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////////

  private int startHour = 0;
  private int startMinute = 0;
  private int startSecond = 0;
  private int startMillisecond = 0;
  /**
   * 24 together with the other end fields at 0 makes the default range cover the whole day,
   * because HOUR_OF_DAY runs from 0 to 23.
   */
  private int endHour = 24;
  private int endMinute = 0;
  private int endSecond = 0;
  private int endMillisecond = 0;

  public static String TYPE = "DailyRateSchedule";
}
