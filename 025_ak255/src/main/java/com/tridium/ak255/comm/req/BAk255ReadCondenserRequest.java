package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadCondenserResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255Condenser;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadCondenserRequest is the request class to issue the xml command to extract
 * condenser information from the AK255 controller.
 * 
 */
public class BAk255ReadCondenserRequest extends BAk255ReadRequest
{
	/*- Class BAk255ReadCondenserRequest -*/

	// //////////////////////////////////////////////////////////////
	// // Constructors
	// //////////////////////////////////////////////////////////////

	private final void initFields()
	{
		condenser = null;
	}

	public BAk255ReadCondenserRequest()
	{
		initFields();
	}

	/**
	 * condenser must be non-null and attached to a device before toByteArray is called.
	 */
	public BAk255ReadCondenserRequest(BAk255Condenser condenser)
	{
		initFields();
		this.condenser = condenser;
	}

	// //////////////////////////////////////////////////////////////
	// // Fields
	// //////////////////////////////////////////////////////////////

	BAk255Condenser condenser = null;

	// //////////////////////////////////////////////////////////////
	// // Type
	// //////////////////////////////////////////////////////////////

	public static final Type TYPE;

	public Type getType()
	{
		return TYPE;
	}

	// //////////////////////////////////////////////////////////////
	// // Methods
	// //////////////////////////////////////////////////////////////

	public byte[] toByteArray()
	{
		// build the request string and return the byte array
		StringBuffer xml = RequestHelper.getBaseRequest(((BAk255DeviceId) condenser.getDevice().getDeviceId()));
		xml.append(getCmdAction());
		// A space is added first, because CMD_ACTION ends right after a closing quote.
		xml.append(" rack_id=\"" + condenser.getRackId() + '"');
		xml.append("/>");

		byte[] retVal = xml.toString().getBytes();

		return retVal;
	}

	public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
	{
		// this special parsing is used to fix some node 255
		// information and leave the rest of the message body
		// intact
		byte[] bbuf = frame.getFrameBytes();
		// The bytes are changed in place so the parser sees '-' in place of 0xB0 and 0xC2.
		ParseUtil.replaceBytes(bbuf, (byte) 0xB0, (byte) 0x2D);
		ParseUtil.replaceBytes(bbuf, (byte) 0xC2, (byte) 0x2D);

		ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);

		// The response fills in the condenser that issued this request.
		return new BAk255ReadCondenserResponse(bais, this.condenser);
	}

	public String getCmdAction()
	{
		return CMD_ACTION;
	}

	// //////////////////////////////////////////////////////////////
	// // Statics
	// //////////////////////////////////////////////////////////////

	static
	{
		TYPE = Sys.loadType(BAk255ReadCondenserRequest.class);
	}

	/**
	 * This completes the action attribute opened by the base request.
	 */
	private static String CMD_ACTION = "read_condenser\" compress=\"0\"";

}
