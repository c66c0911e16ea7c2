package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadSuctionGroupRequest;
import com.tridium.ak255.comm.req.BAk255WriteSuctionGroupRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BCondenserAlmActionEnum;
import com.tridium.ak255.enums.BCondenserAlmDurEnum;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * Polled component for one suction group of a rack. It reads the group over the device's request
 * channel and fills its properties from the XML reply in decodeXElem. Writes go through a write
 * request and are followed by a fresh poll.
 */
public class BAk255SuctionGroup extends BStatusPollableComponent
     implements BIAlarmLimitParent

{

   /*- BAk255SuctionGroup Properties and Actions -*/
   /*-- Properties --*/

    //= WriteStatus - Write status to be updated in case of any errors during write operation
    public static final Property writeStatus = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);

    //= rack id
    public static final Property rackId = newProperty(Flags.READONLY, 0, null);

    //= suction id
    public static final Property suctionId = newProperty(Flags.READONLY, 0, null);

    //= group name
    public static final Property groupName = newProperty(Flags.READONLY, "", null);

    //= number of circuits in this suction group
    public static final Property numCircuits = newProperty(Flags.READONLY, 0, null);

    //= suction pressure
    public static final Property suctionPressure = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusNumeric(), null);

    //= Units used by suction pressure
    public static final Property units = newProperty(Flags.READONLY|Flags.HIDDEN, BUnit.NULL, null);

    //= Suction target
    public static final Property suctionTarget = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusNumeric(), null);

    //= Unit used by suction target
    public static final Property suctionTargetUnits = newProperty(Flags.READONLY|Flags.HIDDEN, BUnit.NULL, null);

    //= Suction cutout
    public static final Property suctionCutout = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusNumeric(), null);

    //= Unit used by suction cutout
    public static final Property suctionCutoutUnits = newProperty(Flags.READONLY|Flags.HIDDEN, BUnit.NULL, null);

    //= Suction control properties
    public static final Property suctionControl = newProperty(Flags.READONLY, new BAk255SuctionControl(), null);

    //= High alarm limit
    public static final Property alarmHiLimit = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null);

    //= Low alarm limit
    public static final Property alarmLoLimit = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null);

    //= Automatic defrost schedule
    public static final Property defrostAutoSchedule = newProperty(Flags.READONLY, false, null);


    /*-- Actions --*/

    //= Modify suction target
    public static final Action modifySuctionTarget = newAction(Flags.ASYNC, BFloat.make(0.0f), null);

    //= Modify suction cutout
    public static final Action modifySuctionCutout = newAction(Flags.ASYNC, BFloat.make(0.0f), null);

    //= Modify Automatic Defrost schedule
    public static final Action modifyDefrostAutoSchedule = newAction(Flags.ASYNC, BBoolean.make(false), null);


    /*- BAk255SuctionGroup Property accessors -*/

    /*-- writeStatus property accessors --*/
    //= WriteStatus - Write status to be updated in case of any errors during write operation
    public String getWriteStatus() { return getString(writeStatus); }

    /** Set the WriteStatus property.  WriteStatus - Write status to be updated in case of any errors during write operation */
    public void setWriteStatus(String v) { setString(writeStatus, v, null); }

    /*-- rackId property accessors --*/
    //= rack id
    public int getRackId() { return getInt(rackId); }
    /** Set the RackId property.  rack id */
    public void setRackId(int v) { setInt(rackId, v, null); }

    /*-- suctionId property accessors --*/
    //= suction id
    public int getSuctionId() { return getInt(suctionId); }
    /** Set the SuctionId property.  suction id */
    public void setSuctionId(int v) { setInt(suctionId, v, null); }

    /*-- groupName property accessors --*/
    //= group name
    public String getGroupName() { return getString(groupName); }
    /** Set the GroupName property.  suction group name */
    public void setGroupName(String v) { setString(groupName, v, null); }

    /*-- numCircuits property accessors --*/
    //= number circuits in this suction group
    public int getNumCircuits() { return getInt(numCircuits); }
    /** Set the NumCircuits property.  number circuits in this suction group */
    public void setNumCircuits(int v) { setInt(numCircuits, v, null); }

    /*-- suctionPressure property accessors --*/
    //= pressure at suction line
    public BStatusNumeric getSuctionPressure() { return (BStatusNumeric)get(suctionPressure); }
    /** Set the SuctionPressure property.  pressure at suction line */
    public void setSuctionPressure(BStatusNumeric v) { set(suctionPressure, v, null); }

    /*-- units property accessors --*/
    //= Get Units used by suction pressure
    public BUnit getUnits() { return (BUnit)get(units); }
    /** Set the units property.  Units used by suction pressure */
    public void setUnits(BUnit v) { set(units, v, null); }

    /*-- suctionTarget property accessors --*/
    //= Suction target
    public BStatusNumeric getSuctionTarget() { return (BStatusNumeric)get(suctionTarget); }
    /** Set the SuctionTarget property.  Suction target */
    public void setSuctionTarget(BStatusNumeric v) { set(suctionTarget, v, null); }

    /*-- suctionTargetUnits property accessors --*/
    //= Get Units used by suction target
    public BUnit getSuctionTargetUnits() { return (BUnit)get(suctionTargetUnits); }
    /** Set the suctionTargetUnits property.  Units used by suction target */
    public void setSuctionTargetUnits(BUnit v) { set(suctionTargetUnits, v, null); }

    /*-- suctionCutout property accessors --*/
    //= Suction cutout
    public BStatusNumeric getSuctionCutout() { return (BStatusNumeric)get(suctionCutout); }
    /** Set the SuctionCutout property.  Suction cutout */
    public void setSuctionCutout(BStatusNumeric v) { set(suctionCutout, v, null); }

    /*-- suctionCutoutUnits property accessors --*/
    //= Get Units used by suction cutout
    public BUnit getSuctionCutoutUnits() { return (BUnit)get(suctionCutoutUnits); }
    /** Set the suctionCutoutUnits property.  Units used by suction cutout */
    public void setSuctionCutoutUnits(BUnit v) { set(suctionCutoutUnits, v, null); }

    /*-- suctionControl property accessors --*/
    //= suction control properties
    public BAk255SuctionControl getSuctionControl() { return (BAk255SuctionControl)get(suctionControl); }
    /** Set the SuctionControl property.  suction control properties*/
    public void setSuctionControl(BAk255SuctionControl v) { set(suctionControl, v, null); }

    /*-- alarmHiLimit property accessors --*/
    //= High alarm limit
    public BAk255AlarmLimit getAlarmHiLimit() { return (BAk255AlarmLimit)get(alarmHiLimit); }
    /** Set the AlarmHiLimit property.  High alarm limit*/
    public void setAlarmHiLimit(BAk255AlarmLimit v) { set(alarmHiLimit, v, null); }

    /*-- alarmLoLimit property accessors --*/
    //= Low alarm limit
    public BAk255AlarmLimit getAlarmLoLimit() { return (BAk255AlarmLimit)get(alarmLoLimit); }
    /** Set the AlarmLoLimit property.  Low alarm limit*/
    public void setAlarmLoLimit(BAk255AlarmLimit v) { set(alarmLoLimit, v, null); }

    /*-- defrostAutoSchedule property accessors --*/
    //= Automatic defrost schedule
    public boolean getDefrostAutoSchedule() { return getBoolean(defrostAutoSchedule); }
    /** Set the DefrostAutoSchedule property.  Automatic defrost schedule*/
    public void setDefrostAutoSchedule(boolean v) { setBoolean(defrostAutoSchedule, v, null); }


    /*-- Action accessors --*/
    //= Modify suction target
    public void modifySuctionTarget(BFloat val) { invoke(modifySuctionTarget, val, null); }
    //= Modify suction cutout
    public void modifySuctionCutout(BFloat val) { invoke(modifySuctionCutout, val, null); }

    //= Modify Automatic Defrost schedule
    public void modifyDefrostAutoSchedule(BBoolean val) { invoke(modifyDefrostAutoSchedule, val, null); }


    //////////////////////////////////////////////////////////////////////////////
    //BObject Overrides
    //////////////////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    /**
     * Pressure, target and cutout each get numeric facets with two decimal places. Each uses the
     * unit last decoded from the device, so the display unit follows the reply, not a fixed
     * setting.
     */
    public BFacets getSlotFacets(Slot slot)
    {
        if (slot.equals(suctionPressure))
        {
            BFacets facets = BFacets.makeNumeric(getUnits(), 2);
            return facets;
        }
        if (slot.equals(suctionTarget))
        {
            BUnit unit = getSuctionTargetUnits();
            BFacets facets = BFacets.makeNumeric(unit, 2);
            return facets;
        }
        if (slot.equals(suctionCutout))
        {
            BUnit unit = getSuctionCutoutUnits();
            BFacets facets = BFacets.makeNumeric(unit, 2);
            return facets;
        }
        return super.getSlotFacets(slot);
    }

    /**
     *  Override protected changed notification method.
     */
    public void changed(Property property, Context context)  {
        super.changed(property, context);
        // Child circuits are only managed while the component is running. Changes made while it is
        // stopped or loading do not add, read or remove circuits.
        if (isRunning()) {

            if (property.equals(BAk255SuctionGroup.numCircuits)) {

                // make sure a circuit child exists for each circuit and refresh it
                for (int i=1; i<=getNumCircuits(); i++) {
                    BAk255SuctionCircuit curCircuit = null;
                    // Circuit children are named "curcuit1", "curcuit2" and so on, with that
                    // spelling. Renaming this breaks the lookup of existing children, and new
                    // duplicates would be added beside them.
                    String curCircuitSlot = new StringBuffer("curcuit").append(i).toString();
                    // A missing slot or a child of another type is treated the same as no child,
                    // and a fresh circuit is created under the name.
                    try { curCircuit = (BAk255SuctionCircuit)get(curCircuitSlot); }
                    catch (Exception e) { }
                    if (curCircuit == null) {
                        System.out.println("adding circuit: " + i);
                        curCircuit = (BAk255SuctionCircuit)get(add(curCircuitSlot, new BAk255SuctionCircuit(i)));
                    }
                    // The rack and suction ids are copied down on every numCircuits change, so
                    // circuits always address the same group as their parent.
                    curCircuit.setSuctionId(getSuctionId());
                    curCircuit.setRackId(getRackId());

                    // Each circuit is read right after it is ensured. A count of 3 triggers three
                    // reads on the calling thread.
                    curCircuit.read();
                }
                // drop surplus circuit children
                BAk255SuctionCircuit circuits[] = (BAk255SuctionCircuit[])getChildren(BAk255SuctionCircuit.class);
                // Surplus removal relies on getChildren returning circuits in slot order. With 5
                // children and a count of 3, indexes 3 and 4 are removed. A count of zero or below
                // removes every circuit.
                int numCcts = getNumCircuits();
                if (circuits.length > numCcts) {
                    for (int i=numCcts; i<circuits.length; i++) {
                        remove(circuits[i]);
                    }
                }
            }

        }
    }


    /**
     *  Get the default value for this action's parameter.
     */
    public BValue getActionParameterDefault(Action action) {
        // Action dialogs open with the current values, so an unedited confirm writes back what is
        // already there. Target and cutout are narrowed from double to float.
        if ( action.equals(modifySuctionTarget)) return BFloat.make((float)getSuctionTarget().getValue());
        if ( action.equals(modifySuctionCutout)) return BFloat.make((float)getSuctionCutout().getValue());
        if ( action.equals(modifyDefrostAutoSchedule)) return BBoolean.make(getDefrostAutoSchedule());
        return super.getActionParameterDefault(action);
    }

    //////////////////////////////////////////////////////////////////////////
    //Invocation Of Device Thread
    //////////////////////////////////////////////////////////////////////////

    public IFuture post(Action action, BValue arg, Context cx)
    {
        // With no network, or for other actions, the call falls through to the default post. Only
        // these three writes are queued on the network's async thread.
        BAk255Network network = getNetwork();
        if (network != null)
        {
            if ( action.equals(modifySuctionTarget)){
                return network.postAsync(new Invocation(this, action, arg, cx));
            }
            else if ( action.equals(modifySuctionCutout)){
                return network.postAsync(new Invocation(this, action, arg, cx));
            }
            else if ( action.equals(modifyDefrostAutoSchedule)){
                return network.postAsync(new Invocation(this, action, arg, cx));
            }
        }
        return super.post(action, arg, cx);
    }

    //////////////////////////////////////////////////////////////////////////////
    //InternalInvocation
    //////////////////////////////////////////////////////////////////////////////

    public void doModifySuctionTarget(BFloat arg) { doModifySuction("suction_target", arg); }
    public void doModifySuctionCutout(BFloat arg) { doModifySuction("suction_cutout", arg); }

    /**
     * The property string is the tag name the write request sends to the device. It must match the
     * tag that decodeXElem reads back, for example "suction_target".
     */
    public void doModifySuction(String property, BValue data)
    {
        // get the device
        BAk255Device device = getDevice();
        // With no device nothing is written and no poll follows.
        if (device == null) return;

        // get the offline state
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null)
        {
            BAk255WriteSuctionGroupRequest req = new BAk255WriteSuctionGroupRequest(device, this, property, data);
            DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
        }


        // go poll
        doPoll();
    }

    public void doModifyAlarmLimit(Slot slot, Action action, BValue data)
    {
        // get the device
        BAk255Device device = getDevice();
        if (device == null) return;

        // property stays null when the slot is neither limit, or the action is neither limit nor
        // duration. The request is still built and sent with a null name.
        String property = null;

        if ( slot.equals(alarmHiLimit) )
        {
            if ( action.equals(BAk255AlarmLimit.modifyLimit) ) {
                property = "almhi_limit";
            }
            else if ( action.equals(BAk255AlarmLimit.modifyDuration) ) {
                property = "almhi_dur";
            }
        }
        else if ( slot.equals(alarmLoLimit) )
        {
            if ( action.equals(BAk255AlarmLimit.modifyLimit) ) {
                property = "almlo_limit";
            }
            else if ( action.equals(BAk255AlarmLimit.modifyDuration) ) {
                property = "almlo_dur";
            }
        }

        // get the offline state
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null)
        {
            BAk255WriteSuctionGroupRequest req = new BAk255WriteSuctionGroupRequest(device, this, property, data);
            DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
        }

        // go poll
        doPoll();
    }

    public void doModifyDefrostAutoSchedule(BBoolean arg)
    {
        int intVal = 0;
        // The device takes auto_schedule as 1 for on and 0 for off. decodeXElem maps only 1 back
        // to true.
        if ( arg.getBoolean() ) {
            intVal = 1;
        }
        doModifySuction("auto_schedule", BInteger.make(intVal));
    }


    //////////////////////////////////////////////////////////////////////////////
    //Poll
    //////////////////////////////////////////////////////////////////////////////

    public void doPoll()
    {
        // The request is built before the device check, so it is discarded unused when there is no
        // device.
        BAk255ReadSuctionGroupRequest req = new BAk255ReadSuctionGroupRequest(this);

        // get the device
        BAk255Device device = getDevice();
        if (device == null) return;

        // get the offline state
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null) DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
    }


    //////////////////////////////////////////////////////////////////////////////
    //Decode
    //////////////////////////////////////////////////////////////////////////////

    public void decodeXElem(XElem rsp)
    {
        // Reply errors are handled first. lastUpdate is then stamped even if the reply holds no
        // data tags.
        decodeReplyError(rsp);
        setLastUpdate(BAbsTime.now());
        XElem elems[] = rsp.elems();
        for (int i = 0; i < elems.length; ++i)
        {
            // Tags are matched by name and can come in any order. Unknown tags are ignored, and a
            // tag that is missing leaves its property unchanged.
            if (elems[i].name().equals("name"))
            {
                setGroupName(elems[i].content(0).toString());
            }
            else if (elems[i].name().equals("num_circuits"))
            {
                // A non-numeric count throws NumberFormatException and stops decoding the
                // remaining tags. A valid change fires changed(), which syncs the circuit
                // children.
                setNumCircuits(Integer.parseInt(elems[i].content(0).toString()));
            }
            else if (elems[i].name().equals("value")) //assuming suction pressure is the only "value" tag here
            {
                // The pressure value is updated in place on the existing BStatusNumeric rather
                // than replaced. The units index defaults to 0 when the attribute is absent.
                getSuctionPressure().setValue(Double.parseDouble(elems[i].text(0).toString()));
                setUnits(BUnitsTypeEnum.getNigaraUnit(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("suction_target"))
            {
                getSuctionTarget().setValue(Double.parseDouble(elems[i].text(0).toString()));
                setSuctionTargetUnits(BUnitsTypeEnum.getNigaraUnit(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("suction_cutout"))
            {
                getSuctionCutout().setValue(Double.parseDouble(elems[i].text(0).toString()));
                setSuctionCutoutUnits(BUnitsTypeEnum.getNigaraUnit(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("suction_control"))
            {
                getSuctionControl().parseXelem(elems[i]);
            }
            else if (elems[i].name().equals("auto_schedule"))
            {
                // Any value other than 1, including 2 or -1, decodes as false.
                int val = ParseUtil.getXlmIntContent(elems[i], 0);
                boolean boolVal = false;
                if (val == 1) {
                    boolVal = true;
                }
                setDefrostAutoSchedule(boolVal);
            }
            else if (elems[i].name().equals("almhi_limit"))
            {
                getAlarmHiLimit().setAction(BCondenserAlmActionEnum.make(elems[i].geti("action_index", 1)));
                getAlarmHiLimit().setRoutingAction(elems[i].geti("routingAction", 0));
                getAlarmHiLimit().setValue(Float.parseFloat(elems[i].text(0).toString()));
                getAlarmHiLimit().setUnits(BUnitsTypeEnum.getNigaraUnit(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("almhi_dur"))
            {
                getAlarmHiLimit().setDuration(Integer.parseInt(elems[i].text(0).toString()));
                getAlarmHiLimit().setDurationUnits(BCondenserAlmDurEnum.make(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("almlo_limit"))
            {
                getAlarmLoLimit().setAction(BCondenserAlmActionEnum.make(elems[i].geti("action_index", 1)));
                getAlarmLoLimit().setRoutingAction(elems[i].geti("routingAction", 0));
                getAlarmLoLimit().setValue(Float.parseFloat(elems[i].text(0).toString()));
                getAlarmLoLimit().setUnits(BUnitsTypeEnum.getNigaraUnit(elems[i].geti("units_index", 0)));
            }
            else if (elems[i].name().equals("almlo_dur"))
            {
                getAlarmLoLimit().setDuration(Integer.parseInt(elems[i].text(0).toString()));
                getAlarmLoLimit().setDurationUnits(BCondenserAlmDurEnum.make(elems[i].geti("units_index", 0)));
            }


        }
    }


    /////////////////////////////////////////////////////////////////////////////////
    //Constructor
    /////////////////////////////////////////////////////////////////////////////////

    public BAk255SuctionGroup()  {}
    /**
     * Builds a group bound to a suction id. The rack id is left at 0 until it is set.
     */
    public BAk255SuctionGroup(int NSuctionId) {
        setSuctionId(NSuctionId);
    }

/////////////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BAk255SuctionGroup.class);

}
