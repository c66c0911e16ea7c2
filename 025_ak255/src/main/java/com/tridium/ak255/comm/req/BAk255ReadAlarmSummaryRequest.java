/*
 * Sends an alarm_summary command for the device that owns the alarm extension, and decodes the
 * reply into that extension. toByteArray appends CMD_ACTION and "/>" to RequestHelper's base
 * request. processReceive rewrites the frame's byte array in place with two ParseUtil.replaceBytes
 * calls, then passes the array as a stream, with almExt, to BAk255ReadAlarmSummaryResponse. The
 * no-argument constructor leaves almExt null, so only the one-argument constructor gives
 * toByteArray a device to address.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255AlarmDeviceExt;
import com.tridium.ak255.comm.rsp.BAk255ReadAlarmSummaryResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadAlarmSummaryRequest is the request class to issue the 
 * xml command to extract alarm summary from the AK255 controller.
 *
 */
public class BAk255ReadAlarmSummaryRequest
  extends BAk255ReadRequest
{

/*- Class BAk255ReadAlarmSummaryRequest -*/

  ////////////////////////////////////////////////////////////////
  //// Constructors
  ////////////////////////////////////////////////////////////////

  private final void initFields()                { almExt = null; }
  public BAk255ReadAlarmSummaryRequest()          { initFields(); }
  /**
   * ext is both the source of the device id and the target handed to the response.
   */
  public BAk255ReadAlarmSummaryRequest(BAk255AlarmDeviceExt ext) 
    { 
	  initFields();
	  this.almExt = ext;
    }

  ////////////////////////////////////////////////////////////////
  //// Fields
  ////////////////////////////////////////////////////////////////

  BAk255AlarmDeviceExt almExt = null;

  ////////////////////////////////////////////////////////////////
  //// Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE;
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  //// Methods
  ////////////////////////////////////////////////////////////////  
  public byte[] toByteArray()
  {
	// build the request string and return the byte array
	StringBuffer xml = RequestHelper.getBaseRequest(((BAk255DeviceId)almExt.getAk255Device().getDeviceId()));
	// Every attribute is fixed in CMD_ACTION, so this request takes no per-call filters.
	xml.append(getCmdAction());
	xml.append("/>");

    // String.getBytes() here uses the platform default charset.
    byte[] retVal = xml.toString().getBytes(); 
	
	return retVal;
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
  {
	// this special parsing is used to fix some node 255 
	// information and leave the rest of the message body
	// intact
	byte[] bbuf = frame.getFrameBytes();
	// The byte replacement runs before the stream is created; swapping the order would hand the
	// response the unaltered bytes.
	ParseUtil.replaceBytes(bbuf, (byte)0xB0, (byte)0x2D);
	ParseUtil.replaceBytes(bbuf, (byte)0xC2, (byte)0x2D);
	
    ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
    
    // The response reads from the in-memory stream, so the frame itself is not touched again.
    return new BAk255ReadAlarmSummaryResponse(bais, almExt);
  }        
  
  public String getCmdAction() 
  { 
    return CMD_ACTION;
  }

  ////////////////////////////////////////////////////////////////
  //// Statics
  ////////////////////////////////////////////////////////////////

  static
  {
    TYPE = Sys.loadType(BAk255ReadAlarmSummaryRequest.class);
  }
  
  /**
   * The text ends with no trailing space, so the element closes as time_format="1"/> after the
   * "/>" is appended.
   */
  private static String CMD_ACTION = "alarm_summary\" compress=\"0\" day=\"0\" date_format=\"0\" time_format=\"1\"";  
}
