/*
 * A write request for AK255 points. toByteArray reads the device id, the write parameters and the
 * writable source, then walks the writables and takes the BAk255PointId of each BAk255ProxyExt
 * among them. processReceive wraps the received frame unchanged in a BAk255WriteResponse.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255WriteResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255PointId;
import com.tridium.ak255.identify.BAk255WriteParams;
import com.tridium.ak255.point.BAk255ProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * BAk255PointAutoRequest
 */
public class BAk255PointAutoRequest extends BDdfWriteRequest
{
	public Type getType() { return TYPE; }
	public static final Type TYPE;

	public byte[] toByteArray()
	{
		BAk255DeviceId deviceId = (BAk255DeviceId)getDeviceId();
		// The cast requires the write parameters to be a BAk255WriteParams; any other type throws
		// ClassCastException.
		BAk255WriteParams par = (BAk255WriteParams)getWriteParameters();
		IDdfWritable[] writablePoints = getWritableSource();

		// See BAk255PingRequest for a simple example on how to build a string

		// Example usage to get frequently used point types and IDs
		for (int i = 0; i < writablePoints.length; i++)
		{
			// The instanceof test keeps the cast below from throwing; writables of other types are
			// passed over.
			if (writablePoints[i] instanceof BAk255ProxyExt)
			{
				BAk255ProxyExt proxy = (BAk255ProxyExt)writablePoints[i];
				// Example: get the BAk255PointId for this writable point
				BAk255PointId pointId = (BAk255PointId)proxy.getPointId();
			}
		}
		
		return null;
	}

	public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
	{
		// Unlike the alarm read requests, no bytes are rewritten before the frame reaches the
		// response.
		return new BAk255WriteResponse(frame);
	}

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

	static
	{
		TYPE = Sys.loadType(BAk255PointAutoRequest.class);
	}
}
