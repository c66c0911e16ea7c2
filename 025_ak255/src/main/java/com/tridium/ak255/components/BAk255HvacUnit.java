/*
 * Models one HVAC unit of the device: its name, status and current value with units, plus three
 * folders of stage children and dehumidification data. doPoll sends a read request for the unit.
 * decodeXElem handles the XML reply: it stamps the update time, fills the scalar slots and hands
 * each stage section to BAk255HvacStage.parseStages with a folder-specific name prefix. The
 * valueUnits slot feeds the facets of currentValue, which the stage children reuse for their
 * targets.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadHvacUnitRequest;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.xml.XElem;

public class BAk255HvacUnit extends BStatusPollableComponent
{
    public static final Property unitIndex = newProperty(Flags.READONLY, 0, null);
    public static final Property unitName = newProperty(Flags.READONLY, "", null);
    public static final Property currentStatus = newProperty(Flags.READONLY, "", null);
    public static final Property currentValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);
    /**
     * Hidden slot, set from the reply and read to build currentValue's facets.
     */
    public static final Property valueUnits = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    /**
     * decodeXElem fills these folders. The prefixes it passes (coolingStage, auxHeat, heatReclaim)
     * become the child names that BAk255HvacStage.doSetTarget matches to choose the write type.
     */
    public static final Property coolingStages = newProperty(0, new BStatusComponent(), null);
    public static final Property heatingStages = newProperty(0, new BStatusComponent(), null);
    public static final Property heatReclaims = newProperty(0, new BStatusComponent(), null);

    /**
     * Element names in the read reply that pick the folder a stage section goes into.
     */
    public static final String COOLING_STAGES = "cooling_stages";
    public static final String AUX_HEATS = "aux_heats";
    public static final String HEAT_RECLAIMS = "heat_reclaims";

    public int getUnitIndex() { return getInt(unitIndex); }
    public void setUnitIndex(int v) { setInt(unitIndex, v, null); }

    public String getUnitName() { return getString(unitName); }
    public void setUnitName(String v) { setString(unitName, v, null); }

    public String getCurrentStatus() { return getString(currentStatus); }
    public void setCurrentStatus(String v) { setString(currentStatus, v, null); }

    public BStatusNumeric getCurrentValue() { return (BStatusNumeric)get(currentValue); }
    public void setCurrentValue(BStatusNumeric v) { set(currentValue, v, null); }

    public BUnit getValueUnits() { return (BUnit)get(valueUnits); }
    public void setValueUnits(BUnit v) { set(valueUnits, v, null); }

    public BStatusComponent getCoolingStages() { return (BStatusComponent)get(coolingStages); }
    public void setCoolingStages(BStatusComponent v) { set(coolingStages, v, null); }

    public BStatusComponent getHeatingStages() { return (BStatusComponent)get(heatingStages); }
    public void setHeatingStages(BStatusComponent v) { set(heatingStages, v, null); }

    public BStatusComponent getHeatReclaims() { return (BStatusComponent)get(heatReclaims); }
    public void setHeatReclaims(BStatusComponent v) { set(heatReclaims, v, null); }

    public Type getType() { return TYPE; }

    /**
     * Numeric facets with the reply's units and two decimal places.
     */
    public BFacets getSlotFacets(Slot slot) {
        if (slot.equals(BAk255HvacUnit.currentValue)) {
            return BFacets.makeNumeric(getValueUnits(), 2);
        }
        return super.getSlotFacets(slot);
    }

    /**
     * Sends the read synchronously through the device communicator. With no device or network, the
     * request is built but never sent, and the slots keep their old values.
     */
    public void doPoll() {
        BAk255ReadHvacUnitRequest request = new BAk255ReadHvacUnitRequest(this);
        BAk255Device device = getDevice();
 
        if (device != null) {
            BAk255Network net = (BAk255Network)device.getNetwork();
            if (net != null) {
                DdfRequestUtil.communicateSync(device.getDdfCommunicator(), request);
            }
        }
    }
    
    /**
     * Takes the grandparent, so the unit must sit in a container placed directly under the device,
     * as BAk255HvacUnits is.
     */
    public BAk255Device getDevice() {
        BAk255Device device = (BAk255Device)getParent().getParent();
        return device;
    }

    /**
     * Each child element is matched by name, and unknown names are ignored. Element order matters
     * only for the unit, as described at the units branch.
     */
    public void decodeXElem(XElem elem) {
        decodeReplyError(elem);
        // The update time is stamped right after decodeReplyError, before any child element is
        // read.
        this.setLastUpdate(BAbsTime.now());
        XElem[] elems = elem.elems();

        for (int i = 0; i < elems.length; i++)  {
            if (elems[i].name().equals("name")) {
                this.setUnitName(elems[i].content(0).toString());
            }
            else if (elems[i].name().equals("status")) {
                this.setCurrentStatus(elems[i].content(0).toString());
            }
            else if (elems[i].name().equals("value")) {
                // The value text is parsed as a double; non-numeric text throws out of this
                // method, and later elements stay unread.
                this.getCurrentValue().setValue(Double.parseDouble(elems[i].text(0).toString()));
                // On every value element, the units_index attribute (default 0) is mapped to a
                // unit, overwriting any unit set earlier.
                int unitsIndex = elems[i].geti("units_index", 0);
                this.setValueUnits(BUnitsTypeEnum.getNigaraUnit(unitsIndex));
            }
            else if (elems[i].name().equals("units")) {
                BUnit units = this.getValueUnits();
                // A units element sets the unit only while it is still NULL, so it acts as a
                // fallback. If an earlier value element mapped to a real unit, this element is
                // ignored. Otherwise "-F" picks index 3 and any other text picks 4.
                if (units.equivalent(BUnit.NULL)) {
                    if (elems[i].content(0).toString().equals("-F")) {
                        this.setValueUnits(BUnitsTypeEnum.getNigaraUnit(3));
                    }
                    else {
                        this.setValueUnits(BUnitsTypeEnum.getNigaraUnit(4));
                    }
                }
            }
            else if (elems[i].name().equals(COOLING_STAGES)) {
                BAk255HvacStage.parseStages(this.getCoolingStages(), elems[i], "coolingStage");
            }
            else if (elems[i].name().equals(AUX_HEATS)) {
                BAk255HvacStage.parseStages(this.getHeatingStages(), elems[i], "auxHeat");
            }
            else if (elems[i].name().equals(HEAT_RECLAIMS)) {
                BAk255HvacStage.parseStages(this.getHeatReclaims(), elems[i], "heatReclaim");
            }
            else if (elems[i].name().equals("dehumid_type")) {
                // BAk255DehumidStages parses the dehumidification data against the whole unit
                // rather than a folder.
                BAk255DehumidStages.parseData(this, elems[i]);
            }
        }
    }
    
     /**
      * No-argument form for generic instantiation; BAk255HvacUnits uses the indexed form when it
      * adds a unit found in a reply.
      */
     public BAk255HvacUnit() {}
     public BAk255HvacUnit(int ifcIndex) {
         setUnitIndex(ifcIndex);
     }
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BAk255HvacUnit.class);
}
