package com.tridium.eas.cost.datatypes;

import javax.baja.timezone.BTimeZone;

/**
 *
 * Describes a collection of rate schedules which is valid when all rate
 * schedules which are a part of this are valid.  This is used for
 * defining a <i>composite</i> adjustment in rate based on multiple attributes.
 * For example, room occupied and under alarm.
 *
 */
public class IntersectionCompositeRateSchedule extends CompositeRateSchedule
{

  ////////////////////////////////////////////////////////////////////////
  // Public Constructors
  ////////////////////////////////////////////////////////////////////////

  // Default constructor
  public IntersectionCompositeRateSchedule() { super(); }

  // Constructor taking a name
  public IntersectionCompositeRateSchedule(String name) { super(name); }


  ////////////////////////////////////////////////////////////////////////
  // Accessors and Mutators
  ////////////////////////////////////////////////////////////////////////

  // Creates a new copy of a Rate Object
  public Object newCopy()
  { return copyParameters(new IntersectionCompositeRateSchedule()); }



  ////////////////////////////////////////////////////////////////////////
  // Object Methods
  ////////////////////////////////////////////////////////////////////////

  // Returns true if every contained schedule is effective, or if there are none.
  protected boolean isEffective(
    long timeInstant,
    BTimeZone timeZone,
    long beginTimeInstant,
    long endTimeInstant)
  {
    // Logical AND of the contained schedules, stopping at the first one that is not effective. A
    // null or empty list counts as effective, so an empty intersection never restricts. Each child
    // is tested through isScheduleEffective with the same four arguments, in array order.
    RateSchedule[] rates = getRateSchedules();
    if(rates != null && rates.length > 0)
    {
      for(int i=0; i<rates.length; i++)
      {
        if(!rates[i].isScheduleEffective(timeInstant, timeZone, beginTimeInstant, endTimeInstant))
        {
          return false;
        }
      }
    }
    else
    {
      return true;
    }
    return true;
  }

  // Returns the type name of this RateSchedule class
  public String getType()
  { return TYPE; }



  ////////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////////

  public static String TYPE = "IntersectionCompositeRateSchedule";
}
