package com.tridium.ak255.identify;

import com.tridium.ak255.comm.req.BAk255PointAutoRequest;
import com.tridium.ak255.comm.req.BAk255WriteRelayRequest;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfAutoParams;
import com.tridium.ddf.identify.BIDdfWriteParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Write and auto parameters for one point. Any write to any point goes out as a relay write, and
 * releasing a point goes out as BAk255PointAutoRequest, whatever the point's kind.
 */
public class BAk255WriteParams extends BDdfIdParams implements BIDdfWriteParams, BIDdfAutoParams
{
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

/////////////////////////////////////////////////////////////////
// Property "forceWrite"
/////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code forceWrite} property.
   * @see com.tridium.ak255.identify.BAk255WriteParams#getForceWrite
   * @see com.tridium.ak255.identify.BAk255WriteParams#setForceWrite
   */
  public static final Property forceWrite = newProperty(0, true, null);

  /**
   * Get the {@code forceWrite} property.
   * @see com.tridium.ak255.identify.BAk255WriteParams#forceWrite
   */
  public boolean getForceWrite() { return getBoolean(forceWrite); }
  
  /**
   * Set the {@code forceWrite} property.
   * @see com.tridium.ak255.identify.BAk255WriteParams#forceWrite
   */
  public void setForceWrite(boolean v) { setBoolean(forceWrite, v, null); }
  
	/**
	 * Slot for the {@code ioNodeAddr} property.
	 * Node Address of the writable Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#getIoNodeAddr
	 * @see com.tridium.ak255.identify.BAk255WriteParams#setIoNodeAddr
	 */
	public static final Property ioNodeAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioNodeAddr} property.
	 * Node Address of the writable Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioNodeAddr
	 */
	public int getIoNodeAddr() { return getInt(ioNodeAddr); }

	/**
	 * Set the {@code ioNodeAddr} property.
	 * Node Address of the writable Ak255 I/O Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioNodeAddr
	 */
	public void setIoNodeAddr(int v) { setInt(ioNodeAddr, v, null); }

	/**
	 * Slot for the {@code ioModuleAddr} property.
	 * Module Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#getIoModuleAddr
	 * @see com.tridium.ak255.identify.BAk255WriteParams#setIoModuleAddr
	 */
	public static final Property ioModuleAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioModuleAddr} property.
	 * Module Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioModuleAddr
	 */
	public int getIoModuleAddr() { return getInt(ioModuleAddr); }

	/**
	 * Set the {@code ioModuleAddr} property.
	 * Module Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioModuleAddr
	 */
	public void setIoModuleAddr(int v) { setInt(ioModuleAddr, v, null); }

	/**
	 * Slot for the {@code ioPointAddr} property.
	 * Point Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#getIoPointAddr
	 * @see com.tridium.ak255.identify.BAk255WriteParams#setIoPointAddr
	 */
	public static final Property ioPointAddr = newProperty(0, 0, IDdfFacetConst.MGR_INCLUDE);

	/**
	 * Get the {@code ioPointAddr} property.
	 * Point Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioPointAddr
	 */
	public int getIoPointAddr() { return getInt(ioPointAddr); }

	/**
	 * Set the {@code ioPointAddr} property.
	 * Point Address of the writable Ak255 IO Point
	 * @see com.tridium.ak255.identify.BAk255WriteParams#ioPointAddr
	 */
	public void setIoPointAddr(int v) { setInt(ioPointAddr, v, null); }

  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is loaded last so the slots declared above exist when the type is registered.
   */
  public static final Type TYPE = Sys.loadType(BAk255WriteParams.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/////////////////////////////////////////////////////////////////
//  Constructor(s).
/////////////////////////////////////////////////////////////////

  public BAk255WriteParams()
  {
  }

/////////////////////////////////////////////////////////////////
// BIDdfWriteParams
/////////////////////////////////////////////////////////////////

  public Type getWriteRequestType()
  {
    // This is the only write request type, so writing a point of any other kind still sends a
    // relay write to ioNodeAddr, ioModuleAddr and ioPointAddr.
    return BAk255WriteRelayRequest.TYPE;
  }
  
/////////////////////////////////////////////////////////////////
// BIDdfAutoParams
/////////////////////////////////////////////////////////////////

  public Type getAutoRequestType()
  {
    // Used when a point goes back to automatic control. It is addressed by the same node, module
    // and point values as the write.
    return BAk255PointAutoRequest.TYPE;
  }
}
