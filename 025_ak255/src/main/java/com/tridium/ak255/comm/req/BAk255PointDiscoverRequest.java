/*
 * A read request used for point discovery. It casts the request's device id to BAk255DeviceId, and
 * on receive it hands the raw frame to BAk255PointDiscoverResponse, which holds all of the
 * decoding.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255PointDiscoverResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * BAk255PointDiscoverRequest
 */
public class BAk255PointDiscoverRequest extends BDdfReadRequest
{
	public Type getType() { return TYPE; }
	public static final Type TYPE;

	public byte[] toByteArray()
	{
		// Any device id other than a BAk255DeviceId throws ClassCastException here.
		BAk255DeviceId deviceId = (BAk255DeviceId)getDeviceId();

		// See BAk255PingRequest for a simple example on how to build a string

		return null;
	}

	public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
	{
		// The frame is passed through as received.
		return new BAk255PointDiscoverResponse(frame);
	}

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

	static
	{
		TYPE = Sys.loadType(BAk255PointDiscoverRequest.class);
	}
}
