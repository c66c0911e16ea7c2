/*
 * Sends an alarm_detail command for the device that owns the alarm extension. The command text is
 * RequestHelper's base request, then CMD_ACTION, then the only and current filters and fixed date
 * and time format attributes. On receive, two ParseUtil.replaceBytes calls rewrite the frame's
 * byte array in place. The array is then wrapped in a stream and passed with almExt to
 * BAk255ReadAlarmDetailResponse. toByteArray dereferences almExt, so it needs the three-argument
 * constructor; the no-argument one leaves almExt null.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255AlarmDeviceExt;
import com.tridium.ak255.comm.rsp.BAk255ReadAlarmDetailResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadAlarmDetailRequest is the request class to issue the 
 * xml command to extract alarm detail from the AK255 controller.
 *
 */
public class BAk255ReadAlarmDetailRequest
  extends BAk255ReadRequest
{

/*- Class BAk255ReadAlarmDetailRequest -*/

  ////////////////////////////////////////////////////////////////
  //// Constructors
  ////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // These are the same defaults as the field initializers, so both constructors start from an
    // identical state.
    almExt = null;
    only = "any";
    reference = -1;
  }

  public BAk255ReadAlarmDetailRequest()          { initFields(); }
  /**
   * ext supplies the device address and is handed on to the response; only and reference become
   * the only and current attributes.
   */
  public BAk255ReadAlarmDetailRequest(BAk255AlarmDeviceExt ext,
                                      String only,
									  long reference) 
    { 
	  initFields();
	  this.almExt     = ext;
      this.only       = only;
	  this.reference  = reference;
    }

  ////////////////////////////////////////////////////////////////
  //// Fields
  ////////////////////////////////////////////////////////////////

  BAk255AlarmDeviceExt  almExt     = null;
  /**
   * "any" is the only filter sent when no other one is given.
   */
  String                only       = "any";
  /**
   * -1 is the current value sent when no reference is given.
   */
  long                  reference  = -1;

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
	// CMD_ACTION begins with the action name and its own closing quote, so it must be appended
	// directly after the base request.
	xml.append(getCmdAction());
	xml.append("only=\"" + only + "\" ");
	// With the defaults the tail is only="any" current="-1" date_format="0" time_format="1" />.
	xml.append("current=\"" + reference + "\" ");
	xml.append("date_format=\"0\" ");
	xml.append("time_format=\"1\" ");
	xml.append("/>");

    // The bytes come from the platform default charset.
    byte[] retVal = xml.toString().getBytes(); 
	
	return retVal;
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
  {
	// this special parsing is used to fix some node 255 
	// information and leave the rest of the message body
	// intact
	byte[] bbuf = frame.getFrameBytes();
	// Both calls change bbuf itself, and the stream below is built over that same changed array.
	ParseUtil.replaceBytes(bbuf, (byte)0xB0, (byte)0x2D);
	ParseUtil.replaceBytes(bbuf, (byte)0xC2, (byte)0x2D);
	
    ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
    
    // almExt goes with the stream so the response knows which extension the alarms belong to.
    return new BAk255ReadAlarmDetailResponse(bais, almExt);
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
    TYPE = Sys.loadType(BAk255ReadAlarmDetailRequest.class);
  }
  
  /**
   * The leading quote-free name and the trailing space let the attributes appended in toByteArray
   * follow without any separator logic.
   */
  private static String CMD_ACTION = "alarm_detail\" compress=\"0\" ";
  
}
