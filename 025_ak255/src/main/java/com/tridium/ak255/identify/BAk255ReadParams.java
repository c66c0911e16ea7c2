package com.tridium.ak255.identify;

import com.tridium.ak255.comm.req.BAk255ReadInputRequest;
import com.tridium.ak255.comm.req.BAk255ReadRelayRequest;
import com.tridium.ak255.comm.req.BAk255ReadSensorRequest;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfReadParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read parameters for one discovered point. ioType picks the read request, and ioNodeAddr,
 * ioModuleAddr and ioPointAddr give the point's node, module and point address on the device.
 */
public class BAk255ReadParams extends BDdfReadParams {
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
	
////////////////////////////////////////////////////////////////
// Property "ioType"
////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code ioType} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoType
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoType
	 */
	public static final Property ioType = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code ioType} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioType
	 */
	public String getIoType() { return getString(ioType); }
	
	/**
	 * Set the {@code ioType} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioType
	 */
	public void setIoType(String v) { setString(ioType, v, null); }
	
////////////////////////////////////////////////////////////////
// Property "ioName"
////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code ioName} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoName
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoName
	 */
	public static final Property ioName = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code ioName} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioName
	 */
	public String getIoName() { return getString(ioName); }
	
	/**
	 * Set the {@code ioName} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioName
	 */
	public void setIoName(String v) { setString(ioName, v, null); }
	
////////////////////////////////////////////////////////////////
// Property "ioAddr"
////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code ioAddr} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoAddr
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoAddr
	 */
	public static final Property ioAddr = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code ioAddr} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioAddr
	 */
	public String getIoAddr() { return getString(ioAddr); }
	
	/**
	 * Set the {@code ioAddr} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioAddr
	 */
	public void setIoAddr(String v) { setString(ioAddr, v, null); }

	/**
	 * Slot for the {@code ioNodeAddr} property.
	 * Node Address of the discovered Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoNodeAddr
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoNodeAddr
	 */
	public static final Property ioNodeAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioNodeAddr} property.
	 * Node Address of the discovered Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioNodeAddr
	 */
	public int getIoNodeAddr() { return getInt(ioNodeAddr); }

	/**
	 * Set the {@code ioNodeAddr} property.
	 * Node Address of the discovered Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioNodeAddr
	 */
	public void setIoNodeAddr(int v) { setInt(ioNodeAddr, v, null); }

	/**
	 * Slot for the {@code ioModuleAddr} property.
	 * Module Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoModuleAddr
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoModuleAddr
	 */
	public static final Property ioModuleAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioModuleAddr} property.
	 * Module Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioModuleAddr
	 */
	public int getIoModuleAddr() { return getInt(ioModuleAddr); }

	/**
	 * Set the {@code ioModuleAddr} property.
	 * Module Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioModuleAddr
	 */
	public void setIoModuleAddr(int v) { setInt(ioModuleAddr, v, null); }

	/**
	 * Slot for the {@code ioPointAddr} property.
	 * Point Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoPointAddr
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoPointAddr
	 */
	public static final Property ioPointAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioPointAddr} property.
	 * Point Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioPointAddr
	 */
	public int getIoPointAddr() { return getInt(ioPointAddr); }

	/**
	 * Set the {@code ioPointAddr} property.
	 * Point Address of the discovered Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioPointAddr
	 */
	public void setIoPointAddr(int v) { setInt(ioPointAddr, v, null); }
	
////////////////////////////////////////////////////////////////
// Property "ioUnits"
////////////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code ioUnits} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoUnits
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoUnits
	 */
	public static final Property ioUnits = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code ioUnits} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioUnits
	 */
	public String getIoUnits() { return getString(ioUnits); }
	
	/**
	 * Set the {@code ioUnits} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioUnits
	 */
	public void setIoUnits(String v) { setString(ioUnits, v, null); }

//////////////////////////////////////////////////////////
// Slot: ioUnitsEnum
//////////////////////////////////////////////////////////
	
	/**
	 * Slot for the {@code ioUnitsEnum} property.
	 *
	 * @see com.tridium.ak255.identify.BAk255ReadParams#getIoUnitsEnum
	 * @see com.tridium.ak255.identify.BAk255ReadParams#setIoUnitsEnum
	 */
	public static final Property ioUnitsEnum = newProperty(0, BUnitsTypeEnum.noUnits, IDdfFacetConst.MGR_INCLUDE);
	
	/**
	 * Get the {@code ioUnitsEnum} property
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioUnitsEnum
	 */
	public BUnitsTypeEnum getIoUnitsEnum() { return (BUnitsTypeEnum) get(ioUnitsEnum); }
	
	/**
	 * Set the {@code ioUnitsEnum} property.
	 * @see com.tridium.ak255.identify.BAk255ReadParams#ioUnitsEnum
	 */
	public void setIoUnitsEnum(BUnitsTypeEnum v) { set(ioUnitsEnum, v, null); }

	////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////
	
	/**
	 * Type for BAk255ReadParams.
	 */
	public Type getType() { return TYPE; }
	/**
	 * TYPE is loaded after all the slot declarations above. Slots are static fields, so moving
	 * TYPE above them would register the type before its slots are defined.
	 */
	public static final Type TYPE = Sys.loadType(BAk255ReadParams.class);

	/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	public BAk255ReadParams() {
	}
	
	//////////////////////////////////////////////////////////////////
	// BDdfReadParams
	//////////////////////////////////////////////////////////////////

	/**
	 * Returns the request type used to read this point, chosen by
	 * ioType; any other ioType falls back to the input read request.
	 */
	  public Type getReadRequestType()
	  {
	    // Matching is exact and case-sensitive. "Input", "relay " with a trailing space, the empty
	    // default, and types such as variable outputs, which discovery does query, all get the
	    // input read request.
	    if(getIoType().equals("input"))
	      return BAk255ReadInputRequest.TYPE;
	    else if(getIoType().equals("relay"))
	      return BAk255ReadRelayRequest.TYPE;
	    else if(getIoType().equals("sensor"))
	      return BAk255ReadSensorRequest.TYPE;
	    else
	      return BAk255ReadInputRequest.TYPE;
	  }
}
