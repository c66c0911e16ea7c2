/*
 * Holds one suction control entry decoded from device XML: parseXelem reads the control type and
 * up to four optional numeric settings, each paired with a hidden unit property. For a setting
 * present in the element, its value and units are stored and its value property is shown. For an
 * absent one, the value property is hidden but keeps its previous number. getSlotFacets then
 * displays each value in its own units with two decimals.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.enums.BSuctionControlTypeEnum;
import com.tridium.ak255.enums.BUnitsTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.xml.XElem;

/**
 * BAk255SuctionControl represents a suction control entry from the AK255
 *
 */
public class BAk255SuctionControl
    extends BComponent
{
    ////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////
    public BSuctionControlTypeEnum getControlType() { return (BSuctionControlTypeEnum)get(controlType); }
    public void setControlType(BSuctionControlTypeEnum controlType) { set(BAk255SuctionControl.controlType, controlType, null); }

    public BUnit getTempTargetUnits() { return (BUnit)get(tempTargetUnits); }
    public void setTempTargetUnits(BUnit units) { set(BAk255SuctionControl.tempTargetUnits, units, null); }

    /**
     * Visible only while the last parsed element contained temp_target; while hidden it still
     * holds the number from an earlier parse.
     */
    public double getTempTargetValue() { return getDouble(tempTargetValue); }
    public void setTempTargetValue(double value) { setDouble(BAk255SuctionControl.tempTargetValue, value, null); }
    
    public BUnit getTempRangeUnits() { return (BUnit)get(tempRangeUnits); }
    public void setTempRangeUnits(BUnit units) { set(BAk255SuctionControl.tempRangeUnits, units, null); }

    public double getTempRangeValue() { return getDouble(tempRangeValue); }
    public void setTempRangeValue(double value) { setDouble(BAk255SuctionControl.tempRangeValue, value, null); }
    
    public BUnit getMaxPressUnits() { return (BUnit)get(maxPressUnits); }
    public void setMaxPressUnits(BUnit units) { set(BAk255SuctionControl.maxPressUnits, units, null); }

    public double getMaxPressValue() { return getDouble(maxPressValue); }
    public void setMaxPressValue(double value) { setDouble(BAk255SuctionControl.maxPressValue, value, null); }

    public BUnit getPostDefrostDelayUnits() { return (BUnit)get(postDefrostDelayUnits); }
    public void setPostDefrostDelayUnits(BUnit units) { set(BAk255SuctionControl.postDefrostDelayUnits, units, null); }

    public double getPostDefrostDelayValue() { return getDouble(postDefrostDelayValue); }
    public void setPostDefrostDelayValue(double value) { setDouble(BAk255SuctionControl.postDefrostDelayValue, value, null); }
    
    /**
     * Nothing is reset between calls, so a value from an earlier parse survives, hidden, when the
     * next element omits that setting.
     */
    public void parseXelem(XElem xelem)
    {
        // A missing type_id is read as 0 and passed to the enum unchanged.
        setControlType(BSuctionControlTypeEnum.make(xelem.geti("type_id", 0)));
        XElem child = xelem.elem("temp_target");
        if (child != null)
        {
            // Units come from the child's units_index attribute, read as 0 when absent.
            setTempTargetUnits(BUnitsTypeEnum.getNigaraUnit(child.geti("units_index", 0)));
            // The text must parse as a double, so "-25.5" gives -25.5. Any other text throws
            // NumberFormatException, and this and the remaining settings are left unparsed.
            setTempTargetValue(Double.parseDouble(child.text(0).toString()));
            // Clears only HIDDEN and keeps READONLY and any other flags; the else branch sets only
            // that one bit.
            setFlags(tempTargetValue, getFlags(tempTargetValue) & ~Flags.HIDDEN);
        }
        else
            setFlags(tempTargetValue, getFlags(tempTargetValue) | Flags.HIDDEN);

        // The other three settings repeat the same present/absent rule under their own element
        // names.
        child = xelem.elem("temp_range");
        if (child != null)
        {
            setTempRangeUnits(BUnitsTypeEnum.getNigaraUnit(child.geti("units_index", 0)));
            setTempRangeValue(Double.parseDouble(child.text(0).toString()));
            setFlags(tempRangeValue, getFlags(tempRangeValue) & ~Flags.HIDDEN);
        }
        else
            setFlags(tempRangeValue, getFlags(tempRangeValue) | Flags.HIDDEN);

        child = xelem.elem("max_pressure_float");
        if (child != null)
        {
            setMaxPressUnits(BUnitsTypeEnum.getNigaraUnit(child.geti("units_index", 0)));
            setMaxPressValue(Double.parseDouble(child.text(0).toString()));
            setFlags(maxPressValue, getFlags(maxPressValue) & ~Flags.HIDDEN);
        }
        else
            setFlags(maxPressValue, getFlags(maxPressValue) | Flags.HIDDEN);

        child = xelem.elem("post_defrost_delay");
        if (child != null)
        {
            setPostDefrostDelayUnits(BUnitsTypeEnum.getNigaraUnit(child.geti("units_index", 0)));
            setPostDefrostDelayValue(Double.parseDouble(child.text(0).toString()));
            setFlags(postDefrostDelayValue, getFlags(postDefrostDelayValue) & ~Flags.HIDDEN);
        }    
        else
            setFlags(postDefrostDelayValue, getFlags(postDefrostDelayValue) | Flags.HIDDEN);
    }

    /**
     * Each value property is displayed in its own paired unit slot with two decimal places; any
     * other slot uses the inherited facets.
     */
    public BFacets getSlotFacets(Slot slot) 
    {
        if (slot.equals(maxPressValue)) 
        {
            return BFacets.makeNumeric(getMaxPressUnits(), 2);
        }
        else if (slot.equals(postDefrostDelayValue))
        {
            return BFacets.makeNumeric(getPostDefrostDelayUnits(), 2);
        }
        else if (slot.equals(tempRangeValue))
        {
            return BFacets.makeNumeric(getTempRangeUnits(), 2);
        }
        else if (slot.equals(tempTargetValue))
        {
            return BFacets.makeNumeric(getTempTargetUnits(), 2);
        }
        else
            return super.getSlotFacets(slot); 
    }

    public Type getType() {  return TYPE; }    
   
    //////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////
    public static final Property controlType =      newProperty(Flags.READONLY, BSuctionControlTypeEnum.none, null);
    /**
     * Unit slots stay hidden permanently; parseXelem toggles the HIDDEN flag only on the value
     * properties.
     */
    public static final Property tempTargetUnits =  newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property tempTargetValue =  newProperty(Flags.READONLY, 0.0, null);
    public static final Property tempRangeUnits =   newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property tempRangeValue =   newProperty(Flags.READONLY, 0.0, null);
    public static final Property maxPressUnits =    newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property maxPressValue =    newProperty(Flags.READONLY, 0.0, null);
    public static final Property postDefrostDelayUnits = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null);
    public static final Property postDefrostDelayValue = newProperty(Flags.READONLY, 0.0, null);

    ////////////////////////////////////////////////////////////////
    // Static Initialization
    ////////////////////////////////////////////////////////////////
    public static final Type TYPE = Sys.loadType(BAk255SuctionControl.class);
}
