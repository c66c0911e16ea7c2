package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Calendar schedule whose boolean output is true while at least one child schedule is effective at
 * the given time, and false otherwise.
 */
public class BCalendarSchedule extends BControlSchedule
{
/*
/ Properties
/*
*/

  /**
   * Slot for the alwaysEffective property.
   */
  public static final Property alwaysEffective = newProperty(268435460, false, null);

  /**
   * Slot for the defaultOutput property.
   */
  public static final Property defaultOutput = newProperty(6, new BStatusBoolean(false), null);

  /**
   * Slot for the facets property.
   * Facets of the BStatusBoolean values.
   */
  public static final Property facets = newProperty(268435456, BFacets.make("trueText", BString.make("true"), "falseText", BString.make("false")), null);

  /**
   * Slot for the union property.
   */
  public static final Property union = newProperty(268435461, true, null);

  /**
   * Slot for the {@link #getIn in} property.
   * This is the input property of the calendar.
   * @see javax.baja.status.BStatusBoolean
   */
  public static final Property in = newProperty(268435464, new BStatusBoolean(false, BStatus.nullStatus), null);

  /**
   * Slot for the {@link #getOut out} property.
   * This is the output property of the calendar.
   * @see BStatusBoolean
   */
  public static final Property out = newProperty(11, new BStatusBoolean(false), null);

  /**
   * Slot for the {@link #getNextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public static final Property nextTime = newProperty(11, BAbsTime.NULL, null);

  /**
   * Slot for the {@link #getNextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public static final Property nextValue = newProperty(11, new BStatusBoolean(false), null);

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the {@link #in in} property.
   * This is the input property of the calendar.
   * @see javax.baja.status.BStatusBoolean
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }

  /**
   * Set the {@link #in in} property.
   * This is the input property of the calendar.
   * @see javax.baja.status.BStatusBoolean
   */
  public void setIn(BStatusBoolean v) { set(in, v, null); }

  /**
   * Get the {@link #out out} property.
   * This is the output property of the calendar.
   * @see BStatusBoolean
   */
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  /**
   * Set the {@link #out out} property.
   * This is the output property of the calendar.
   * @see BStatusBoolean
   */
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  /**
   * Get the {@link #nextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }

  /**
   * Set the {@link #nextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public void setNextTime(BAbsTime v) { set(nextTime, v, null); }

  /**
   * Get the {@link #nextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public BStatusBoolean getNextValue() { return (BStatusBoolean)get(nextValue); }

  /**
   * Set the {@link #nextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public void setNextValue(BStatusBoolean v) { set(nextValue, v, null); }

/*
/ Type
/*
*/

  public Type getType() { return TYPE; }

  /**
   * Get the instance type for this object.
   */
  public static final Type TYPE = Sys.loadType(BCalendarSchedule.class);

  /**
   * Walks the array from the end, so removing an element does not shift the ones still to be
   * checked. Only children that report as expired are removed, and each removal is logged with the
   * child's name, which is captured before the call to remove.
   */
  public void doCleanup()
  {
    BAbstractSchedule[] schedules = getSchedules();
    for (int i=schedules.length; --i>=0; )
    {
      if (isExpired(schedules[i]))
      {
        String name = schedules[i].getName();
        remove(schedules[i]);
        log.message(toPathString()+" removing expired event  "+name);
      }
    }
  }

  /**
   * The output for a time is simply whether this calendar is effective at that time. It is always
   * built with the default status of BStatusBoolean.
   */
  public BStatusValue getOutput(BAbsTime forTime)
  {
    return new BStatusBoolean(this.isEffective(forTime));
  }

  /**
   * Returns the first effective child in array order. If no child is effective it returns this
   * calendar itself, which serves as the marker for "none".
   */
  public BAbstractSchedule getOutputSource(BAbsTime forTime)
  {
    BAbstractSchedule[] schedules = getSchedules();
    for (int i=0, length = schedules.length; i<length; ++i)
    {
      if (schedules[i].isEffective(forTime)) return (schedules[i]);
    }
    return this;
  }

  /**
   * Maps the source from getOutputSource to a value. This calendar itself, meaning no child
   * matched, gives false, and any other source gives true. For example, with two children where
   * only the second is effective at a time t, the source is the second child and the output is
   * true.
   */
  protected BStatusValue getOutput(BAbstractSchedule source)
  {
    if (source == this) return new BStatusBoolean(false);
    return new BStatusBoolean(true);
  }

  /**
   * Callers must pass a BStatusBoolean; any other status type fails here with a
   * ClassCastException.
   */
  protected void setNextVal(BStatusValue nextVal)
  {
    setNextValue((BStatusBoolean)nextVal);
  }

}
