/*
 * Holds the values read from one controller during discovery, as a Niagara struct whose slots are
 * defined by static Property fields. Each getter and setter pair reads or writes its slot through
 * the inherited typed accessors, passing a null context. The six-argument constructor fills every
 * slot in one step. With the no-argument constructor the defaults stay: -1 for unit number and
 * manufacturer, 0 for controller type, an empty description, the unknown peer type and false for
 * version.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPupDiscoveryDevice is a structure containing the
 * information read from a controller during discovery.
 */
public class BPupDiscoveryDevice
        extends BStruct
{

    public int getUnitNumber() { return getInt(unitNumber); }
    public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

    /*
     Represents the unit number
     */
    public static final Property unitNumber = newProperty(0, -1, null);

    public int getManufacturer() { return getInt(manufacturer); }
    public void setManufacturer(int v) { setInt(manufacturer, v, null); }

    /*
     Represents the manufacturer
     */
    public static final Property manufacturer = newProperty(0, -1, null);

    public int getControllerType() { return getInt(controllerType); }
    public void setControllerType(int v) { setInt(controllerType, v, null); }

    /*
     Controller type
     */
    public static final Property controllerType = newProperty(0, 0, null);

    public String getControllerDescription() { return getString(controllerDescription); }
    public void setControllerDescription(String v) { setString(controllerDescription, v, null); }

    /*
     Controller description
     */
    public static final Property controllerDescription = newProperty(0, "", null);

    /**
     * The cast holds because both the slot default and setPeerType supply a BPupPeerTypeEnum.
     */
    public BPupPeerTypeEnum getPeerType() { return (BPupPeerTypeEnum)get(peerType); }
    public void setPeerType(BPupPeerTypeEnum v) { set(peerType, v, null); }

    /*
     Peer type
     */
    public static final Property peerType = newProperty(0, BPupPeerTypeEnum.unknown, null);

    /**
     * In the slot's boolean facets, true carries the "version 8 support" label and false carries
     * "version 8 not supported".
     */
    public boolean getVersion() { return getBoolean(version); }
    public void setVersion(boolean v) { setBoolean(version, v, null); }

    /*
     True if the controller supports version 8
     */
    public static final Property version = newProperty(0, false, BFacets.makeBoolean("version 8 support", "version 8 not supported"));

    //region Type
    public Type getType() { return TYPE; }
    /**
     * Loaded once when the class initializes, and getType returns it for every instance.
     */
    public static final Type TYPE = Sys.loadType(BPupDiscoveryDevice.class);
    //endregion Type

    public BPupDiscoveryDevice()
    {
    }

    /**
     * Each argument goes through its setter, so construction writes the slots the same way a later
     * edit would.
     */
    public BPupDiscoveryDevice(int unitNumber, int manufacturer, int controllerType, String controllerDescription, BPupPeerTypeEnum peerType, boolean version)
    {
        this.setUnitNumber( unitNumber );
        this.setManufacturer( manufacturer );
        this.setControllerType( controllerType );
        this.setControllerDescription( controllerDescription );
        this.setPeerType( peerType );
        this.setVersion( version );
    }

}
