/*
 * Identifies an AK255 device by a urlAddress string property, which defaults to a placeholder
 * pattern and carries the manager-include facet. As a discovery leaf it returns only fixed values:
 * the ping request type, the default name "NewDevice", and BAk255Device as the only valid database
 * type. None of the leaf methods reads instance state, so every instance gives the same answers.
 */
package com.tridium.ak255.identify;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.req.BAk255PingRequest;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfDeviceId;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255DeviceId extends BDdfDeviceId implements BIDdfDiscoveryLeaf {
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "urlAddress"
////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code urlAddress} property.
	 * @see com.tridium.ak255.identify.BAk255DeviceId#getUrlAddress
	 * @see com.tridium.ak255.identify.BAk255DeviceId#setUrlAddress
	 */
	public static final Property urlAddress = newProperty(0, "###.###.###.###", IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code urlAddress} property.
	 * @see com.tridium.ak255.identify.BAk255DeviceId#urlAddress
	 */
	public String getUrlAddress() { return getString(urlAddress); }
	
	/**
	 * Set the {@code urlAddress} property.
	 * @see com.tridium.ak255.identify.BAk255DeviceId#urlAddress
	 */
	public void setUrlAddress(String v) { setString(urlAddress, v, null); }
	
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	/**
	 * Type for BAk255DeviceId.
	 */
	public Type getType() { return TYPE; }
	/**
	 * Loaded once when the class initializes, and getType returns this one shared instance for
	 * every object.
	 */
	public static final Type TYPE = Sys.loadType(BAk255DeviceId.class);

	/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	public BAk255DeviceId() {}

///////////////////////////////////////////////////////////////////
// Private data
///////////////////////////////////////////////////////////////////

    private static final int FIRST_UNIT_NBR = 0;
    private static final int LAST_UNIT_NBR = 50;

//////////////////////////////////////////////////////////////////
// BIDdfDiscoveryLeaf
//////////////////////////////////////////////////////////////////

    public Type getPingRequestType() 
    { 
		return BAk255PingRequest.TYPE; 
	}

	/**
	 * A constant that does not depend on urlAddress or any other property.
	 */
	public String getDiscoveryName() { return "NewDevice"; }

    public TypeInfo[] getValidDatabaseTypes()
    {
        // Builds a new one-element array on each call, so a caller that changes the returned array
        // does not affect later calls.
        return (new TypeInfo[] { BAk255Device.TYPE.getTypeInfo() });
    }

}
