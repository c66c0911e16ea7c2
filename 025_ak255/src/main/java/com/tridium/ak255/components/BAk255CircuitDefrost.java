/*
 * Mirrors the defrost settings of one suction circuit as read-only slots and sends defrost changes
 * back to the controller. decode fills the slots from a reply XML element, hides or shows optional
 * slots depending on which elements the reply contains, and keeps one dynamic BTime slot per
 * defrost start time, named schedule1, schedule2 and so on. The three asynchronous actions are
 * queued on the network by post when a network is found. Their do methods each build an XML
 * fragment and hand it to the parent suction circuit under the "defrosts" section. If the parent
 * is not a BAk255SuctionCircuit, the write is dropped without any error.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BUnitsTypeEnum;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * BAk255CircuitDefrost is an AX wrapper for the AK-255
 * Suction Group Circuit Defrost properties.
 */
public class BAk255CircuitDefrost
  extends BComponent
{
 ////////////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////////////
  public static final Property defrostType = newProperty(Flags.READONLY, "", null);
  public String getDefrostType() { return getString(defrostType); }
  public void setDefrostType(String v) { setString(defrostType, v, null); }

  /**
   * Shown only when the last decoded reply contained a term element, and hidden otherwise.
   */
  public static final Property terminationType = newProperty(Flags.READONLY, "", null);
  public String getTerminationType() { return getString(terminationType); }
  public void setTerminationType(String v) { setString(terminationType, v, null); }

  /**
   * The numeric part of the termination setting; getSlotFacets formats it in terminationValueUnits
   * with two decimals.
   */
  public static final Property terminationValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);
  public BStatusNumeric getTerminationValue() { return (BStatusNumeric)get(terminationValue); }
  public void setTerminationValue(BStatusNumeric v) { set(terminationValue, v, null); }

  /**
   * Hidden helper that holds the units decoded from the term/value units_index attribute; its only
   * use here is building the facets of terminationValue.
   */
  public static final Property terminationValueUnits = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
  public BUnit getTerminationValueUnits() { return (BUnit)get(terminationValueUnits); }
  public void setTerminationValueUnits(BUnit v) { set(terminationValueUnits, v, null); }

  public static final Property dripDelay = newProperty(Flags.READONLY, 0,BFacets.makeInt(BUnit.getUnit("second")));
  public int getDripDelay() { return getInt(dripDelay); }
  public void setDripDelay(int v) { setInt(dripDelay, v, null); }

  public static final Property minDefrost = newProperty(Flags.READONLY, 0,BFacets.makeInt(BUnit.getUnit("minute")));
  public int getMinDefrost() { return getInt(minDefrost); }
  public void setMinDefrost(int v) { setInt(minDefrost, v, null); }

  public static final Property defrostDuration = newProperty(Flags.READONLY, 0,BFacets.makeInt(BUnit.getUnit("minute")));
  public int getDefrostDuration() { return getInt(defrostDuration); }
  public void setDefrostDuration(int v) { setInt(defrostDuration, v, null); }

  /**
   * Set from the num_defrosts attribute of defrost_loop; it also decides how many scheduleN slots
   * the modifySchedule default folder copies.
   */
  public static final Property numDefrostSchedules = newProperty(Flags.READONLY, 0,null);
  public int getNumDefrostSchedules() { return getInt(numDefrostSchedules); }
  public void setNumDefrostSchedules(int v) { setInt(numDefrostSchedules, v, null); }

  /**
   * modifyDuration is a write with a value specifying the
   * new Defrost Duration
   */
  public static final Action modifyDuration = newAction(Flags.ASYNC,
                                                        BInteger.make(0),
                                                        null);
  /**
   * Because the action is ASYNC, invoke goes through post, which hands it to the network queue
   * when one is available.
   */
  public void modifyDuration(BInteger v) { invoke(modifyDuration, v, null); }

  /**
   * modifyNumberDefrostSchedules is a write with a value specifying the number of defrost schedules
   */
  public static final Action modifyNumberDefrostSchedules = newAction(Flags.ASYNC,
                                                           BInteger.make(0),
                                                           null);
  public void modifyNumberDefrostSchedules(BInteger v) { invoke(modifyNumberDefrostSchedules, v, null);}

  /**
   * modifySchedule is a write with a folder specifying
   * new Defrost Schedules
   */
  public static final Action modifySchedule = newAction(Flags.ASYNC,
                                                        new BFolder(),
                                                        null);
  /**
   * The folder argument is expected to hold BTime children in schedule order; doModifySchedule
   * numbers them by position.
   */
  public void modifySchedule(BFolder v) { invoke(modifySchedule, v, null); }

  //////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////

  /**
   * constructor
   */
  public BAk255CircuitDefrost()
  { super();
    initDefaults();
  }

  /**
   * The field already starts at zero, so this only makes the starting count of remembered
   * schedules explicit.
   */
  private final void initDefaults()
  {
    lastNumDefrostSchedules = 0;
  }

  // Slot Routines

  /**
   * Get the Type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255CircuitDefrost.class);

  /**
   * Hard coded Schedule arrayIndex Name String
   */
  public final static String SCH_ADD_NAME = "schedule";
  /**
   * Schedule count from before the most recent defrost_loop was decoded; decode compares it with
   * the new count to remove schedule slots that are no longer reported.
   */
  int lastNumDefrostSchedules;

  public BFacets getSlotFacets(Slot slot)
  {
    // Facets are built on each call, so the termination value always shows the units from the
    // latest decode.
    if (slot.equals(terminationValue))
      return BFacets.makeNumeric(getTerminationValueUnits(), 2);

    // Reuses the minute facets of defrostDuration so the action's input dialog shows the same
    // units as the property.
    if (slot.equals(modifyDuration))
      return getSlotFacets(defrostDuration);

    return super.getSlotFacets(slot);
  }

  /**
   * Supplies the current values as action parameter defaults
   */
  public BValue getActionParameterDefault(Action action)
  {
    // Each action's input starts from the current value, so a user edits the present setting
    // instead of starting from zero.
    if (action.equals(modifyDuration))
       return BInteger.make(getDefrostDuration()) ;
    else if (action.equals(modifyNumberDefrostSchedules))
      return BInteger.make(getNumDefrostSchedules());
    else if (action.equals(modifySchedule))
    { String n;
      BFolder folder = new BFolder();
      // With numDefrostSchedules at 3, the folder gets copies of schedule1, schedule2 and
      // schedule3. This relies on decode having already created those slots.
      for (int i = 1; i <= getNumDefrostSchedules(); i++)
      {
        // fill in other Defrost objects in the folder
        n = new StringBuffer().append(SCH_ADD_NAME).append(i).toString();
        BTime v = (BTime)get(n);
        // Seconds are hidden to match the schedule slots, because the controller takes only hour
        // and minute.
        folder.add(n, v, 0, BFacets.make(BFacets.SHOW_SECONDS, false), null);
      }
      return folder;
    }

    return super.getActionParameterDefault(action);
  }

  public IFuture post(Action action,
                      BValue v,
                      Context cx)
  {
    // The parent is cast to BStatusComponent to reach the network. Without a network, or for other
    // actions, the default BComponent handling applies.
    BAk255Network n = ((BStatusComponent)getParent()).getNetwork();
    if ((n != null) &&
        (action.equals(modifyDuration) ||
         action.equals(modifySchedule) ||
         action.equals(modifyNumberDefrostSchedules)))
      return n.postAsync(new Invocation(this, action, v, cx));
    else
      return super.post(action, v, cx);
  }

  public void doModifyNumberDefrostSchedules(BInteger newVal)
  {
     // Wraps the string form of newVal in a num_defrosts element; the parent circuit places the
     // fragment in its "defrosts" section.
     String xml = new StringBuffer().append("<num_defrosts>").append(newVal).
                                    append("</num_defrosts>").toString();

    // Any exception, including a failed cast of the parent, is swallowed, so the action ends with
    // no error shown.
    try {
       BAk255SuctionCircuit s = (BAk255SuctionCircuit)getParent();
       s.doModifyCircuit("defrosts", xml);
    }
    catch (Exception e)
    {
     }
  }
   /**
   *  Modifies the Suction Circuit
   */
  public void doModifyDuration(BInteger newVal)
  {
    // Same pattern as the schedule-count write, but with a defrost_dur element; the value is in
    // minutes, as the facets state.
    String xml = new StringBuffer().append("<defrost_dur>").append(newVal).
                                    append("</defrost_dur>").toString();

    try {
       BAk255SuctionCircuit s = (BAk255SuctionCircuit)getParent();
       s.doModifyCircuit("defrosts", xml);
    }
    catch (Exception e)
    {
     }
  }

  /**
   *  Modifies the Suction Circuit
   */
  public void doModifySchedule(BFolder newTimes)
  {
    String xml = "";
    // Only BTime children are taken, in folder order; other child types are ignored.
    BTime[] times = (BTime[])newTimes.getChildren(BTime.class);
    StringBuffer timesXml = new StringBuffer();
    timesXml.append("<defrost_loop>");
    // For two times, 5:30 and 17:00, the loop yields <defrost
    // num="1"><hour>5</hour><minute>30</minute></defrost><defrost
    // num="2"><hour>17</hour><minute>0</minute></defrost> inside defrost_loop.
    for (int i=1; i<=times.length; i++)
      timesXml.append("<defrost num=\"").append(i).append(
                     "\"><hour>").
               append((times[i-1]).getHour()).
               append("</hour><minute>").
               append((times[i-1]).getMinute()).
               append("</minute></defrost>");
    timesXml.append("</defrost_loop>");
    xml = timesXml.toString();

    try {
       BAk255SuctionCircuit s = (BAk255SuctionCircuit)getParent();
       s.doModifyCircuit("defrosts", xml);
    }
    catch (Exception e)
    {
     }
  }

  public void decode(XElem xtree)
  {
    // Check on group value of Defrost Auto Schedule
    BAk255SuctionGroup g = null;
    // A null parent, a null grandparent or a grandparent of another type lands in the catch and
    // leaves g null. In that case the visibility of modifySchedule is left as it was.
    try
    {
      g = (BAk255SuctionGroup)getParent().getParent();
    }
    catch (Exception e)
    {
    }

    // Manual schedule edits are offered only when the group does not schedule defrosts
    // automatically.
    if (g != null) {
       if (!g.getDefrostAutoSchedule())
         setFlags(modifySchedule, getFlags(modifySchedule)& ~Flags.HIDDEN);
       else
         setFlags(modifySchedule, getFlags(modifySchedule)|Flags.HIDDEN);
    }

    // A missing type attribute gives an empty string.
    setDefrostType(xtree.get("type",""));

    // Termination Parameters are optional
    XElem xelem1 = xtree.elem("term");
    // term is optional in the reply, so both termination slots are shown or hidden together with
    // it.
    if (xelem1 != null)
    {
       // Show properties
       setFlags(terminationType, getFlags(terminationType)& ~Flags.HIDDEN);
       setFlags(terminationValue, getFlags(terminationValue)& ~Flags.HIDDEN);

       setTerminationType(xelem1.get("type",""));

       // Value
       XElem xelem2 = xelem1.elem("value");
       if (xelem2 != null)
       {
          try {
               // If the content is missing or not numeric, the exception is ignored and the
               // previous termination value remains.
               getTerminationValue().setValue(Double.parseDouble(xelem2.content(0).toString()));
          }
          catch (Exception e) { }
          // A missing units_index falls back to index 0 in BUnitsTypeEnum.
          setTerminationValueUnits(BUnitsTypeEnum.
                                   getNigaraUnit(xelem2.geti("units_index", 0)));
       }
    }
    else
    {  // Hide properties
       setFlags(terminationType, getFlags(terminationType)|Flags.HIDDEN);
       setFlags(terminationValue, getFlags(terminationValue)|Flags.HIDDEN);
    }

    // Each of these three fields passes this component and its property to ParseUtil, with "0" as
    // the fallback text for a missing element.
    setDripDelay(ParseUtil.getiElemHideProperty(xtree,"drip_delay",this, dripDelay, "0"));
    setMinDefrost(ParseUtil.getiElemHideProperty(xtree,"min_defrost",this, minDefrost, "0"));

    // After this call, modifyDuration copies the HIDDEN flag of defrostDuration, so the action is
    // offered only when the duration is visible.
    setDefrostDuration(ParseUtil.getiElemHideProperty(xtree,"defrost_dur",this, defrostDuration, "0"));
    // Modify as well
    if ((getFlags(defrostDuration) & Flags.HIDDEN) != 0)
      setFlags(modifyDuration, getFlags(modifyDuration)|Flags.HIDDEN);
    else
      setFlags(modifyDuration, getFlags(modifyDuration)& ~Flags.HIDDEN);

    /////////////////////////
    // Defrost Schedule
    /////////////////////////

    XElem xelem = xtree.elem("defrost_loop");
    if (xelem != null) {
       // A missing num_defrosts attribute gives 0. The count is saved before it is overwritten, so
       // surplus slots can be removed below.
       int numSch = xelem.geti("num_defrosts", 0);
       // remember the previous count so surplus schedules can be removed
       lastNumDefrostSchedules = getNumDefrostSchedules();
       setNumDefrostSchedules(numSch);

       BTime newBTime;
       int hour = 0;
       int minute = 0;

       // Every child is visited, but only elements named defrost produce a schedule.
       XElem[] children = xelem.elems();
       for (int j=0; j<children.length; j++)
       {
          // pull out the time and set the appropriate schedule
          if (children[j].name().equals("defrost"))
          {
             hour = 0; minute = 0;
             XElem h = children[j].elem("hour");
             // A missing hour or minute element counts as 0, so an empty defrost element becomes
             // midnight.
             if (h != null) hour = ParseUtil.getXlmIntContent(h, 0);
             XElem m = children[j].elem("minute");
             if (m != null) minute = ParseUtil.getXlmIntContent(m, 0);
             newBTime = BTime.make(hour, minute, 0);
             // The slot number is the child's position among all children of defrost_loop plus
             // one, not a count of defrost elements.
             String name = new StringBuffer().append(SCH_ADD_NAME).append(j+1).toString();
             // if it already exists, just change it
             try {
                set(name, BTime.make(hour, minute, 0));
             }
             catch (Exception e) // name doesn't exist yet, so add a schedule with that Name
             {
                // New slots are READONLY and TRANSIENT, so they are not saved with the station and
                // are rebuilt by the next decode.
                add(name,  BTime.make(hour, minute, 0), Flags.READONLY | Flags.TRANSIENT, BFacets.make(BFacets.SHOW_SECONDS, false), null);
             }
          }
       } // end for
    }  // end if
    int newnumSch = getNumDefrostSchedules();
    // Example: if 4 schedules were known and the reply reports 2, schedule3 and schedule4 are
    // removed. If no defrost_loop was present, the count is unchanged and nothing is removed.
    if (newnumSch < lastNumDefrostSchedules)
    {
        for (int k = newnumSch+1; k<= lastNumDefrostSchedules; k++)
        { // remove starting from the next one to the previous last
          String name2 = new StringBuffer().append(SCH_ADD_NAME).append(k).toString();
          remove(name2);
        }
        return;
    }
  }


}  //end class BAk255CircuitDefrost
