package com.tridium.ak255.components;

import javax.baja.sys.BComplex;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHvacChildComponent is a base class for components belonging to an Hvac Unit
 *
 */

public abstract class BHvacChildComponent extends BStatusComponent
{

    //= WriteStatus - Write status to be updated in case of any errors during write operation
    public static final Property writeStatus = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);



    /**
     * Holds the text of the last write error for this child. It is transient, so it is not
     * persisted.
     */
    public String getWriteStatus() { return getString(writeStatus); }

    /** Set the WriteStatus property.  WriteStatus - Write status to be updated in case of any errors during write operation */
    public void setWriteStatus(String v) { setString(writeStatus, v, null); }

    /**
     * Each subclass supplies its own position number within its unit.
     */
    public abstract int getIndex();

    /**
     * Walks up through any number of intermediate parents to the nearest BAk255HvacUnit. It
     * returns null when the component is unparented or not under a unit.
     */
    public BAk255HvacUnit getHvacUnit()
    {
        BComplex parent = getParent();
        while(parent != null){

            if(parent instanceof BAk255HvacUnit)
                break;
            parent = parent.getParent();
        }

        if (parent!=null)
            return (BAk255HvacUnit)parent;

        return null;
    }



//////////////////////////////////////////////////////////////////////////////
//BObject Overrides
//////////////////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHvacChildComponent.class);

}
