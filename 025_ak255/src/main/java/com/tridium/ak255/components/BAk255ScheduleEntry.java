/*
 * Holds one schedule entry of an AK255 device, a lighting zone entry or an HVAC setback entry
 * depending on which of those the parent is. The parse methods and decodeXElem store the raw XML
 * strings in the package fields, then updateProperties turns them into properties through
 * ParseUtil. It fills either the absolute or the relative on/off times according to the schedule
 * type. The modify action hands out an editable copy, is queued on the network through post, and
 * doModify sends a write request built from the copy. Static helpers encode an entry's times as
 * hhmm integers and its days and holidays through ParseUtil for those writes.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteHvacSetbackScheduleRequest;
import com.tridium.ak255.comm.req.BAk255WriteLightingZoneRequest;
import com.tridium.ak255.comm.req.BAk255WriteRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BScheduleTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * BAk255ScheduleEntry.
 * <p>
 * Component for a single AK255 schedule entry (lighting zone or HVAC setback).
 *
 */

public class BAk255ScheduleEntry
  extends BComponent
{



/*- Class Facets -*/
  public static BFacets TIME_FACETS = BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(false),
                                                     BFacets.SHOW_TIME_ZONE, BBoolean.make(false));
  /**
   * Bounds relative times to plus or minus 1439 minutes, one minute short of a day, so an offset
   * never reaches 24:00 either way.
   */
  public static BFacets REL_TIME_FACETS = BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(false),
                                                        BFacets.MAX, BRelTime.makeMinutes(1439),
                                                        BFacets.MIN, BRelTime.makeMinutes(-1439));


/*- Class Properties -*/
  public static final Property   scheduleIndex   = newProperty(Flags.READONLY | Flags.HIDDEN, 0, null );
  /**
   * Ordinal 0 is treated as standard everywhere in this class, and any other ordinal selects the
   * relative times.
   */
  public static final Property   scheduleType    = newProperty(Flags.READONLY, BScheduleTypeEnum.standard, null);
  public static final Property   onTime          = newProperty(Flags.READONLY, BTime.make(0, 0, 0), TIME_FACETS );
  public static final Property   offTime         = newProperty(Flags.READONLY, BTime.make(0, 0, 0), TIME_FACETS );
  /**
   * Hidden by default; updateProperties and updatePropertyFlags unhide the relative pair and hide
   * the absolute pair for non-standard types.
   */
  public static final Property   relOnTime       = newProperty(Flags.READONLY | Flags.HIDDEN, BRelTime.make(0L), REL_TIME_FACETS );
  public static final Property   relOffTime      = newProperty(Flags.READONLY | Flags.HIDDEN, BRelTime.make(0L), REL_TIME_FACETS );
  public static final Property   weekDays        = newProperty(Flags.READONLY, BDaysOfWeekBits.ALL, null);
  public static final Property   holidays        = newProperty(Flags.READONLY, BHolidayBits.ALL, null);
  /**
   * Transient, so the value is not saved with the station and starts false after a restart.
   */
  public static final Property   isOrphan        = newProperty(Flags.TRANSIENT | Flags.HIDDEN, false, null);



/*- Class Actions -*/
  public static final Action modify = newAction(Flags.ASYNC, new BComponent(), null );


/*- fields -*/
  int     index;
  /**
   * Raw text from the last parse, kept so that updateProperties can convert it; decodeXElem only
   * overwrites the strings whose elements are present.
   */
  String  strType;
  String  strOnTime;
  String  strOffTime;
  String  strWeekdays;
  String  strHolidays;




////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  public int getScheduleIndex() { return getInt(scheduleIndex); }
  public void setScheduleIndex(int v) { setInt(scheduleIndex, v, null); }

  public BScheduleTypeEnum getScheduleType() { return (BScheduleTypeEnum)get(scheduleType); }
  public void setScheduleType(BScheduleTypeEnum v) { set(scheduleType, v, null); }

  public BTime getOnTime() { return (BTime)get(onTime); }
  public void setOnTime(BTime v) { set(onTime, v, null); }

  public BTime getOffTime() { return (BTime)get(offTime); }
  public void setOffTime(BTime v) { set(offTime, v, null); }

  public BRelTime getRelOnTime() { return (BRelTime)get(relOnTime); }
  public void setRelOnTime(BRelTime v) { set(relOnTime, v, null); }

  public BRelTime getRelOffTime() { return (BRelTime)get(relOffTime); }
  public void setRelOffTime(BRelTime v) { set(relOffTime, v, null); }

  public BDaysOfWeekBits getWeekDays() { return (BDaysOfWeekBits)get(weekDays); }
  public void setWeekDays(BDaysOfWeekBits v) { set(weekDays, v, null); }

  public BHolidayBits getHolidays() { return (BHolidayBits)get(holidays); }
  public void setHolidays(BHolidayBits v) { set(holidays, v, null); }

  public boolean getIsOrphan() { return getBoolean(isOrphan); }
  public void setIsOrphan(boolean v) { setBoolean(isOrphan, v, null); }

  public void modify(BComponent parameter) { invoke(modify, parameter, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType()          { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ScheduleEntry.class);


////////////////////////////////////////////////////////////////
// Component overloads
////////////////////////////////////////////////////////////////
  public BValue getActionParameterDefault(Action action)
  {
    if (action.equals(modify) )
    {
      // Works on a copy so that editing the dialog argument never changes this entry, and clears
      // READONLY only on the six editable slots; index and type stay read-only.
      BAk255ScheduleEntry entry = (BAk255ScheduleEntry)this.newCopy();
      int flags = 0;

      flags = entry.getFlags(offTime);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(offTime, flags);

      flags = entry.getFlags(onTime);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(onTime, flags);

      flags = entry.getFlags(relOnTime);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(relOnTime, flags);

      flags = entry.getFlags(relOffTime);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(relOffTime, flags);

      flags = entry.getFlags(weekDays);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(weekDays, flags);

      flags = entry.getFlags(holidays);
      flags = (flags & ~Flags.READONLY);
      entry.setFlags(holidays, flags);

      return entry;

    }

    return super.getActionParameterDefault(action);

  }

  public IFuture post(Action action, BValue argument, Context cx)
  {
    // A modify is queued on the device's network so that doModify runs off the caller's thread;
    // with no device or network it falls back to the default post.
    if (action.equals(modify))
    {
      BAk255Device d = getDevice();
      if (d != null)
      {
        BAk255Network net = (BAk255Network)d.getNetwork();
        if (net != null)
          return net.postAsync(new Invocation(this, action, argument, cx));
      }
    }

    return super.post(action, argument, cx);
  }

  /**
   * Walks up through every ancestor, not just the parent, because the entry sits under a zone or
   * setback component, and returns null if no device is found.
   */
  public BAk255Device getDevice()
  {
    BComplex c = getParent();
    while(c != null)
    {
      if (c instanceof BAk255Device)
        return (BAk255Device)c;

      c = c.getParent();
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Action Calls
////////////////////////////////////////////////////////////////
  public void doModify(BComponent parameter)
  {
    System.out.println("doModify with: " +parameter);

    BAk255Device d = getDevice();
    if (d != null)
    {
      BAk255WriteRequest wr = null;
      // The request class follows the parent: a setback write gets this entry and the edited copy,
      // while a lighting write gets the parent zone and the copy.
      if (getParent() instanceof BAk255HvacNightSetback)
        wr = new BAk255WriteHvacSetbackScheduleRequest(d, this, (BAk255ScheduleEntry)parameter);
      else if (getParent() instanceof BAk255LightingZone)
        wr = new BAk255WriteLightingZoneRequest(d, (BAk255LightingZone)getParent(), (BAk255ScheduleEntry)parameter, false);

      BAk255Network net = (BAk255Network)d.getNetwork();
      if (net != null)
      {
        // The request goes through the device's communicator; the entry's own properties are not
        // changed here.
        DdfRequestUtil.communicateSync(d.getDdfCommunicator(), wr);
      }
    }
  }


////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////
  public static String getSetbackOnString(BAk255ScheduleEntry sched) {
    // Standard entries send the absolute on time and others the relative one, both as hhmm numbers
    // in decimal text.
    if (sched.getScheduleType().getOrdinal() == 0) // standard
      return Integer.toString(BAk255ScheduleEntry.getBcdTime(sched.getOnTime()));
    else
      return Integer.toString(BAk255ScheduleEntry.getBcdRelTime(sched.getRelOnTime()));
  }

  public static String getSetbackOffString(BAk255ScheduleEntry sched) {
    if (sched.getScheduleType().getOrdinal() == 0) // standard
      return Integer.toString(BAk255ScheduleEntry.getBcdTime(sched.getOffTime()));
    else
      return Integer.toString(BAk255ScheduleEntry.getBcdRelTime(sched.getRelOffTime()));
  }

  public static String getSetbackWeekdayString(BAk255ScheduleEntry sched) {
    return ParseUtil.encodeDaysOfWeek(sched.getWeekDays());
  }

  public static String getSetbackHolidayString(BAk255ScheduleEntry sched) {
    return ParseUtil.encodeHolidays(sched.getHolidays());
  }

  /**
   * Splits total minutes into hours and the remainder: 90 minutes gives 1 hour and 30, so 130; -90
   * gives -1 hour and -30 by Java's truncating division, so -130.
   */
  private static final int getBcdRelTime(BRelTime relTime) {
    int minutes = (int)relTime.getMinutes();
    int hours = minutes / 60;
    minutes -= hours * 60;
    return ((hours * 100) + minutes);
  }

  /**
   * Packs the hour and minute as decimal digits, so 14:05 becomes 1405; seconds are dropped.
   */
  private static final int getBcdTime(BTime time) {
    int minutes = time.getMinute();
    int hours = time.getHour();
    return ((hours * 100) + minutes);
  }

  /**
   * Reads each child element's first text node by name; unknown names are ignored, and the index
   * is not touched, so it keeps its earlier value.
   */
  public void decodeXElem(XElem[] subtree)
  {
    int len = subtree.length;
    for (int i=0; i < len; ++i)
    {
      String value = subtree[i].text(0).toString();
      String name = subtree[i].name();

      if (name.equals("type"))
        { strType = value; }
      else if (name.equals("on_time"))
        { strOnTime = value; }
      else if (name.equals("off_time"))
        { strOffTime = value; }
      else if (name.equals("weekdays"))
        { strWeekdays = value; }
      else if (name.equals("holidays"))
        { strHolidays = value; }
    }

    updateProperties();

  }

  public void parseLightingSchedule(XElem schedElem)
  {
    // Lighting data carries index and type as attributes and the times, days and holidays as child
    // elements; a missing child falls back to midnight or to blank strings of seven characters for
    // days and eight for holidays.
    this.index        = schedElem.geti("index", 0);
    this.strType      = schedElem.get("type", "Standard");
    this.strOnTime    = ParseUtil.getStringElemValue(schedElem, "on", "12:00AM");
    this.strOffTime   = ParseUtil.getStringElemValue(schedElem, "off", "12:00AM");
    this.strWeekdays  = ParseUtil.getStringElemValue(schedElem, "days", "       ");
    this.strHolidays  = ParseUtil.getStringElemValue(schedElem, "holidays", "        ");

    updateProperties();
  }

  public void parseSetbackSchedule(XElem schedElem)
  {
    this.index          = schedElem.geti("index", 0);
    this.strType        = schedElem.get("type", "Standard");
    // Setback data carries every field as an attribute, with start and stop in place of on and
    // off.
    this.strOnTime      = schedElem.get("start", "12:00AM");
    this.strOffTime     = schedElem.get("stop", "12:00AM");
    this.strWeekdays    = schedElem.get("days", "       ");
    this.strHolidays    = schedElem.get("holidays", "        ");

    updateProperties();
  }

  /**
   * Repeats the hide/show rule of updateProperties without changing any values, for when only the
   * type has been set.
   */
  public void updatePropertyFlags()
  {
    if (getScheduleType().getOrdinal() == 0) // standard
    {
      setFlags(relOnTime, getFlags(relOnTime) | Flags.HIDDEN);
      setFlags(relOffTime, getFlags(relOffTime) | Flags.HIDDEN);
      setFlags(onTime, getFlags(onTime) & ~Flags.HIDDEN);
      setFlags(offTime, getFlags(offTime) & ~Flags.HIDDEN);
    }
    else // RELATIVE
    {
      setFlags(onTime, getFlags(onTime) | Flags.HIDDEN);
      setFlags(offTime, getFlags(offTime) | Flags.HIDDEN);
      setFlags(relOnTime, getFlags(relOnTime) & ~Flags.HIDDEN);
      setFlags(relOffTime, getFlags(relOffTime) & ~Flags.HIDDEN);
    }
  }

  private void updateProperties()
  {
    setScheduleIndex(index);
    // The text is lowercased before make, so "Standard" from the default above maps to the same
    // tag as "standard".
    setScheduleType(BScheduleTypeEnum.make(strType.toLowerCase()));
    setWeekDays(ParseUtil.parseDaysOfWeek(strWeekdays));
    setHolidays(ParseUtil.parseHolidayBits(strHolidays));

    // A standard entry zeroes both relative times, while a relative entry leaves the absolute
    // times at whatever they held before.
    if (getScheduleType().getOrdinal() == 0) // standard
    {
      setFlags(relOnTime, getFlags(relOnTime) | Flags.HIDDEN);
      setFlags(relOffTime, getFlags(relOffTime) | Flags.HIDDEN);
      setFlags(onTime, getFlags(onTime) & ~Flags.HIDDEN);
      setFlags(offTime, getFlags(offTime) & ~Flags.HIDDEN);

      setOnTime(ParseUtil.parseTime(strOnTime));
      setOffTime(ParseUtil.parseTime(strOffTime));
      setRelOnTime(BRelTime.make(0L));
      setRelOffTime(BRelTime.make(0L));
    }
    else // RELATIVE
    {
      setFlags(onTime, getFlags(onTime) | Flags.HIDDEN);
      setFlags(offTime, getFlags(offTime) | Flags.HIDDEN);
      setFlags(relOnTime, getFlags(relOnTime) & ~Flags.HIDDEN);
      setFlags(relOffTime, getFlags(relOffTime) & ~Flags.HIDDEN);

      // The same on and off strings are read as offsets here instead of clock times.
      setRelOnTime(ParseUtil.parseRelTime(strOnTime));
      setRelOffTime(ParseUtil.parseRelTime(strOffTime));
    }
  }

  /** Constructor. */
  public BAk255ScheduleEntry()
  {
    // Starts every raw string empty and the index at 0 until one of the parse methods fills them.
    initFields();
  }


  /** Initialize the fields of this component. */
  private final void initFields()
  {
    this.index = 0;
    this.strType = "";
    this.strOnTime = "";
    this.strOffTime = "";
    this.strWeekdays = "";
    this.strHolidays = "";
  }

}
