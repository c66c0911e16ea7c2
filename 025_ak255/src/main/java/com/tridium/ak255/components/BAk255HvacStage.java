/*
 * Represents one HVAC stage (cooling, auxiliary heat or heat reclaim) under an HVAC unit. Its
 * name, index, target and status are read-only slots, filled from device XML by parseStages or
 * decodeStageInfo. A new target is written through the asynchronous setTarget action: post hands
 * it to the network's async queue, and doSetTarget sends a write request, then asks the pollable
 * parent to poll. The target's facets come from the owning unit's current value, and both ancestor
 * lookups walk up the component tree.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteHvacStageTargetRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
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
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

public class BAk255HvacStage extends BHvacChildComponent
{
    public static final Property stageName = newProperty(Flags.READONLY, "", null);
    public static final Property index = newProperty(Flags.READONLY, 0, null);
    /**
     * The parse methods update this in place by calling setValue on the held BStatusNumeric rather
     * than replacing it.
     */
    public static final Property targetValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);
    public static final Property currentStatus = newProperty(Flags.READONLY, "", null);

    /**
     * Asynchronous action whose float argument is the new target; post routes it through the
     * network rather than the default invocation path.
     */
    public static final Action setTarget = newAction(Flags.ASYNC,BFloat.make(0),null);

    public String getStageName() { return getString(stageName); }
    public void setStageName(String v) { setString(stageName, v, null); }

    public int getIndex() { return getInt(index); }
    public void setIndex(int v) { setInt(index, v, null); }

    public BStatusNumeric getTargetValue() { return (BStatusNumeric)get(targetValue); }
    public void setTargetValue(BStatusNumeric v) { set(targetValue, v, null); }

    public String getCurrentStatus() { return getString(currentStatus); }
    public void setCurrentStatus(String v) { setString(currentStatus, v, null); }

    public void setTarget(BFloat v)  { invoke(setTarget, v, null); }

    public Type getType() { return TYPE; }
    /**
     * Pre-fills the action argument with the current target, narrowed to float; a NaN target from
     * a reply without a target stays NaN.
     */
    public BValue getActionParameterDefault(Action action) {
        if (action.equals(setTarget)) {
            return BFloat.make((float)getTargetValue().getValue());
        }
        return super.getActionParameterDefault(action);
    }

    /**
     * The target and the setTarget argument share the unit's current-value facets, so they show in
     * the same units with two decimals. Without an enclosing unit, the default facets apply.
     */
    public BFacets getSlotFacets(Slot slot) {
        if (slot.equals(BAk255HvacStage.targetValue) || slot.equals(BAk255HvacStage.setTarget))
        {
            BAk255HvacUnit unit = this.getHvacUnit();
            if (unit != null)
            {
                return unit.getSlotFacets(BAk255HvacUnit.currentValue);
            }
        }

        return super.getSlotFacets(slot);
    }

    /**
     * setTarget is queued on the network only when both a device ancestor and its network exist;
     * otherwise, and for every other action, the default post applies.
     */
    public IFuture post(Action action, BValue value, Context cx)
    {
        if (action.equals(BAk255HvacStage.setTarget))
        {
            BAk255Device device = getDevice();
            if (device != null)
            {
                BAk255Network ns = (BAk255Network)device.getNetwork();
                if (ns != null) return ns.postAsync(new Invocation(this, action, value, cx));
            }
        }

        return super.post(action, value, cx);
    }

    public void doSetTarget(BFloat value)
    {
        BAk255Device device = this.getDevice();
        if (device != null)
        {
            BAk255Network ns = (BAk255Network)device.getNetwork();
            if (ns != null)
            {
                // The write's HVAC type comes from the slot name given by parseStages, not the
                // stageName property. coolingStage_2 gives cooling, auxHeat_1 gives aux_heat,
                // heatReclaim_1 gives heat_reclaim, and any other name leaves it empty.
                String hvacType = "";
                String stageName = this.getName();
                if (stageName.startsWith("cooling")) hvacType = "cooling";
                else if (stageName.startsWith("auxHeat")) hvacType = "aux_heat";
                else if (stageName.startsWith("heatReclaim")) hvacType = "heat_reclaim";

                // The fourth argument is 0 here, and the float value is passed unchanged.
                BAk255WriteHvacStageTargetRequest request =
                    new BAk255WriteHvacStageTargetRequest(device, this, hvacType, 0, value.getFloat());

                // make the request
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), request);
            }

            // Runs whenever a device ancestor exists, even if the network is missing and nothing
            // was written, so the parent still issues its poll.
            BStatusPollableComponent parent = this.getPollableParent();
            if (parent != null) parent.doPoll();
        }
    }

    /**
     * Nearest BAk255HvacUnit ancestor, or null when there is none; the walk passes over
     * intermediate containers such as the stage folders.
     */
    public BAk255HvacUnit getHvacUnit()
    {
        BComplex parent = getParent();
        while(parent != null)
        {
            if (parent instanceof BAk255HvacUnit) return (BAk255HvacUnit)parent;
            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Nearest BAk255Device ancestor, or null if the stage is not under a device.
     */
    public BAk255Device getDevice()
    {
        BComplex parent = getParent();
        while(parent != null)
        {
            if (parent instanceof BAk255Device)
                return (BAk255Device)parent;

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Updates or creates one stage child of stages for each element that carries a stage
     * attribute. The child is named prefix_index, so index 3 under prefix auxHeat gives auxHeat_3,
     * and repeated replies reuse the same child. A missing index gives the suffix -1.
     */
    public static void parseStages(BComponent stages, XElem stagesElem, String prefix)  {
        XElem[] elems = stagesElem.elems();
        for (int i = 0; i < elems.length; i++)  {
            String stg = elems[i].get("stage", "?");
            // An absent stage attribute reads as "?"; such elements are handled only when they are
            // named nightsetback.
            if (!stg.equals("?")) {
                BAk255HvacStage s = null;
                // A failure on one element, such as a same-named child of another type failing the
                // cast, is printed and the loop moves on.
                try {
                    int ind = elems[i].geti("index", -1);
                    String name = prefix + '_' + ind;
                    s = (BAk255HvacStage)stages.get(name);
                    if (s == null) {
                        s = (BAk255HvacStage)stages.get(stages.add(name, new BAk255HvacStage()));
                    }
    
                    s.setStageName(stg);
                    s.setIndex(elems[i].geti("index", -1));
                    // A missing target becomes NaN, and a missing status becomes "?".
                    s.getTargetValue().setValue(elems[i].getd("target", Double.NaN));
                    s.setCurrentStatus(elems[i].get("status", "?"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (elems[i].name().equals("nightsetback")) {
                BAk255HvacNightSetback.parseElem(stages, elems[i]);    
            }
        }
        
    }

    /**
     * Applies the same four fields as parseStages to this existing stage, with the same defaults,
     * without creating or naming a child.
     */
    public void decodeStageInfo(XElem stageElem) {
        this.setStageName(stageElem.get("stage", "?"));
        this.setIndex(stageElem.geti("index", -1));
        this.getTargetValue().setValue(stageElem.getd("target", Double.NaN));
        this.setCurrentStatus(stageElem.get("status", "?"));
    }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    public static final Type TYPE = Sys.loadType(BAk255HvacStage.class);
}
