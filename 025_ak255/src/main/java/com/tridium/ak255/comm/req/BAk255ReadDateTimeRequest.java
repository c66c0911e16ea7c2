package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadDateTimeRequest is the request class to issue the xml command to extract
 * date and time information from the AK255 controller.
 * 
 */
public class BAk255ReadDateTimeRequest extends BAk255ReadRequest
{

	/*- Class BAk255ReadDateTimeRequest -*/

	// //////////////////////////////////////////////////////////////
	// // Constructors
	// //////////////////////////////////////////////////////////////

	private final void initFields()
	{
		device = null;
	}

	public BAk255ReadDateTimeRequest()
	{
		initFields();
	}

	/**
	 * parent must be non-null before toByteArray or decodeResponse is used.
	 */
	public BAk255ReadDateTimeRequest(BAk255Device parent)
	{
		initFields();
		device = parent;
	}

	// //////////////////////////////////////////////////////////////
	// // Fields
	// //////////////////////////////////////////////////////////////

	BAk255Device device = null;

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
		StringBuffer xml = RequestHelper.getBaseRequest(((BAk255DeviceId) device.getDeviceId()));
		xml.append(getCmdAction());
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
		ParseUtil.replaceBytes(bbuf, (byte) 0xB0, (byte) 0x2D);
		ParseUtil.replaceBytes(bbuf, (byte) 0xC2, (byte) 0x2D);

		ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);

		try
		{
			// Decode errors are printed and swallowed, so a bad reply leaves the device fields
			// unchanged or only partly set.
			decodeResponse(bais);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Always null: the results are written onto the device, and no response object is
		// returned.
		return null;
	}

	/**
	 * parses out the relevant information into the device properties
	 */
	public void decodeResponse(InputStream in) throws Exception
	{
		try
		{
			XParser parser = XParser.make(in);
			XElem root = parser.parse();

			// A missing timezone element gives 0.
			int timeZone = ParseUtil.getIntElemValue(root, "timezone", 0);

			// set the timezone offset
			device.setTimeZoneOffset(timeZone * 60 / 100);

			boolean isdst = ParseUtil.getBooleanElemValue(root, "daylightsavings", false);

			device.setIsDaylightSavings(isdst);

			// set the time
			BAbsTime epochTime = ParseUtil.getEpochElemValue(root, "epoch", BAbsTime.now(), device.getTimeZoneOffset(), device
					.getIsDaylightSavings());
			device.setDeviceTime(epochTime);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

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
		TYPE = Sys.loadType(BAk255ReadDateTimeRequest.class);
	}

	/**
	 * This completes the action attribute begun by the base request.
	 */
	private static String CMD_ACTION = "read_date_time\" compress=\"0\" day=\"0\" date_format=\"0\" time_format=\"1\"";
}
