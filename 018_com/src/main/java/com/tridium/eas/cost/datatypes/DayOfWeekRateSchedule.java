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
 * Describes a rate schedule which is enabled or disabled per day of the week.
 * It allows days of week defined as enabled to rate.
 * 
 * This is used for defining
 * a <i>weekly</i> adjustment in rate.
 *
 */
public class DayOfWeekRateSchedule extends RateSchedule
{

  ////////////////////////////////////////////////////////////////////////
  // Public Constructors
  ////////////////////////////////////////////////////////////////////////

  // Default constructor
  public DayOfWeekRateSchedule() { super(); }

  // Constructor taking a name
  public DayOfWeekRateSchedule(String name) { super(name); }

  // Main constructor
  public DayOfWeekRateSchedule(
    boolean validSunday,
    boolean validMonday,
    boolean validTuesday,
    boolean validWednesday,
    boolean validThursday,
    boolean validFriday,
    boolean validSaturday)
  {
    // Initialize variables from supplied arguments
    setValidSunday(validSunday); //Sunday: is this rate applied on Sunday?
    setValidMonday(validMonday); //Monday: is this rate applied on Monday?
    setValidTuesday(validTuesday); //Tuesday: is this rate applied on Tuesday?
    setValidWednesday(validWednesday); //Wednesday: is this rate applied on Wednesday?
    setValidThursday(validThursday); //Thursday: is this rate applied on Thursday?
    setValidFriday(validFriday); //Friday: is this rate applied on Friday?
    setValidSaturday(validSaturday); //Saturday: is this rate applied on Saturday?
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
    ((DayOfWeekRateSchedule)newSchedule).setValidSunday(getValidSunday());
    ((DayOfWeekRateSchedule)newSchedule).setSunday((DailyRateSchedule)getSunday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidMonday(getValidMonday());
    ((DayOfWeekRateSchedule)newSchedule).setMonday((DailyRateSchedule)getMonday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidTuesday(getValidTuesday());
    ((DayOfWeekRateSchedule)newSchedule).setTuesday((DailyRateSchedule)getTuesday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidWednesday(getValidWednesday());
    ((DayOfWeekRateSchedule)newSchedule).setWednesday((DailyRateSchedule)getWednesday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidThursday(getValidThursday());
    ((DayOfWeekRateSchedule)newSchedule).setThursday((DailyRateSchedule)getThursday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidFriday(getValidFriday());
    ((DayOfWeekRateSchedule)newSchedule).setFriday((DailyRateSchedule)getFriday().newCopy());

    ((DayOfWeekRateSchedule)newSchedule).setValidSaturday(getValidSaturday());
    ((DayOfWeekRateSchedule)newSchedule).setSaturday((DailyRateSchedule)getSaturday().newCopy());

    // Make sure to call common handling always
    return super.copyParameters(newSchedule);
  }

  // Creates a new copy of a Rate Object
  public Object newCopy()
  { return copyParameters(new DayOfWeekRateSchedule()); }


  //  Sunday: is this rate applied on Sunday
  public boolean getValidSunday() { return validSunday; }
  public void setValidSunday(boolean validSunday) { this.validSunday = validSunday; }


  //  Sunday time: DailyRateSchedule for sunday
  public DailyRateSchedule getSunday() { return sunday; }
  /**
   * The reference is stored as given. It must not be null: copyParameters and decodeFromString
   * call methods on it without a check, and so do toString and toDebugString when the day is
   * valid. copyParameters gives the copy its own newCopy of it.
   */
  public void setSunday(DailyRateSchedule theSunday) { this.sunday = theSunday; }


  //  Monday: is this rate applied on Monday
  public boolean getValidMonday() { return validMonday; }
  public void setValidMonday(boolean validMonday) { this.validMonday = validMonday; }


  //  Monday time: DailyRateSchedule for Monday
  public DailyRateSchedule getMonday() { return monday; }
  public void setMonday(DailyRateSchedule theMonday) { this.monday = theMonday; }


  //  Tuesday: is this rate applied on Tuesday
  public boolean getValidTuesday() { return validTuesday; }
  public void setValidTuesday(boolean validTuesday) { this.validTuesday = validTuesday; }


  //  Tuesday time: DailyRateSchedule for Tuesday
  public DailyRateSchedule getTuesday() { return tuesday; }
  public void setTuesday(DailyRateSchedule theTuesday) { this.tuesday = theTuesday; }


  //  Wednesday: is this rate applied on Wednesday
  public boolean getValidWednesday() { return validWednesday; }
  public void setValidWednesday(boolean validWednesday) { this.validWednesday = validWednesday; }


  //  Wednesday time: DailyRateSchedule for Wednesday
  public DailyRateSchedule getWednesday() { return wednesday; }
  public void setWednesday(DailyRateSchedule theWednesday) { this.wednesday = theWednesday; }


  //  Thursday: is this rate applied on Thursday
  public boolean getValidThursday() { return validThursday; }
  public void setValidThursday(boolean validThursday) { this.validThursday = validThursday; }


  //  Thursday time: DailyRateSchedule for Thursday
  public DailyRateSchedule getThursday() { return thursday; }
  public void setThursday(DailyRateSchedule theThursday) { this.thursday = theThursday; }


  //  Friday: is this rate applied on Friday
  public boolean getValidFriday() { return validFriday; }
  public void setValidFriday(boolean validFriday) { this.validFriday = validFriday; }


  //  Friday time: DailyRateSchedule for Friday
  public DailyRateSchedule getFriday() { return friday; }
  public void setFriday(DailyRateSchedule theFriday) { this.friday = theFriday; }


  //  Saturday: is this rate applied on Saturday
  public boolean getValidSaturday() { return validSaturday; }
  public void setValidSaturday(boolean validSaturday) { this.validSaturday = validSaturday; }


  //  Saturday time: DailyRateSchedule for Saturday
  public DailyRateSchedule getSaturday() { return saturday; }
  public void setSaturday(DailyRateSchedule theSaturday) { this.saturday = theSaturday; }



  ////////////////////////////////////////////////////////////////////////
  // Object Methods
  ////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Disabled days print "disabled" and do not touch their daily schedule.
    return "Day of Week Schedule:\n  Sunday, " + (getValidSunday() ? getSunday().toString() : "disabled") +
                "\n  Monday, " + (getValidMonday() ? getMonday().toString() : "disabled") +
                "\n  Tuesday, " + (getValidTuesday() ? getTuesday().toString() : "disabled") +
                "\n  Wednesday, " + (getValidWednesday() ? getWednesday().toString() : "disabled") +
                "\n  Thursday, " + (getValidThursday() ? getThursday().toString() : "disabled") +
                "\n  Friday, " + (getValidFriday() ? getFriday().toString() : "disabled") +
                "\n  Saturday, " + (getValidSaturday() ? getSaturday().toString() : "disabled");
  }


  // Returns true if the schedule is currently effective
  protected boolean isEffective(
    long timeInstant,
    BTimeZone timeZone,
    long beginTimeInstant,
    long endTimeInstant)
  {
    // The day is taken in the supplied zone, so near midnight the result follows the local date
    // there. beginTimeInstant and endTimeInstant are not used.
    Calendar cal = Calendar.getInstance((TimeZone)timeZone.tzSupport());
    cal.setTime(new Date(timeInstant));

    // Calendar numbers SUNDAY as 1 through SATURDAY as 7. Each case returns only the matching
    // valid flag; the per-day DailyRateSchedule objects do not take part in this test.
    switch(cal.get(Calendar.DAY_OF_WEEK))
    {
      case Calendar.SUNDAY:
        return getValidSunday();
      case Calendar.MONDAY:
        return getValidMonday();
      case Calendar.TUESDAY:
        return getValidTuesday();
      case Calendar.WEDNESDAY:
        return getValidWednesday();
      case Calendar.THURSDAY:
        return getValidThursday();
      case Calendar.FRIDAY:
        return getValidFriday();
      case Calendar.SATURDAY:
        return getValidSaturday();
      default:
        // Will not get here as there are only 7 days of the week
        // this is just putting in a default just in case...
        System.out.println("Shouldn't ever get here in DayOfWeekRateSchedule!");
        // Unreachable for the seven DAY_OF_WEEK values; this returns effective.
        return true;
    }

  }

  // Used when displaying the object for debug purposes
  public String toDebugString()
  {
    StringBuffer str = new StringBuffer();

    // First get print ourselves
    str.append(super.toDebugString());
    str.append("\n         Sunday: " + (getValidSunday() ? getSunday().toDebugString() : "disabled") );
    str.append("\n         Monday: " + (getValidMonday() ? getMonday().toDebugString() : "disabled") );
    str.append("\n         Tuesday: " + (getValidTuesday() ? getTuesday().toDebugString() : "disabled") );
    str.append("\n         Wednesday: " + (getValidWednesday() ? getWednesday().toDebugString() : "disabled") );
    str.append("\n         Thursday: " + (getValidThursday() ? getThursday().toDebugString() : "disabled") );
    str.append("\n         Friday: " + (getValidFriday() ? getFriday().toDebugString() : "disabled") );
    str.append("\n         Saturday: " + (getValidSaturday() ? getSaturday().toDebugString() : "disabled") );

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

        // Names match getChildObjects. Boolean.valueOf yields true only for "true", ignoring case,
        // so any other text disables the day. Daily schedules are not read from XML and keep their
        // current values.
        if(elementName.equals("exclusive"))
        {
          setExclusive(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validSunday"))
        {
          setValidSunday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validMonday"))
        {
          setValidMonday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validTuesday"))
        {
          setValidTuesday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validWednesday"))
        {
          setValidWednesday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validThursday"))
        {
          setValidThursday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validFriday"))
        {
          setValidFriday(Boolean.valueOf(stringValue));
        }
        else if(elementName.equals("validSaturday"))
        {
          setValidSaturday(Boolean.valueOf(stringValue));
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
    // Eight entries: exclusive and the seven day flags. The per-day daily schedules are not
    // written, so an XML round trip carries only the flags.
    XmlSupport[] xmlChilds = new XmlSupport[8];

    xmlChilds[0] = new XmlSimple("exclusive", String.valueOf(getExclusive()));

    xmlChilds[1] = new XmlSimple("validSunday", String.valueOf(getValidSunday()));
    xmlChilds[2] = new XmlSimple("validMonday", String.valueOf(getValidMonday()));
    xmlChilds[3] = new XmlSimple("validTuesday", String.valueOf(getValidTuesday()));
    xmlChilds[4] = new XmlSimple("validWednesday", String.valueOf(getValidWednesday()));
    xmlChilds[5] = new XmlSimple("validThursday", String.valueOf(getValidThursday()));
    xmlChilds[6] = new XmlSimple("validFriday", String.valueOf(getValidFriday()));
    xmlChilds[7] = new XmlSimple("validSaturday", String.valueOf(getValidSaturday()));

    return xmlChilds;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String inputString)
  {
    // Null leaves every field unchanged.
    if(inputString == null) return;

    try {

      // Expects 15 ';'-separated tokens: exclusive, then for each day from Sunday to Saturday its
      // flag and its daily token. A daily token uses ':' inside, e.g. "true:8:0:0:0:17:0:0:0", so
      // it is never split here.
      StringTokenizer tokenizer = new StringTokenizer(inputString,";");

      // A short input throws NoSuchElementException, which is caught below. Days decoded before
      // that point keep their new values, and later days keep their old ones.
      setExclusive(Boolean.valueOf(tokenizer.nextToken()).booleanValue());

      // Sunday
      setValidSunday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      // The day's own decodeFromString swallows its errors, so a malformed daily token does not
      // stop the remaining days.
      getSunday().decodeFromString(tokenizer.nextToken());

      // Monday
      setValidMonday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getMonday().decodeFromString(tokenizer.nextToken());

      // Tuesday
      setValidTuesday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getTuesday().decodeFromString(tokenizer.nextToken());

      // Wednesday
      setValidWednesday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getWednesday().decodeFromString(tokenizer.nextToken());

      // Thursday
      setValidThursday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getThursday().decodeFromString(tokenizer.nextToken());

      // Friday
      setValidFriday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getFriday().decodeFromString(tokenizer.nextToken());

      // Saturday
      setValidSaturday(Boolean.valueOf(tokenizer.nextToken()).booleanValue());
      getSaturday().decodeFromString(tokenizer.nextToken());
    }
    catch(Exception e)
    {
      // Malformed input is ignored
    }
  }


  ////////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////////

  private boolean validSunday = true; //Sunday: is this rate applied on Sunday?
  /**
   * Each day gets its own instance with the whole-day defaults. Days share a schedule only if a
   * setter is given the same object.
   */
  private DailyRateSchedule sunday = new DailyRateSchedule(); //Sunday: daily schedule for Sunday

  private boolean validMonday = true; //Monday: is this rate applied on Monday?
  private DailyRateSchedule monday = new DailyRateSchedule(); //Monday: daily schedule for Monday

  private boolean validTuesday = true; //Tuesday: is this rate applied on Tuesday?
  private DailyRateSchedule tuesday = new DailyRateSchedule(); //Tuesday: daily schedule for Tuesday

  private boolean validWednesday = true; //Wednesday: is this rate applied on Wednesday?
  private DailyRateSchedule wednesday = new DailyRateSchedule(); //Wednesday: daily schedule for Wednesday

  private boolean validThursday = true; //validThursday: is this rate applied on Thursday?
  private DailyRateSchedule thursday = new DailyRateSchedule(); //Thursday: daily schedule for Thursday

  private boolean validFriday = true; //Friday: is this rate applied on Friday?
  private DailyRateSchedule friday = new DailyRateSchedule(); //Friday: daily schedule for Friday

  private boolean validSaturday = true; //Saturday: is this rate applied on Saturday?
  private DailyRateSchedule saturday = new DailyRateSchedule(); //Saturday: daily schedule for Saturday

  public static String TYPE = "DayOfWeekRateSchedule";
}
