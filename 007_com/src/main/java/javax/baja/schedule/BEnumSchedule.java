package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BEnumSchedule is an enum subclass of BWeeklySchedule.
 *
 *  Note:  The enum range of this schedule is given by the
 *  "range" entry of the facets property.
 */
public class BEnumSchedule
  extends BWeeklySchedule
  implements BIEnum
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /* 
  | Default output property
  | (type: javax.baja.status.BStatusEnum)
  */
  public static final Property defaultOutput = newProperty(268435712, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  
  /* 
  | Facets property holding the enum range
  | (type: javax.baja.sys.BFacets)
  */
  public static final Property facets = newProperty(268435712, BFacets.make("range", BEnumRange.NULL), null);

  /* 
  | Current output
  | (type: javax.baja.status.BStatusEnum)
  */
  public static final Property out = newProperty(2313, new BStatusEnum(BDynamicEnum.DEFAULT), null);

  /* 
  | Input
  | (type: javax.baja.status.BStatusEnum)
  */
  public static final Property in = newProperty(268435720, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);

  // nextTime
  public static final Property nextTime = newProperty(2315, BAbsTime.NULL, null);

  // nextValue
  public static final Property nextValue = newProperty(2315, new BStatusEnum(BDynamicEnum.DEFAULT), null);

////////////////////////////////////////////////////////////////
// Property-method accessor methods
////////////////////////////////////////////////////////////////

  /**
  Get the 'out' property.
  * @see javax.baja.schedule.BEnumSchedule#out
  */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  /**
  Set the 'out' property.
  * @see javax.baja.schedule.BEnumSchedule#out
  */
  public void setOut(BStatusEnum out) { set(BEnumSchedule.out, out, null); }

  /**
  Get the BStatusEnum in property.
  * @see javax.baja.schedule.BEnumSchedule#in
  */
  public BStatusEnum getIn() { return (BStatusEnum)get(in); }

  /**
  Set the BStatusEnum in property.
  * @see javax.baja.schedule.BEnumSchedule#in
  */
  public void setIn(BStatusEnum bse) { set(in, bse, null); }

  /**
  * Get the 'nextTime' property.
  * @see javax.baja.schedule.BEnumSchedule#nextTime
  */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }

  /**
  * Set the 'nextTime' property.
  * @see javax.baja.schedule.BEnumSchedule#nextTime
  */
  public void setNextTime(BAbsTime v) { set(BEnumSchedule.nextTime, v, null); }

  /**
  * Get the 'nextValue' property.
  * @see javax.baja.schedule.BEnumSchedule#nextValue
  */
  public BStatusEnum getNextValue() { return (BStatusEnum)get(nextValue); }
  
  /**
  * Set the 'nextValue' property.
  * @see javax.baja.schedule.BEnumSchedule#nextValue
  */
  public void setNextValue(BStatusEnum v) { set(BEnumSchedule.nextValue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Loaded once per class, and both getType and the Baja type system resolve this schedule through
   * it, so it must stay a static final field.
   */
  public static final Type TYPE = Sys.loadType(BEnumSchedule.class);

////////////////////////////////////////////////////////////////
// BIEnum
////////////////////////////////////////////////////////////////
  
  public BEnum getEnum() { return getOut().getValue(); }
  /**
   * Enum facets come from the schedule's facets property, whose "range" entry holds the enum
   * range. With the default BEnumRange.NULL, consumers see no named tags, only ordinals.
   */
  public BFacets getEnumFacets() { return getFacets(); }

////////////////////////////////////////////////////////////////
// BWeeklySchedule
////////////////////////////////////////////////////////////////

  protected void setNextVal(BStatusValue val) { setNextValue((BStatusEnum)val); }
  
}
