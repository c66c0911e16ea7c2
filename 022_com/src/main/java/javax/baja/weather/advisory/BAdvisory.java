/*
 * Holds one weather advisory as a component. Its status-valued properties carry the urgency,
 * severity, certainty, state and texts, and its effective and expires times drive its lifecycle.
 * While running, a clock ticket stays pointed at the expires time. When that ticket fires, the
 * update action climbs from the advisory container through the current conditions to the weather
 * report and refreshes the whole report. A status change on the advisory is pushed down into its
 * status-valued children, and advisories sort by urgency and then newest effective time first.
 */
package javax.baja.weather.advisory;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherState;

/**
 * Implements BIStatus through getStatus, which returns the status property that changed() copies
 * bits from into the children.
 */
public class BAdvisory
    extends BComponent
  implements BIComparable, BIStatus
{

//--------------------------------------------------------------------------
// Fields
//--------------------------------------------------------------------------

  public final static Property status = newProperty(1, BStatus.alarm, null);

  /**
   * Typed BValue in its accessors, so any value can be stored; the default is the unknown urgency
   * tag.
   */
  public final static Property id = newProperty(5, BAdvisoryUrgency.unknown, null);

  public final static Property lastUpdate = newProperty(1, BAbsTime.NULL, null);

  public final static Property urgency = newProperty(1, new BStatusEnum(BAdvisoryUrgency.unknown), null);

  public final static Property severity = newProperty(1, new BStatusEnum(BAdvisorySeverity.unknown), null);

  public final static Property certainty = newProperty(1, new BStatusEnum(BAdvisoryCertainty.unknown), null);

  public final static Property effective = newProperty(1, BAbsTime.DEFAULT, null);

  public final static Property expires = newProperty(1, BAbsTime.DEFAULT, null);

  public final static Property weatherSummary = newProperty(1, new BStatusString(""), null);
  
  /**
   * Defaults to the unknown weather state with alarm status, in line with the alarm default of the
   * status property.
   */
  public final static Property state = newProperty(1, new BStatusEnum(BWeatherState.unknown, BStatus.alarm), null);
  
  /**
   * The multiLine facet, also set on instructions, marks the text for multi-line editing.
   */
  public final static Property description = newProperty(1, new BStatusString(""), BFacets.make("multiLine", BBoolean.TRUE));

  public final static Property instructions = newProperty(1, new BStatusString(""), BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * The pending clock ticket that invokes update at the expires time; every path that schedules a
   * new one first cancels any unexpired ticket.
   */
  Clock.Ticket expiresTicket;

//--------------------------------------------------------------------------
// Actions
//--------------------------------------------------------------------------

  public final static Action update = newAction(16, null);

//--------------------------------------------------------------------------
// Properties
//--------------------------------------------------------------------------

  public  BStatus getStatus() { return (BStatus) get(status); }
  public  void setStatus(BStatus v) { set(status, v, null); }

  public  BValue getId() { return get(id); }
  public  void setId(BValue v) { set(id, v, null); }

  public  BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate); }
  public  void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public  BStatusEnum getUrgency() { return (BStatusEnum) get(urgency); }
  public  void setUrgency(BStatusEnum v) { set(urgency, v, null); }

  public  BStatusEnum getSeverity() { return (BStatusEnum) get(severity); }
  public  void setSeverity(BStatusEnum v) { set(severity, v, null); }

  public  BStatusEnum getCertainty() { return (BStatusEnum) get(certainty); }
  public  void setCertainty(BStatusEnum v) { set(certainty, v, null); }

  public  BAbsTime getEffective() { return (BAbsTime) get(effective); }
  public  void setEffective(BAbsTime v) { set(effective, v, null); }

  public  BAbsTime getExpires() { return (BAbsTime) get(expires); }
  public  void setExpires(BAbsTime v) { set(expires, v, null); }

  public  BStatusString getWeatherSummary() { return (BStatusString) get(weatherSummary); }
  public  void setWeatherSummary(BStatusString v) { set(weatherSummary, v, null); }
  
  public  BStatusEnum getState() { return (BStatusEnum)get(state); }
  public void setState(BStatusEnum v) { set(state, v, null); } 
  
  public  BStatusString getDescription() { return (BStatusString) get(description); }
  public  void setDescription(BStatusString v) { set(description, v, null); }

  public  BStatusString getInstructions() { return (BStatusString) get(instructions); }
  public  void setInstructions(BStatusString v) { set(instructions, v, null); }

//--------------------------------------------------------------------------
// Action Invocations
//--------------------------------------------------------------------------

 public void update() { invoke(update, null, null); }

//--------------------------------------------------------------------------
// BComponent
//--------------------------------------------------------------------------

  public Type getType() { return TYPE; }


  /**
   * Built once and shared by every advisory: the weather image combined with the warning badge.
   */
  private final static BIcon icon =
    BIcon.make(
      BIcon.make("module://weather/icons/weather.png"),
      BIcon.make("module://icons/x16/badges/warning.png"));
  public BIcon getIcon() { return icon; }

//--------------------------------------------------------------------------
// action: update()
//--------------------------------------------------------------------------

 public void doUpdate()
 {
   // Requires the advisory to sit in a BAdvisoryContainer under BCurrentConditions under a
   // BWeatherReport; any other parent chain makes these casts fail.
   BAdvisoryContainer ac = (BAdvisoryContainer)getParent();
   BCurrentConditions cc = (BCurrentConditions)ac.getParent();
   BWeatherReport wr = (BWeatherReport)cc.getParent();
   // Refreshes the whole weather report, not just this advisory.
   wr.updateWeatherReport();
  }

//--------------------------------------------------------------------------
// Comparison
//--------------------------------------------------------------------------

  /**
   * Advisories are compared by their Urgency value first, then by their Effective
   * time, with the later Effective time ordered first.
   */
  public int compareTo(Object obj)
  {
    // Non-advisories compare as equal (0) rather than throwing.
    if (!(obj instanceof BAdvisory))
    {
      return 0;
    }
    else
    {
      // Urgency decides first; only a tie (0) falls through to the time test.
      int urgencyRes =  getUrgency().getValue().compareTo(((BAdvisory)obj).getUrgency().getValue());

      // The arguments are swapped so later times come first. With equal urgency, if this advisory
      // is effective at 10:00 and the other at 12:00, other.compareTo(this) is positive, so this
      // one sorts after the other.
      return urgencyRes != 0 ?  urgencyRes :  ((BAdvisory)obj).getEffective().compareTo(getEffective());
    }
      
  }//BAdvisory.compareTo()

//--------------------------------------------------------------------------
// Changed
//--------------------------------------------------------------------------

  public void changed(Property p, Context cx)
  {
    // Changes made while stopped, such as during load, are ignored; started() schedules from the
    // stored expires time instead.
    if (!isRunning()) return;

    if (p.equals(expires))
    {
      // Cancel first so the earlier expiry can no longer fire; without this, a changed expires
      // would leave two pending updates.
      if((expiresTicket != null) && (!expiresTicket.isExpired())) expiresTicket.cancel();
      // A NotRunningException from scheduling is ignored, leaving no new ticket.
      try
      {
        // A null expires time leaves no ticket, so clearing expires turns the scheduled update
        // off.
        if (!getExpires().isNull())
        {
          // Schedules the update action on this component at the absolute expires time.
          expiresTicket =  Clock.schedule(this, getExpires(), update, null);
        }
      }
      catch(NotRunningException x){}
    }
    else if (p.equals(status))
    {
      // Only direct children that are status values are touched, such as the urgency, severity,
      // certainty, state and text properties.
      BStatusValue[] children = (BStatusValue[])getChildren(BStatusValue.class);

      // children keep their own alarm and null bits and take the fault, down and stale bits from this advisory
      for (int i=0; i <children.length; i++)
      {
        // Because & binds tighter than |, this is (child bits & 0x48) | (advisory bits & 0x16),
        // and bits outside both masks are cleared. For example, child bits 0x48 and advisory bits
        // 0x02 give 0x4A.
        BStatus newStatus = BStatus.make(children[i].getStatus().getBits() & 0x48 |
            getStatus().getBits() & 0x16);
        children[i].setStatus(newStatus);
      }
    }
    // Runs after the local handling for every property, including the ones handled above.
    super.changed(p, cx);
  }//BAdvisory.changed()

//--------------------------------------------------------------------------
// Lifecycle
//--------------------------------------------------------------------------

  public void started()
  {
    // Clears any ticket left from before, then schedules from the stored expires time, since
    // changed() ignored updates while not running.
    if(expiresTicket != null && !expiresTicket.isExpired()) expiresTicket.cancel();
    if(!getExpires().isNull())
    {
      expiresTicket =  Clock.schedule(this, getExpires(), update, null);
    }
  }//BAdvisory.started()

  public void stopped()
  {
    // Cancels the pending update so no update action fires on a stopped advisory.
    if(expiresTicket != null && !expiresTicket.isExpired()) expiresTicket.cancel();
  }//BAdvisory.stopped()

//--------------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------------

  public BAdvisory()
  {
    {
      // Starts with no ticket; the first one is made in started() or changed().
      expiresTicket = null;
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAdvisory.class);

}//class BAdvisory
