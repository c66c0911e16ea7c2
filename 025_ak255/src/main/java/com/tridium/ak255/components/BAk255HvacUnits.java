/*
 * Container directly under the device that lists its HVAC units as children named hvacUnit
 * followed by the index. The read action is queued on the network, and doRead sends a request.
 * decodeXElem uses the reply to record the total, add units not yet present and trim surplus ones.
 * Units added while the station is running, outside decoding, are polled at once through added.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadHvacsRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

public class BAk255HvacUnits extends BStatusComponent
{
    public static final Property hvacUnitCount = newProperty(Flags.READONLY, 0, null);
    /**
     * Asynchronous and parameterless; post diverts it to the network queue.
     */
    public static final Action read = newAction(Flags.ASYNC, null);

    public int getHvacUnitCount() { return getInt(hvacUnitCount); }
    public void setHvacUnitCount(int v) { setInt(hvacUnitCount, v, null); }

    public void read() { invoke(read, null, null); }

    public Type getType() { return TYPE; }

    public IFuture post(Action action, BValue value, Context cx)
    {
        if (action.equals(read))
        {
            // The device is taken as the direct parent; the cast fails if the container sits
            // anywhere else.
            BAk255Device device = (BAk255Device)getParent();
            if (device != null)
            {
                BAk255Network ns = (BAk255Network)device.getNetwork();
                if (ns != null) return ns.postAsync(new Invocation(this, action, value, cx));
            }
        }
        return super.post(action, value, cx);
    }

    public void doRead() {
        BAk255ReadHvacsRequest request = new BAk255ReadHvacsRequest(this);
        BAk255Device device = (BAk255Device)getParent();
  
        if (device != null) {
            BAk255Network net = (BAk255Network)device.getNetwork();
            if (net != null) {
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), request);
            }
        }
    }

    public void added(Property property, Context context) {
        super.added(property, context);  
        if (this.isRunning()) {
            // Skipped during decoding, so loading saved units does not start a poll for each one.
            if ((context == null) || (!context.equals(Context.decoding))) {               
                BValue c = this.get(property);
                if (c.getType().is(BAk255HvacUnit.TYPE)) {
                    ((BAk255HvacUnit)c).poll();
                }
            }
        }
    }
    
    public BAk255Device getDevice()
    {
        BComplex parent = getParent();
        return (BAk255Device)parent;
    }

    public void decodeXElem(XElem elem)
    {
        XElem[] elems = elem.elems();
        for (int i = 0; i < elems.length; i++)
        {
            if (elems[i].name().equals("total"))
            {
                // total must be an integer string, and it sets the bound used to trim children
                // below.
                int newTotal = Integer.parseInt(elems[i].content(0).toString());
                this.setHvacUnitCount(newTotal);
            }
            if (elems[i].name().equals("device"))
            {
                int ifc_index = elems[i].geti("ahindex", -1);
                // A missing ahindex reads as -1, and both -1 and 0 are skipped.
                if (ifc_index > 0)  {
                    BAk255HvacUnit u = null;
                    // A failed lookup is swallowed and treated like an absent unit.
                    try  { u = (BAk255HvacUnit)this.get("hvacUnit" + ifc_index); } catch (Exception e) {}
                    if (u == null) {
                        System.out.println("adding hvacUnit: " + ifc_index);
                        u = (BAk255HvacUnit)this.get(this.add("hvacUnit" + ifc_index, new BAk255HvacUnit(ifc_index)));
                        // Only newly created units are read here; existing units are left as they
                        // are.
                        u.read();
                    }
                }
            }
        }
        
        // Trimming removes children past the total in getChildren order, not by unit index. With
        // total 2 and units hvacUnit1, hvacUnit3 and hvacUnit5 in that order, hvacUnit5 is removed
        // even if the reply listed it.
        BAk255HvacUnit children[] = (BAk255HvacUnit[])this.getChildren(BAk255HvacUnit.class);
        int newCount = this.getHvacUnitCount();
        if (children.length > newCount)
        {
            // remove excess children
            for (int i = newCount; i < children.length; i++)  {
                this.remove(children[i]);
            }
            return;
        }
    }

    /**
     * Linear search on the unitIndex property rather than the slot name; returns null when no unit
     * matches.
     */
    public BAk255HvacUnit getHvacUnit(int hvacUnitIndex)
    {
        BAk255HvacUnit[] units = (BAk255HvacUnit[])this.getChildren(BAk255HvacUnit.class);
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].getUnitIndex() == hvacUnitIndex) return units[i];
        }

        return null;
    }


    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    public static final Type TYPE = Sys.loadType(BAk255HvacUnits.class);
}
