package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** 
 * StringSchedule is an WeeklySchedule for string values output to strings on the net.
 *
 */  
public class BStringSchedule
  extends BWeeklySchedule
{       

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Properties  -----------------------------------------------------------

  /**
   * Slot for the {@code defaultOutput} property.
   */
  public static final Property defaultOutput = newProperty(268435712, new BStatusString("", BStatus.nullStatus), null);

  /**
   * Slot for the {@code out} property.
   * @see javax.baja.schedule.BStringSchedule#getOut
   * @see javax.baja.schedule.BStringSchedule#setOut
   */
  public static final Property out = newProperty(2313, new BStatusString(), null);
  
  /**
   * Get the {@code out} property.
   * @see javax.baja.schedule.BStringSchedule#out
   */
  public BStatusString getOut() { return (BStatusString)get(out); }
  
  /**
   * Set the {@code out} property.
   * @see javax.baja.schedule.BStringSchedule#out
   */
  public void setOut(BStatusString v) { set(out, v, null); }

  /**
   * Slot for the {@code in} property.
   * @see javax.baja.schedule.BStringSchedule#getIn
   * @see javax.baja.schedule.BStringSchedule#setIn
   */
  public static final Property in = newProperty(268435720, new BStatusString("", BStatus.nullStatus), null);
  
  /**
   * Get the {@code in} property.
   * @see javax.baja.schedule.BStringSchedule#in
   */
  public BStatusString getIn() { return (BStatusString)get(in); }
  
  /**
   * Set the {@code in} property.
   * @see javax.baja.schedule.BStringSchedule#in
   */
  public void setIn(BStatusString v) { set(in, v, null); }

  /**
   * Slot for the {@code nextTime} property.
   * @see javax.baja.schedule.BStringSchedule#getNextTime
   * @see javax.baja.schedule.BStringSchedule#setNextTime
   */
  public static final Property nextTime = newProperty(2315, BAbsTime.NULL, null);
  
  /**
   * Get the {@code nextTime} property.
   * @see javax.baja.schedule.BStringSchedule#nextTime
   */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }
  
  /**
   * Set the {@code nextTime} property.
   * @see javax.baja.schedule.BStringSchedule#nextTime
   */
  public void setNextTime(BAbsTime v) { set(nextTime, v, null); }

  /**
   * Slot for the {@code nextValue} property.
   * @see javax.baja.schedule.BStringSchedule#getNextValue
   * @see javax.baja.schedule.BStringSchedule#setNextValue
   */
  public static final Property nextValue = newProperty(2315, new BStatusString(""), null);
  
  /**
   * Get the {@code nextValue} property.
   * @see javax.baja.schedule.BStringSchedule#nextValue
   */
  public BStatusString getNextValue() { return (BStatusString)get(nextValue); }
  
  /**
   * Set the {@code nextValue} property.
   * @see javax.baja.schedule.BStringSchedule#nextValue
   */
  public void setNextValue(BStatusString v) { set(nextValue, v, null); }

//  Type  ------------------------------------------------------------------

  /** 
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * As in the numeric schedule, defaultOutput has no typed accessors here.
   */
  public static final Type TYPE = Sys.loadType(BStringSchedule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  protected void setNextVal(BStatusValue bval)
  {
    // The cast needs a BStatusString; any other status value type throws ClassCastException.
    setNextValue((BStatusString) bval); 
  }
}
