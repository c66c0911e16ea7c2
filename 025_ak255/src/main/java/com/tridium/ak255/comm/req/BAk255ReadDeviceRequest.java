package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadDeviceResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255SubDevice;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadDeviceRequest is the request class to issue the 
 * xml command to extract device information from the 
 * AK255 controller.
 *
 */
public class BAk255ReadDeviceRequest
  extends BAk255ReadRequest
{

/*- Class BAk255ReadDeviceRequest -*/

  ////////////////////////////////////////////////////////////////
  //// Constructors
  ////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    device = null;
  }

  public BAk255ReadDeviceRequest() { initFields(); }
  /**
   * parent must be non-null and have a device, since its ids make up the request.
   */
  public BAk255ReadDeviceRequest(BAk255SubDevice parent)
    { 
	  initFields();
	  device = parent;
    }

  ////////////////////////////////////////////////////////////////
  //// Fields
  ////////////////////////////////////////////////////////////////

  BAk255SubDevice device = null;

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
	StringBuffer xml = RequestHelper.getBaseRequest(((BAk255DeviceId)device.getDevice().getDeviceId()));
	xml.append(getCmdAction());
	// Each attribute starts with a space, because CMD_ACTION ends right after a closing quote.
	xml.append(" nodetype=\"" + device.getNodeType() + '"');
	xml.append(" node=\"" + device.getDeviceNode() + '"');
	xml.append(" mod=\"" + device.getDeviceModule() + '"');
	xml.append(" point=\"" + device.getDevicePoint() + '"');
  	// the section is only sent when the device has one
  	if (device.getDeviceSection() >= 0)
  	{
  		xml.append(" sect=\"" + device.getDeviceSection() + '"');
  	}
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
	// 0xB0 and 0xC2 are replaced with '-' in place before parsing.
	ParseUtil.replaceBytes(bbuf, (byte)0xB0, (byte)0x2D);
	ParseUtil.replaceBytes(bbuf, (byte)0xC2, (byte)0x2D);
	
    ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
    
    // The parsed values are applied to the sub-device that issued the request.
    return new BAk255ReadDeviceResponse(bais, device);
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
    TYPE = Sys.loadType(BAk255ReadDeviceRequest.class);
  }
  
  /**
   * This completes the action attribute opened by the base request.
   */
  private static String CMD_ACTION = "read_device\" compress=\"0\"";
}
