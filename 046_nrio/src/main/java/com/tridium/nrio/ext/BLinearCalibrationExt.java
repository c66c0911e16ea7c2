package com.tridium.nrio.ext;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Linear Calibration Point Extension
 * This extension acts as one method of calibrating a numeric point.
 * It allows an input to be scaled by a multiplication factor and a linear offset.
 *
 */
public class BLinearCalibrationExt
        extends BPointExtension
{
    /*-
    class BLinearCalibrationExt
    {
      properties
      {
        scale:float default{[1.0f]}
        offset:float default{[0.0f]}
        units: BUnit default {[BUnit.DEFAULT]}
        faultCause : String default{[""]}
      }

    }
    -*/

    /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/
    public static final Property scale = newProperty(0, 1.0F, BFacets.make("precision", BInteger.make(5)));
    public static final Property offset = newProperty(0, 0.0F, BFacets.make("precision", BInteger.make(5)));
    public static final Property units = newProperty(0, BUnit.DEFAULT, null);
    public static final Property faultCause = newProperty(3, "", null);
    //@ properties

    public float getScale() { return getFloat(scale); }
    public void setScale(float v) { setFloat(scale, v, null); }

    public float getOffset() { return getFloat(offset); }
    public void setOffset(float v) { setFloat(offset, v, null); }

    public BUnit getUnits() { return (BUnit)get(units); }
    public void setUnits(BUnit v) { set(units, v, null); }

    public String getFaultCause() { return getString(faultCause); }
    public void setFaultCause(String v) { setString(faultCause, v, null); }
    //@ End properties

    public static final Type TYPE = Sys.loadType(BLinearCalibrationExt.class);
/*+ ------------ END AUTO GENERATED CODE -------------- +*/

    public BLinearCalibrationExt()
    {
    }

    public BLinearCalibrationExt(BUnit units)
    {
        // Sets only the extension units; scale and offset keep their defaults of 1.0 and 0.0, an
        // identity calibration.
        setUnits(units);
    }

    //-----------------------------------------------------------------------
    // Point Interface
    //-----------------------------------------------------------------------

    /**
     * Get the type of this extension.
     */
    public Type getType() { return TYPE; }

    /**
     * This extension accepts only numeric points as its parent. BlinearCalibrationExt is capable of making use
     * of this single parent registration in conjuction with facets units property when available.
     * Alternatively the BUnits of this extension may be used instead to perform calculations.
     */
    public boolean isParentLegal(BComponent parent) {
        if(parent instanceof BNumericPoint)
            return true;
        return false;
    }

    /**
     * Called when a property is changed.
     */
    public void changed(Property property, Context context) {
        super.changed(property, context);

        // Changes made while the extension is not running, such as during load, do not trigger a
        // re-execute.
        if(!isRunning()) {
            return;
        }

        // Only these three properties affect the output, so only they force the parent to
        // recompute; a faultCause change must not, or setting it inside onExecute would loop.
        if(property.equals(scale) || property.equals(offset) || property.equals(units)) {
            if(getParentPoint() != null) {
                getParentPoint().execute();
            }
        }
    }

    /**
     * This method is called each time the parent point executes.
     *
     * A BStatusNumeric will be assumed here to be the value of the BNumericPoint parent
     *
     * If the point's units facet and the units of this extension are convertible, the value
     * is converted to the extension's units, calibrated and converted back. If either unit is
     * null the value is calibrated directly, otherwise the status is set to fault.
     */
    public void onExecute(BStatusValue val, Context context) {
        // The cast assumes the parent is a numeric point, which isParentLegal enforces.
        BStatusNumeric sn = (BStatusNumeric)val;
        // A point with no units facet is treated as BUnit.NULL, which takes the direct calibration
        // branch below.
        BUnit sourceUnits = (BUnit)getPointFacets().get("units",BUnit.NULL);
        //check that our BUnits of all types are convertible
        if(sourceUnits.isConvertible(getUnits())) {
            double d = sn.getValue();
            //perform the conversion from sourceUnits to my units
            double extensionIn = sourceUnits.convertTo(getUnits(), d);
            // Worked example: with scale 2.0, offset 1.0 and matching units, an input of 10.0
            // becomes 21.0. The offset is applied in the extension's units, not the point's.
            double extensionOut = (getFloat(scale)*extensionIn)+ getFloat(offset);
            //convert from my units back to sourceUnits before writing back
            val.setValueValue(BDouble.make(getUnits().convertTo(sourceUnits, extensionOut)));
            setFaultCause("");
        } else {
            // Non-convertible units fall through to here, so a null unit on either side means
            // units are ignored and the raw value is calibrated as-is.
            if(sourceUnits.isNull() || getUnits().isNull()) {
                double d = sn.getValue();
                val.setValueValue(BDouble.make((getFloat(scale)*d) + getFloat(offset)));
                setFaultCause("");
            } else {
                // The value is left unchanged; only the fault flag and faultCause mark the
                // mismatch. faultCause is cleared again on the next successful execute.
                val.setStatusFault(true);
                setFaultCause("Units between point and extension are not convertible.");
            }

        }
    }

}
