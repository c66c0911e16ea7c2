/*
 * Mirrors one suction circuit of an AK255 device as a pollable component. doPoll sends a read
 * request for this circuit, and decodeXElem copies the XML reply into the circuit's name, status,
 * target and range temperatures, defrost settings and a set of sensor child components. The three
 * write actions are posted to the network's async queue. Their handlers send a write request
 * synchronously through the device's communicator and then poll again, so the properties show what
 * the device now holds. Units for the target and range temperatures live in hidden properties and
 * are applied as display facets. Each device call is skipped when there is no parent device or
 * that device has no network.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadSuctionCircuitRequest;
import com.tridium.ak255.comm.req.BAk255WriteSuctionCircuitRequest;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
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

public class BAk255SuctionCircuit
        extends BStatusPollableComponent
{
    public String getWriteStatus() { return getString(writeStatus); }
    public void setWriteStatus(String writeStatus){ setString(BAk255SuctionCircuit.writeStatus, writeStatus, null); }


    /**
     * Rack and suction ids are written only through these setters; decodeXElem never touches them,
     * so they keep whatever value the creator assigned.
     */
    public int getRackId() { return getInt(rackId); }
    public void setRackId(int integer){ setInt(rackId, integer, null); }

    public int getSuctionId() { return getInt(suctionId); }
    public void setSuctionId(int integer){ setInt(suctionId, integer, null); }

    public int getCircuitId() { return getInt(circuitId); }
    public void setCircuitId(int integer){ setInt(circuitId, integer, null); }

    public String getCircuitName() { return getString(circuitName); }
    public void setCircuitName(String circuitName){ setString(BAk255SuctionCircuit.circuitName, circuitName, null); }

    public String getCircuitStatus() { return getString(circuitStatus); }
    public void setCircuitStatus(String circuitStatus){ setString(BAk255SuctionCircuit.circuitStatus, circuitStatus, null); }

    /**
     * Returns the live slot value; decodeXElem changes the number inside this BStatusNumeric in
     * place rather than setting a new one.
     */
    public BStatusNumeric getTemperatureTarget() { return (BStatusNumeric)get(temperatureTarget); }
    public void setTemperatureTarget(BStatusNumeric temperatureTarget){ set(BAk255SuctionCircuit.temperatureTarget, temperatureTarget, null); }

    /**
     * Hidden unit slot that getSlotFacets turns into the display units of temperatureTarget;
     * decodeXElem sets it from the reply's units_index attribute.
     */
    public BUnit getTargetUnits() { return (BUnit)get(targetUnits); }
    public void setTargetUnits(BUnit targetUnits){ set(BAk255SuctionCircuit.targetUnits, targetUnits, null); }

    public BStatusNumeric getTemperatureRange() { return (BStatusNumeric)get(temperatureRange); }
    public void setTemperatureRange(BStatusNumeric temperatureRange){ set(BAk255SuctionCircuit.temperatureRange, temperatureRange, null); }

    public BUnit getRangeUnits() { return (BUnit)get(rangeUnits); }
    public void setRangeUnits(BUnit rangeUnits){ set(BAk255SuctionCircuit.rangeUnits, rangeUnits, null); }

    public BAk255CircuitDefrost getDefrost() { return (BAk255CircuitDefrost)get(defrost); }
    public void setDefrost(BAk255CircuitDefrost defrost){ set(BAk255SuctionCircuit.defrost, defrost, null); }

    /**
     * Taken from the count attribute of the reply's values element. It can differ from the number
     * of sensor children, because decodeXElem only adds those children and never removes them.
     */
    public int getSensorCount() { return getInt(sensorCount); }
    public void setSensorCount(int integer){ setInt(sensorCount, integer, null); }
    
    /**
     * Invoking through the action slot goes through post, which queues these three actions on the
     * network's worker when a network exists.
     */
    public void modifyTemperatureTarget(BFloat temp) { invoke(modifyTemperatureTarget, temp, null); }
    public void modifyTemperatureRange(BFloat temp) { invoke(modifyTemperatureRange, temp, null); }    
    public void manualDefrost(BManDefrostParameter parm) { invoke(manualDefrost, parm, null); }    

    /**
     * Both modify handlers pass the same element name that decodeXElem reads back, so the field
     * written is the field that the follow-up poll refreshes.
     */
    public void doModifyTemperatureTarget(BFloat temp) { doModifyCircuit("temp_target", temp.toString()); }
    public void doModifyTemperatureRange(BFloat temp) { doModifyCircuit("temp_range", temp.toString()); }

    /**
     * Writes the given text as the defrosts field, which is the element decodeXElem hands to the
     * defrost child. It polls even when the network is missing, and in that case the poll itself
     * sends nothing.
     */
    public void doModifyDefrost(String parm)
    {
        BAk255Device dev = getDevice(); 
        if (dev != null)
        {
            BAk255Network net = (BAk255Network)dev.getNetwork();
            if (net != null)
            {
                BAk255WriteSuctionCircuitRequest req = 
                    new BAk255WriteSuctionCircuitRequest(dev, this, "defrosts", parm);
                DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), req);
            }
            doPoll();
        }
    }

    /**
     * Unlike the other writes, this sends the parameter's whole XML text as the request's field
     * argument with an empty value.
     */
    public void doManualDefrost(BManDefrostParameter parm) 
    { 
        System.out.println("doManualDefrost with: " + parm);
        BAk255Device dev = getDevice(); 
        if (dev != null)
        {
            BAk255Network net = (BAk255Network)dev.getNetwork();
            if (net != null)
            {
                String parmValue = parm.toXmlString();
                BAk255WriteSuctionCircuitRequest req = new BAk255WriteSuctionCircuitRequest(dev, this, parmValue, "");
                DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), req);
            }
            doPoll();
        }
    }

    /**
     * Shared write path: it builds a write request naming this circuit, blocks until the
     * communicator answers, then calls doPoll so the new value is read back rather than assumed.
     * Without a device, nothing is sent and nothing is polled.
     */
    public void doModifyCircuit(String parm, String value)
    {
        BAk255Device dev = getDevice(); 
        if (dev != null)
        {
            BAk255Network net = (BAk255Network)dev.getNetwork();
            if (net != null)
            {
                BAk255WriteSuctionCircuitRequest req = 
                    new BAk255WriteSuctionCircuitRequest(dev, this, parm, value.toString());
                DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), req);
            }
            doPoll();
        }
    }

    /**
     * The request object is built before the device check, but it is sent only when both the
     * device and its network exist, and communicateSync blocks the calling thread until the
     * exchange ends.
     */
    public void doPoll()
    {
        BAk255ReadSuctionCircuitRequest req = new BAk255ReadSuctionCircuitRequest(this);
        BAk255Device dev = getDevice(); 
        if (dev != null)
        {
            BAk255Network net = (BAk255Network)dev.getNetwork();
            if (net != null)
            {
                DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), req);
            }
        }
    }

    /**
     * Prefills the action dialogs with the current target or range value, narrowed to float to
     * match the BFloat parameter; any other action uses the inherited default.
     */
    public BValue getActionParameterDefault(Action action)
    {
        if (action.equals(modifyTemperatureTarget))
        {
            return BFloat.make((float)getTemperatureTarget().getValue());
        }
        if (action.equals(modifyTemperatureRange))
        {
            return BFloat.make((float)getTemperatureRange().getValue());
        }
        return super.getActionParameterDefault(action);
    }
    
    // write actions are queued on the network's async worker
    public IFuture post(Action action, BValue value, Context context)
    {
        // When no network is found, even the three write actions fall back to the inherited post.
        BAk255Network net = getNetwork();
        if ((net != null) && (action.equals(modifyTemperatureTarget) || 
                              action.equals(modifyTemperatureRange) ||
                              action.equals(manualDefrost)) )
        {
            return net.postAsync(new Invocation(this, action, value, context));
        }
        else  
            return super.post(action, value, context);
    }

    public Type getType() { return TYPE; }
    /**
     * Pairs each temperature with its own hidden unit slot and two decimal places; all other slots
     * use the inherited facets.
     */
    public BFacets getSlotFacets(Slot slot) 
    {
        if (slot.equals(temperatureTarget)) 
        {
            return BFacets.makeNumeric(getTargetUnits(), 2);
        }
        else if (slot.equals(temperatureRange)) 
        {
            return BFacets.makeNumeric(getRangeUnits(), 2);
        }
        else
            return super.getSlotFacets(slot); 
    }

    /**
     * A dynamic slot holding a sensor child is shown under the sensor name read from the device,
     * so sensor2 appears with its device name. An empty name keeps the default display name.
     */
    public String getDisplayName(Slot slot, Context context)
    {
        if (slot.isDynamic())
        {
            if (get(slot.asProperty()) instanceof BAk255SensorValue)
            {
                // Leases the component one level deep before reading the child, so the child's
                // sensor name is loaded when it is read.
                lease(1);
                BAk255SensorValue sv = (BAk255SensorValue)get(slot.asProperty());
                if (!sv.getSensorName().equals(""))
                {
                    return sv.getSensorName();
                }
            }
        }
        return super.getDisplayName(slot, context);
    }
    
    /**
     * Sets or clears only the HIDDEN bit and keeps every other flag; for example, READONLY|HIDDEN
     * with hidden false leaves READONLY alone.
     */
    private final void setHiddenFlag(BComponent comp, Property prop, boolean hidden)
    {
        int curFlags = comp.getFlags(prop);
        if (hidden)
            comp.setFlags(prop, (curFlags | Flags.HIDDEN));
        else
            comp.setFlags(prop, (curFlags & ~Flags.HIDDEN));        
    }

    /**
     * Child elements are handled in document order, and any element name not matched below is
     * ignored.
     */
    public void decodeXElem(XElem xelem)
    {
        decodeReplyError(xelem);
        // The update time and fault state are set before the children are parsed, and the children
        // are still parsed when the reply carries an error.
        setLastUpdate(BAbsTime.now());
        // A nonzero error attribute sets the fault bit and uses the reply's first content node as
        // the fault cause. Zero or a missing attribute clears only the fault bit and leaves the
        // other status bits as they were.
        if (xelem.geti("error", 0) != 0)
        {
            setStatus(BStatus.makeFault(getStatus(), true));
            setFaultCause(xelem.content(0).toString());
        }
        else
            setStatus(BStatus.makeFault(getStatus(), false));
                
        XElem[] elems = xelem.elems();
        for (int x=0; x<elems.length; x++)
        {
            if (elems[x].name().equals("name"))
            {
                setCircuitName(elems[x].content(0).toString());
            }
            else if (elems[x].name().equals("status"))
            {
                setCircuitStatus(elems[x].content(0).toString());
            }
            else if (elems[x].name().equals("values"))
            {
                // The count attribute defaults to 0. With a count of 0 or less the value children
                // are skipped, and existing sensor children keep their old data.
                int count = elems[x].geti("count", 0);
                setSensorCount(count);
                if (count > 0)
                {
                    XElem[] valueElems = elems[x].elems();
                    for (int y=0; y<valueElems.length; y++)
                    {
                        if (valueElems[y].name().equals("value"))
                        {
                            // The sensor number is the child's position among all children of
                            // values, not among value elements alone; the third child yields
                            // sensor3 even when an earlier child is not a value.
                            String sensorName = "sensor" + (y + 1);
                            // An existing child slot is reused, so repeated polls update the same
                            // sensor instead of adding duplicates; otherwise a new sensor child is
                            // added under that name.
                            BAk255SensorValue childValue = (BAk255SensorValue)get(sensorName);
                            if (childValue == null)
                            {
                                childValue = 
                                    (BAk255SensorValue)get(add(sensorName, new BAk255SensorValue()));
                            }
                            childValue.setSensorName(valueElems[y].get("name", ""));
                            childValue.setValueUnits(
                                BUnitsTypeEnum.getNigaraUnit(valueElems[y].get("units_index", "0")));

                            // The element text must parse as a double; otherwise
                            // NumberFormatException leaves decodeXElem and the later elements are
                            // not decoded.
                            double val = Double.parseDouble(valueElems[y].text(0).toString());
                            childValue.setValue(new BStatusNumeric(val));
                            childValue.setSensorNumber(y + 1);
                        }
                    }
                }
            }
            else if (elems[x].name().equals("temp_target"))
            {
                double val = Double.parseDouble(elems[x].text(0).toString());
                // Updates the number inside the existing status value, so the slot object stays
                // the same.
                getTemperatureTarget().setValue(val);
                
                setTargetUnits(BUnitsTypeEnum.getNigaraUnit(elems[x].geti("units_index", 0)));
            }
            else if (elems[x].name().equals("temp_range"))
            {
                double val = Double.parseDouble(elems[x].text(0).toString());
                getTemperatureRange().setValue(val);
                
                setRangeUnits(BUnitsTypeEnum.getNigaraUnit(elems[x].get("units_index", "0")));
            }
            else if (elems[x].name().equals("defrosts"))
            {
                getDefrost().decode(elems[x]);
            }
            else if (elems[x].name().equals("alarms"))
            {
                XElem[] alarmValue = elems[x].elems();
                for (int y=0; y<alarmValue.length; y++)
                {
                    if (alarmValue[y].name().equals("alarm"))
                    {
                        // sensor_num defaults to -1, so an alarm without that attribute, or with
                        // 0, is skipped.
                        int sensorNum = alarmValue[y].geti("sensor_num", -1);
                        if (sensorNum > 0)
                        {
                            String sensorName = "sensor" + sensorNum;
                            BAk255SensorValue childValue = (BAk255SensorValue)get(sensorName);
                            if (childValue == null)
                            {
                                // A sensor number with no matching child ends the whole alarm
                                // loop, so alarm entries after it in this reply are not applied.
                                System.out.println("*** " + sensorName + " not found");
                                break;
                            }
                            else
                            {
                                // alarm hi limit
                                XElem child = alarmValue[y].elem("almhi_limit");
                                // Each of the four limits follows the same rule. When the limit
                                // element is present it is decoded and its property is shown, and
                                // when it is absent the property is hidden. The duration element
                                // is decoded on its own whenever it is present, even if its limit
                                // was absent.
                                if (child != null)
                                {
                                    childValue.getAlarmHiLimit().decodeLimit(child);
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmHiLimit, false);
                                }
                                else
                                {
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmHiLimit, true);
                                }
                                child = alarmValue[y].elem("almhi_dur");
                                if (child != null)
                                    childValue.getAlarmHiLimit().decodeDuration(child);

                                // alarm lo limit
                                child = alarmValue[y].elem("almlo_limit");
                                if (child != null)
                                {
                                    childValue.getAlarmLoLimit().decodeLimit(child);
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmLoLimit, false);
                                }
                                else
                                {
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmLoLimit, true);
                                }
                                
                                child = alarmValue[y].elem("almlo_dur");
                                if (child != null)
                                    childValue.getAlarmLoLimit().decodeDuration(child);

                                // alarm hi limit2
                                child = alarmValue[y].elem("almhi_limit_dual");
                                // The _dual elements feed the second high and low limits, with the
                                // same show/hide rule.
                                if (child != null)
                                {
                                    childValue.getAlarmHiLimit2().decodeLimit(child);
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmHiLimit2, false);
                                }
                                else
                                {
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmHiLimit2, true);
                                }
                                
                                child = alarmValue[y].elem("almhi_dur_dual");
                                if (child != null)
                                    childValue.getAlarmHiLimit2().decodeDuration(child);

                                // alarm lo limit2
                                child = alarmValue[y].elem("almlo_limit_dual");
                                if (child != null)
                                {
                                    childValue.getAlarmLoLimit2().decodeLimit(child);
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmLoLimit2, false);
                                }
                                else
                                {
                                    setHiddenFlag(childValue, BAk255SensorValue.alarmLoLimit2, true);
                                }
                                
                                child = alarmValue[y].elem("almlo_dur_dual");
                                if (child != null)
                                    childValue.getAlarmLoLimit2().decodeDuration(child);
                            }
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Constructor / Component
    ////////////////////////////////////////////////////////////////
    public BAk255SuctionCircuit()
    {
    }    
    
    /**
     * Fixes only the circuit id; every other slot keeps its default until a poll fills it.
     */
    public BAk255SuctionCircuit(int circuit)
    {
        setCircuitId(circuit);
    }    
    
//
// Component properties
//

    public static final Property writeStatus        = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
    /**
     * Ids, name and status are read-only to users and are changed only through the setters or by
     * decodeXElem.
     */
    public static final Property rackId             = newProperty(Flags.READONLY, 0, null);
    public static final Property suctionId          = newProperty(Flags.READONLY, 0, null);
    public static final Property circuitId          = newProperty(Flags.READONLY, 0, null);
    public static final Property circuitName        = newProperty(Flags.READONLY, "", null);
    public static final Property circuitStatus      = newProperty(Flags.READONLY, "", null);
    /**
     * The two temperatures are transient, so they are not saved with the station and hold their
     * defaults until a poll decodes them.
     */
    public static final Property temperatureTarget  = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);
    /**
     * Unit slots are always hidden and serve only as the source of display facets.
     */
    public static final Property targetUnits        = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property temperatureRange   = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);
    public static final Property rangeUnits         = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property defrost            = newProperty(Flags.READONLY, new BAk255CircuitDefrost(), null);
    public static final Property sensorCount        = newProperty(Flags.READONLY, 0, null);

//
// Component actions
//
    public static final Action modifyTemperatureTarget = newAction(Flags.ASYNC, BFloat.make(0), null);
    /**
     * All three actions are ASYNC. For the two temperature actions, the zero defaults here are
     * replaced at prompt time by getActionParameterDefault.
     */
    public static final Action modifyTemperatureRange = newAction(Flags.ASYNC, BFloat.make(0), null);
    public static final Action manualDefrost = newAction(Flags.ASYNC, new BManDefrostParameter(), null);

//
// Static Initialization
//

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    public static final Type TYPE = Sys.loadType(BAk255SuctionCircuit.class);
 
}
