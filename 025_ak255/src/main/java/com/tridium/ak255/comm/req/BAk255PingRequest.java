package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255PingResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XParser;

/*
 * BAk255PingRequest
 */
public class BAk255PingRequest extends BDdfPingRequest
{
	public Type getType() { return TYPE; }
	public static final Type TYPE;

	public byte[] toByteArray()
	{
		// The cast requires the request's device id to be a BAk255DeviceId; any other id type
		// throws ClassCastException here.
		BAk255DeviceId deviceId = (BAk255DeviceId)getDeviceId();
		String msg = "post http://" + deviceId.getUrlAddress() + "/html/xml.cgi?" + pingString;
		System.out.println("Ping message = " + msg);
		// String.getBytes() with no argument encodes using the platform default charset.
		return msg.getBytes();
	}

	/**
	 * Process the response from receiving frame.
	 */
	public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
	{
		try
		{
			// The parse runs over the literal string, not over the frame's bytes.
			XParser.make(new ByteArrayInputStream("<resp action=\"read_relays\" error=\"int\"><relay><host>int</host><legacy>int</legacy><name>string</name><addr>string</addr><node>int</node><mod>int</mod><point>int</point><units>string</units></relay><total_count>int</total_count></resp>".getBytes())).parse(false).elems();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any parser exception is rethrown as a DdfResponseException carrying only the message
			// text.
			throw new DdfResponseException(e.getMessage());
		}
		// TODO: Gather response information
		return new BAk255PingResponse();
	}
	
	/**
	 * %20 is the URL encoding of a space, so the query text holds no raw space between cmd and
	 * action.
	 */
	private static String pingString = "<cmd%20action=\"read_date_time\"/>";

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

	static
	{
		// TYPE is registered once, when the class is first initialized.
		TYPE = Sys.loadType(BAk255PingRequest.class);
	}
}
