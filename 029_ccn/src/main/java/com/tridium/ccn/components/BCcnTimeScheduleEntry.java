package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One schedule period: a flag per weekday plus holiday, start and end times as text, and a period
 * label. A start or end of "24:00" is stored as "00:00".
 */
public class BCcnTimeScheduleEntry extends BComponent {

////////////////////////////////////////////////////////////////
// Property "mon"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>mon</code> property.
   * the monday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getMon
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setMon
   */
  public static final Property mon = newProperty(0, false, null);
  
  /**
   * Get the <code>mon</code> property.
   * the monday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#mon
   */
  public boolean getMon() { return getBoolean(mon); }
  
  /** 
   * Set the <code>mon</code> property.
   * the monday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#mon
   */
  public void setMon(boolean v) { setBoolean(mon, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "tues"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tues</code> property.
   * the tuesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getTues
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setTues
   */
  public static final Property tues = newProperty(0, false, null);
  
  /**
   * Get the <code>tues</code> property.
   * the tuesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#tues
   */
  public boolean getTues() { return getBoolean(tues); }
  
  /** 
   * Set the <code>tues</code> property.
   * the tuesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#tues
   */
  public void setTues(boolean v) { setBoolean(tues, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "wed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>wed</code> property.
   * the wednesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getWed
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setWed
   */
  public static final Property wed = newProperty(0, false, null);
  
  /**
   * Get the <code>wed</code> property.
   * the wednesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#wed
   */
  public boolean getWed() { return getBoolean(wed); }
  
  /** 
   * Set the <code>wed</code> property.
   * the wednesday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#wed
   */
  public void setWed(boolean v) { setBoolean(wed, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "thur"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>thur</code> property.
   * the thursday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getThur
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setThur
   */
  public static final Property thur = newProperty(0, false, null);
  
  /**
   * Get the <code>thur</code> property.
   * the thursday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#thur
   */
  public boolean getThur() { return getBoolean(thur); }
  
  /** 
   * Set the <code>thur</code> property.
   * the thursday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#thur
   */
  public void setThur(boolean v) { setBoolean(thur, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "fri"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>fri</code> property.
   * the friday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getFri
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setFri
   */
  public static final Property fri = newProperty(0, false, null);
  
  /**
   * Get the <code>fri</code> property.
   * the friday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#fri
   */
  public boolean getFri() { return getBoolean(fri); }
  
  /** 
   * Set the <code>fri</code> property.
   * the friday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#fri
   */
  public void setFri(boolean v) { setBoolean(fri, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "sat"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sat</code> property.
   * the saturday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getSat
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setSat
   */
  public static final Property sat = newProperty(0, false, null);
  
  /**
   * Get the <code>sat</code> property.
   * the saturday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sat
   */
  public boolean getSat() { return getBoolean(sat); }
  
  /** 
   * Set the <code>sat</code> property.
   * the saturday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sat
   */
  public void setSat(boolean v) { setBoolean(sat, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "sun"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sun</code> property.
   * the sunday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getSun
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setSun
   */
  public static final Property sun = newProperty(0, false, null);
  
  /**
   * Get the <code>sun</code> property.
   * the sunday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sun
   */
  public boolean getSun() { return getBoolean(sun); }
  
  /** 
   * Set the <code>sun</code> property.
   * the sunday state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sun
   */
  public void setSun(boolean v) { setBoolean(sun, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "holiday"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>holiday</code> property.
   * the HOL state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getHoliday
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setHoliday
   */
  public static final Property holiday = newProperty(0, false, null);
  
  /**
   * Get the <code>holiday</code> property.
   * the HOL state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#holiday
   */
  public boolean getHoliday() { return getBoolean(holiday); }
  
  /** 
   * Set the <code>holiday</code> property.
   * the HOL state for a Time Schedule day
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#holiday
   */
  public void setHoliday(boolean v) { setBoolean(holiday, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "from"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>from</code> property.
   * the start time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getFrom
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setFrom
   */
  public static final Property from = newProperty(0, "", null);
  
  /**
   * Get the <code>from</code> property.
   * the start time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#from
   */
  public String getFrom() { return getString(from); }
  
  /** 
   * Set the <code>from</code> property.
   * the start time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#from
   */
  public void setFrom(String v) { setString(from, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "to"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>to</code> property.
   * the end time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getTo
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setTo
   */
  public static final Property to = newProperty(0, "", null);
  
  /**
   * Get the <code>to</code> property.
   * the end time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#to
   */
  public String getTo() { return getString(to); }
  
  /** 
   * Set the <code>to</code> property.
   * the end time of the period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#to
   */
  public void setTo(String v) { setString(to, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "periodNo"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>periodNo</code> property.
   * the period number when determining the override period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getPeriodNo
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setPeriodNo
   */
  public static final Property periodNo = newProperty(0, "", null);
  
  /**
   * Get the <code>periodNo</code> property.
   * the period number when determining the override period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#periodNo
   */
  public String getPeriodNo() { return getString(periodNo); }
  
  /** 
   * Set the <code>periodNo</code> property.
   * the period number when determining the override period
   * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#periodNo
   */
  public void setPeriodNo(String v) { setString(periodNo, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTimeScheduleEntry.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
  
  public BCcnTimeScheduleEntry()
  {
    // The default constructor leaves every day unset and both times at "00:00". The period label
    // is set to "Period " with a trailing space and no number.
    this(false,false,false,false,false,false,false,false,"00:00","00:00","Period ");
  }
  
  /**
   * Day flags run Monday to Sunday, then holiday. start and end must not be null, because
   * equalsIgnoreCase is called on them.
   */
  public BCcnTimeScheduleEntry(boolean m, boolean t, boolean w, boolean th, boolean f, boolean sa, boolean su, boolean hol, String start, String end, String number)
  {
      setMon(m);
      setTues(t);
      setWed(w);
      setThur(th);
      setFri(f);
      setSat(sa);
      setSun(su);
      setHoliday(hol);
      
      // midnight given as 24:00 is stored as 00:00
      
      if(start.equalsIgnoreCase("24:00"))
        setFrom("00:00");
      else
        setFrom(start);
      
      // The end time gets the same 24:00 to 00:00 mapping as the start. A period ending at
      // midnight is therefore stored with "00:00" as its end.
      if(end.equalsIgnoreCase("24:00"))
        setTo("00:00");
      else
        setTo(end);
      
      // The period label is stored exactly as passed.
      setPeriodNo(number);
  }
  
  /**
   * The copy constructor repeats the 24:00 mapping. This matters because setFrom and setTo can
   * store "24:00" directly, and a copy must still come out as "00:00".
   */
  public BCcnTimeScheduleEntry(BCcnTimeScheduleEntry entry)
  {
      setMon(entry.getMon());
      setTues(entry.getTues());
      setWed(entry.getWed());
      setThur(entry.getThur());
      setFri(entry.getFri());
      setSat(entry.getSat());
      setSun(entry.getSun());
      setHoliday(entry.getHoliday());
      
      // If the source holds "24:00", the copy stores "00:00"; any other start string is copied
      // unchanged.
      if(entry.getFrom().equalsIgnoreCase("24:00"))
        setFrom("00:00");
      else
        setFrom(entry.getFrom());
      
      if(entry.getTo().equalsIgnoreCase("24:00"))
        setTo("00:00");
      else
        setTo(entry.getTo());
      
      // The label is copied without change.
      setPeriodNo(entry.getPeriodNo());
  }
}
