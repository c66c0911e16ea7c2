/*
 * Holds the BAdvisory children reported for one current-conditions component and turns them into
 * alarms and status. New advisories enter through advisory(). For a new id it adds the child,
 * records its display name and raises an offnormal alarm through the single AlarmSupport. For a
 * known id it copies the fields into the existing child. The added, removed and started callbacks
 * keep this container's status at alarm while any advisory child exists, push that flag up to the
 * parent BCurrentConditions and grandparent BWeatherReport, and return the alarm to normal when
 * the last advisory goes. Query methods pick one advisory by effective time, urgency, severity or
 * certainty.
 */
package javax.baja.weather.advisory;

import java.util.Comparator;
import java.util.HashMap;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

/**
 * BAdvisoryContainer manages all of the current weather advisories
 * for a particular location.
 */
public class BAdvisoryContainer
  extends BVector
  implements BIAlarmSource
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Property "alarmEnable"

  /**
   * Slot for the {@code alarmEnable} property.
   * @see #getAlarmEnable
   * @see #setAlarmEnable
   */
  public static final Property alarmEnable = newProperty(0, true, null);

  /**
   * Get the {@code alarmEnable} property.
   * @see #alarmEnable
   */
  public boolean getAlarmEnable() { return getBoolean(alarmEnable); }

  /**
   * Set the {@code alarmEnable} property.
   * @see #alarmEnable
   */
  public void setAlarmEnable(boolean v) { setBoolean(alarmEnable, v, null); }

  //endregion Property "alarmEnable"

  //region Property "alarmProperties"

  /**
   * Slot for the {@code alarmProperties} property.
   * @see #getAlarmProperties
   * @see #setAlarmProperties
   */
  public static final Property alarmProperties = newProperty(0, new BAdvisoryAlarmSourceInfo(), null);

  /**
   * Get the {@code alarmProperties} property.
   * @see #alarmProperties
   */
  public BAdvisoryAlarmSourceInfo getAlarmProperties() { return (BAdvisoryAlarmSourceInfo)get(alarmProperties); }

  /**
   * Set the {@code alarmProperties} property.
   * @see #alarmProperties
   */
  public void setAlarmProperties(BAdvisoryAlarmSourceInfo v) { set(alarmProperties, v, null); }

  //endregion Property "alarmProperties"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisoryContainer.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BAdvisoryContainer()
  {
    // The alarm class captured here comes from the default alarmProperties at construction time;
    // advisory() re-applies the current alarm class before each new alarm.
    alarmImpl = new AlarmSupport(this, getAlarmProperties().getAlarmClass());
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  @Override
  public boolean isNavChild() { return true; }

  @Override
  public void started()
  {
    // Sets the starting status from the children already present: one or more BAdvisory children
    // gives alarm, none gives ok; added and removed apply the same rule afterwards.
    if (getChildren(BAdvisory.class).length > 0) setStatus(BStatus.alarm);
    else setStatus(BStatus.ok);
  }

////////////////////////////////////////////////////////////////
// BIAlarmSource interface
////////////////////////////////////////////////////////////////

  /**
   * Acknowledge an alarm record.
   *
   * @param alarm
   */
  public BBoolean ackAlarm(BAlarmRecord alarm)
  {
    try
    {
      // Delegates to the AlarmSupport and wraps its boolean result.
      return BBoolean.make(alarmImpl.ackAlarm(alarm));
    }
    catch (Exception e)
    {
      // Any failure is printed and reported as a false acknowledgement instead of being thrown to
      // the caller.
      e.printStackTrace();
      return BBoolean.make(false);
    }
  }

////////////////////////////////////////////////////////////////
// Advisory Management
////////////////////////////////////////////////////////////////

  public void advisory(BAdvisory advisory)
  {

    // Advisories are matched by id, not by slot name, so a repeated report with the same id
    // updates the existing child instead of adding a second one.
    BAdvisory old = getAdvisory(advisory.getId());
    if (old == null)
    {
      // The child is added before its name is read below, so advisory.getName() returns the slot
      // name it was given in this container.
      add("advisory?", advisory, 1);
      
      // displayNames maps each advisory slot name to its weather summary text; the property is
      // created on the first advisory and rebuilt with one more entry on each later one.
      BNameMap nm = (BNameMap)get("displayNames");

      if (nm == null)
      {
        HashMap m = new HashMap();
        m.put(advisory.getName(), BFormat.make(advisory.getWeatherSummary().getValue()));
        add("displayNames", BNameMap.make(m), 4);
      }
      else
      {
        // The combined map is written back with set, replacing the stored property.
        BNameMap bn = BNameMap.make(nm, advisory.getName(), BFormat.make(advisory.getWeatherSummary().getValue()));
        set("displayNames", bn);
      }

      // Alarms are raised only on the new-advisory path; an update to an existing id never raises
      // another alarm.
      if (getAlarmEnable())
      {
        // Starts from the configured offnormal alarm data and layers the advisory's fields on top,
        // each keyed by the matching BAdvisory property name, plus msgText holding the weather
        // summary.
        BFacets alarmData = getAlarmProperties()
          .makeAlarmData(BSourceState.offnormal);
        alarmData = BFacets.make(alarmData, BAdvisory.state.getName(),
                                 advisory.getState().toDataValue());
        alarmData = BFacets.make(alarmData, BAdvisory.description.getName(),
                                 BString.make(advisory.getDescription().getValue()));
        alarmData = BFacets.make(alarmData, BAdvisory.instructions.getName(),
                                 BString.make(advisory.getInstructions().getValue()));
        alarmData = BFacets.make(alarmData, BAdvisory.urgency.getName(),
                                 advisory.getUrgency().getValueValue().toDataValue());
        alarmData = BFacets.make(alarmData, BAdvisory.severity.getName(),
                                 advisory.getSeverity().getValueValue().toDataValue());
        alarmData = BFacets.make(alarmData, BAdvisory.certainty.getName(),
                                 advisory.getCertainty().getValueValue().toDataValue());
        alarmData = BFacets.make(alarmData, BAdvisory.expires.getName(),
                                 advisory.getExpires());
        alarmData = BFacets.make(alarmData, "msgText",
                                 BString.make(advisory.getWeatherSummary().getValue()));
        try
        {
          // Refreshes the alarm class so that a class changed in alarmProperties since
          // construction is the one used for this alarm.
          alarmImpl.setAlarmClass(getAlarmProperties().getAlarmClass());
          alarmImpl.newOffnormalAlarm(alarmData);
        }
        catch(Exception e)
        {
          // A failed alarm is only logged: the advisory stays added and the status updates below
          // still run.
          BWeatherService.log.error("Unable to create weather advisory alarm.", e);
        }
      }
    }
    else
    {
      // The existing child keeps its slot and its displayNames entry; only its fields are
      // overwritten.
      old.copyFrom(advisory);
    }

    // Runs for both new and updated advisories. The parent must be a BCurrentConditions and its
    // parent a BWeatherReport, or these casts throw ClassCastException; the alarm flag is set on
    // the parent status, its state's status and the report status.
    BCurrentConditions cc = (BCurrentConditions)getParent();
    BStatus status = BStatus.makeAlarm(cc.getStatus(), true);
    cc.setStatus(status);
    cc.getState().setStatus(status);

    BWeatherReport wr = (BWeatherReport)cc.getParent();
    wr.setStatus(BStatus.makeAlarm(wr.getStatus(), true));

  }

  /**
   * Advisory has been added to the site.
   *
   * @param slot
   * @param cx
   */
  public void added(Property slot, Context cx)
  {
    // Propagation to the parent and report happens only while running and only for BAdvisory
    // slots; the container's own status rule below runs for every added slot.
    if (isRunning() && slot.getType().is(BAdvisory.TYPE))
    {
      BCurrentConditions cc = (BCurrentConditions)getParent();
      BStatus status = BStatus.makeAlarm(cc.getStatus(), true);
      cc.setStatus(status);
      cc.getState().setStatus(status);

      BWeatherReport wr = (BWeatherReport)cc.getParent();
      wr.setStatus(BStatus.makeAlarm(wr.getStatus(), true));
    }

    if (getChildren(BAdvisory.class).length > 0) setStatus(BStatus.alarm);
    else setStatus(BStatus.ok);
  }

  /**
   * Advisory has been removed.
   *
   * @param advisory
   */
  public void removed(Property slot, BValue advisory, Context cx)
  {
    if (isRunning() && slot.getType().is(BAdvisory.TYPE))
    {
      if (getAlarmEnable())
      {

        // The alarm returns to normal only when the last advisory is gone; removing one of several
        // leaves it offnormal, because a single AlarmSupport covers all advisories.
        if (getChildren(BAdvisory.class).length == 0)
        {
          try
          {
            alarmImpl.toNormal(cx);
          }
          catch(Exception e)
          {
            BWeatherService.log.error("Unable to return advisory alarms to normal.", e);
          }
        }
      }


      BCurrentConditions cc = (BCurrentConditions)getParent();
      // Unlike the add paths, the alarm flag here is recomputed from the remaining children, so it
      // clears only when none are left.
      BStatus status = BStatus.makeAlarm(cc.getStatus(), getChildren(BAdvisory.class).length > 0);
      cc.setStatus(status);
      cc.getState().setStatus(status);

      BWeatherReport wr = (BWeatherReport)cc.getParent();
      wr.setStatus(BStatus.makeAlarm(wr.getStatus(), getChildren(BAdvisory.class).length > 0));
    }

    if (getChildren(BAdvisory.class).length > 0) setStatus(BStatus.alarm);
    else setStatus(BStatus.ok);
    
  }

////////////////////////////////////////////////////////////////
// Checks & Queries
////////////////////////////////////////////////////////////////

  public boolean hasAdvisories()
  {
    // Leases the container before reading its children.
    lease();
    return getChildren(BAdvisory.class).length > 0;
  }

  public int getAdvisoryCount()
  {
    lease();
    return getChildren(BAdvisory.class).length;
  }

  public BAdvisory getMostRecent()
  {
    lease(2);
    BAdvisory[] advisories = (BAdvisory[])getChildren(BAdvisory.class);
    if (advisories.length > 0)
    {
      // The array is sorted in place (it is passed as both keys and values) and its first element
      // is returned.
      SortUtil.sort(advisories, advisories, new Comparator()
                    {
                      public final int compare(Object a, Object b)
                      {
                        BAdvisory aa = (BAdvisory)a;
                        BAdvisory ab = (BAdvisory)b;
                        // Comparing b to a gives descending order, so the latest effective time
                        // comes first; effective times 10:00 and 12:00 sort as 12:00, 10:00.
                        int comp = ab.getEffective().compareTo(aa.getEffective());
                        return comp;
                      }
                    });
      return advisories[0];
    }
    else
    {
      return null;
    }

  }

  public BAdvisory getMostUrgent()
  {
    lease(2);
    BAdvisory[] advisories = (BAdvisory[])getChildren(BAdvisory.class);
    if (advisories.length > 0)
    {
      SortUtil.sort(advisories, advisories, new Comparator()
                    {
                      public final int compare(Object a, Object b)
                      {
                        BAdvisory aa = (BAdvisory)a;
                        BAdvisory ab = (BAdvisory)b;

                        // Ascending by urgency value, so the lowest value is returned; advisories
                        // with equal urgency fall back to the latest effective time first.
                        int comp = aa.getUrgency().getValue().compareTo(ab.getUrgency().getValue());
                        if (comp != 0) return comp;

                        return ab.getEffective().compareTo(aa.getEffective());
                      }
                    });
      return advisories[0];
    }
    else
    {
      return null;
    }
  }

  public BAdvisory getMostSevere()
  {
    lease(2);
    BAdvisory[] advisories = (BAdvisory[])getChildren(BAdvisory.class);
    if (advisories.length > 0)
    {
      SortUtil.sort(advisories, advisories, new Comparator()
                    {
                      public final int compare(Object a, Object b)
                      {
                        BAdvisory aa = (BAdvisory)a;
                        BAdvisory ab = (BAdvisory)b;

                        // Same scheme as getMostUrgent: ascending by severity value, with ties
                        // broken by the latest effective time.
                        int comp = aa.getSeverity().getValue().compareTo(ab.getSeverity().getValue());
                        if (comp != 0) return comp;

                        return ab.getEffective().compareTo(aa.getEffective());
                      }
                    });
      return advisories[0];
    }
    else
    {
      return null;
    }

  }

  public BAdvisory getMostCertain()
  {
    lease(2);
    BAdvisory[] advisories = (BAdvisory[])getChildren(BAdvisory.class);
    if (advisories.length > 0)
    {
      SortUtil.sort(advisories, advisories, new Comparator()
                    {
                      public final int compare(Object a, Object b)
                      {
                        BAdvisory aa = (BAdvisory)a;
                        BAdvisory ab = (BAdvisory)b;

                        // There is no tie-break here, so among advisories with equal certainty the
                        // one returned is whichever SortUtil leaves first.
                        return aa.getCertainty().getValue().compareTo(ab.getCertainty().getValue());
                      }
                    });
      return advisories[0];
    }
    else
    {
      return null;
    }

  }

  public BAdvisory getAdvisory(BValue id)
  {
    BAdvisory[] advisories = (BAdvisory[])getChildren(BAdvisory.class);
    for (int i = 0; i < advisories.length; i++)
    {
      // Returns the first child whose id equals the argument, or null when none matches; unlike
      // the query methods, no lease is taken before reading the children.
      if (advisories[i].getId().equals(id)) return advisories[i];
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private AlarmSupport alarmImpl;
  
  /** The icon for the advisory container. */
  private static final BIcon icon = BIcon.make( BIcon.make("module://weather/icons/weather.png"),BIcon.make("module://icons/x16/badges/warning.png"));

}
