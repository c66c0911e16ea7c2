package javax.baja.schedule;

import javax.baja.data.BIDataValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/** 
 * NumericSchedule is an WeeklySchedule for use with numeric data.
 *
 */  
public class BNumericSchedule
  extends BWeeklySchedule
  implements BINumeric
{      

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Properties  -----------------------------------------------------------

  /**
   * Slot for the {@code defaultOutput} property.
   */
  public static final Property defaultOutput = newProperty(268435712, new BStatusNumeric(0.0, BStatus.nullStatus), null);

  /**
   * Slot for the {@code facets} property.
   * @see javax.baja.schedule.BNumericSchedule#getFacets
   */
  public static final Property facets = newProperty(268435712, BFacets.make(new String[]{"units", "precision", "min", "max"}, new BIDataValue[]{BUnit.NULL, BInteger.make(1), BFloat.make(Float.NEGATIVE_INFINITY), BFloat.make(Float.POSITIVE_INFINITY)}), null);

  /**
   * Slot for the {@code out} property.
   * @see javax.baja.schedule.BNumericSchedule#getOut
   * @see javax.baja.schedule.BNumericSchedule#setOut
   */
  public static final Property out = newProperty(2313, new BStatusNumeric(0.0, BStatus.nullStatus), null);
  
  /**
   * Get the {@code out} property.
   * @see javax.baja.schedule.BNumericSchedule#out
   */
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }
  
  /**
   * Set the {@code out} property.
   * @see javax.baja.schedule.BNumericSchedule#out
   */
  public void setOut(BStatusNumeric v) { set(out, v, null); }

  /**
   * Slot for the {@code in} property.
   * @see javax.baja.schedule.BNumericSchedule#getIn
   * @see javax.baja.schedule.BNumericSchedule#setIn
   */
  public static final Property in = newProperty(268435720, new BStatusNumeric(0.0, BStatus.nullStatus), null);
  
  /**
   * Get the {@code in} property.
   * @see javax.baja.schedule.BNumericSchedule#in
   */
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }
  
  /**
   * Set the {@code in} property.
   * @see javax.baja.schedule.BNumericSchedule#in
   */
  public void setIn(BStatusNumeric v) { set(in, v, null); }

  /**
   * Slot for the {@code nextTime} property.
   * @see javax.baja.schedule.BNumericSchedule#getNextTime
   * @see javax.baja.schedule.BNumericSchedule#setNextTime
   */
  public static final Property nextTime = newProperty(2315, BAbsTime.NULL, null);
  
  /**
   * Get the {@code nextTime} property.
   * @see javax.baja.schedule.BNumericSchedule#nextTime
   */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }
  
  /**
   * Set the {@code nextTime} property.
   * @see javax.baja.schedule.BNumericSchedule#nextTime
   */
  public void setNextTime(BAbsTime v) { set(nextTime, v, null); }

  /**
   * Slot for the {@code nextValue} property.
   * @see javax.baja.schedule.BNumericSchedule#getNextValue
   * @see javax.baja.schedule.BNumericSchedule#setNextValue
   */
  public static final Property nextValue = newProperty(2315, new BStatusNumeric(0.0), null);
  
  /**
   * Get the {@code nextValue} property.
   * @see javax.baja.schedule.BNumericSchedule#nextValue
   */
  public BStatusNumeric getNextValue() { return (BStatusNumeric)get(nextValue); }
  
  /**
   * Set the {@code nextValue} property.
   * @see javax.baja.schedule.BNumericSchedule#nextValue
   */
  public void setNextValue(BStatusNumeric v) { set(nextValue, v, null); }

//  Type  ------------------------------------------------------------------

  /** 
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * The defaultOutput and facets slots have no typed accessors here; getNumericFacets relies on
   * getFacets from the superclass.
   */
  public static final Type TYPE = Sys.loadType(BNumericSchedule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public double getNumeric() { return getOut().getValue(); }

  /**
   * Exposes the facets slot, which by default has units, precision 1 and an unbounded min and max,
   * as the numeric facets of this schedule.
   */
  public BFacets getNumericFacets() { return  getFacets(); }


  /**
   * The base schedule hands over a generic status value; the cast needs a BStatusNumeric and
   * throws ClassCastException for any other type.
   */
  protected void setNextVal(BStatusValue bval)
  {
    setNextValue((BStatusNumeric) bval);
  }

}
