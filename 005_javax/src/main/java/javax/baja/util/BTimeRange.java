package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeRange provides a range defined between start and end times.
 *
 */
public class BTimeRange
  extends BStruct
{
  public BTimeRange()
  {
  }
  
  /**
   * Neither argument is checked, so a start after the end is kept as given and is read as a range
   * across midnight.
   */
  public BTimeRange(BTime startTime, BTime endTime)
  {  
    this.setStartTime(startTime);
    this.setEndTime(endTime);
  }

////////////////////////////////////////////////////////////////
// Property "startTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code startTime} property.
   * @see #getStartTime
   * @see #setStartTime
   */
  public static final Property startTime = newProperty(0, BTime.make(0,0,0,0), null);
  
  /**
   * Get the {@code startTime} property.
   * @see #startTime
   */
  public BTime getStartTime() { return (BTime)get(startTime); }
  
  /**
   * Set the {@code startTime} property.
   * @see #startTime
   */
  public void setStartTime(BTime v) { set(startTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "endTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code endTime} property.
   * @see #getEndTime
   * @see #setEndTime
   */
  public static final Property endTime = newProperty(0, BTime.make(0,0,0,0), null);
  
  /**
   * Get the {@code endTime} property.
   * @see #endTime
   */
  public BTime getEndTime() { return (BTime)get(endTime); }
  
  /**
   * Set the {@code endTime} property.
   * @see #endTime
   */
  public void setEndTime(BTime v) { set(endTime, v, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
  
  /**
   * Class Type for BTimeRange.
   */
  public static final Type TYPE = Sys.loadType(BTimeRange.class);
  
  /**
   * Get the runtime
   * Type for BTimeRange.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Includes (a start after the end wraps past midnight)
////////////////////////////////////////////////////////////////
  
  public boolean includes(BAbsTime t)
  {
    // Only the time of day is compared, so the date part of t is ignored.
    return test(t.getTimeOfDayMillis());
  }

  public boolean includes(BTime t)
  {
    return test(t.getTimeOfDayMillis());
  }
  
////////////////////////////////////////////////////////////////
// All Day
//////////////////////////////////////////////////////////////// 
  
  public boolean isAllDay()
  {
    // Equal start and end, including the default of midnight to midnight, takes the wrap branch of
    // test with end at 86400000, which covers every time of day.
    return getStartTime().equals(getEndTime());
  }  
  
////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    return new StringBuffer()
      .append(getStartTime().toString(cx))
      .append(" - ")
      .append(getEndTime().toString(cx))
      .toString();
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  private final boolean test(long millis)
  {    
    // Both bounds are read as milliseconds since midnight, the same scale as the tested value.
    long start = getStartTime().getTimeOfDayMillis();
    long end = getEndTime().getTimeOfDayMillis();
          
    // an end of midnight means the end of the day
    if (end == 0) end = 86400000;
    // When start is before end the range is closed on both ends; otherwise it wraps past midnight.
    // Example: 22:00 to 06:00 includes 23:00 and 05:00 but not 12:00.
    if (start < end)
      return (millis >= start && millis <= end);
    else    
      return (millis >= start || millis <= end);        
        
  }
}
