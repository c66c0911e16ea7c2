/*
 * Sends the read_hvac command for a device's HVAC units component and turns the reply into a
 * BAk255ReadHvacsResponse for that same component. toByteArray reaches the device ID through the
 * component, and processReceive cleans two byte values out of the frame before parsing it. Both
 * methods depend on the component that the one-argument constructor stores.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadHvacsResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255HvacUnits;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * There is no index attribute here. The command covers the whole HVAC units component instead of
 * one unit.
 */
public class BAk255ReadHvacsRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadHvacsRequest() {}

  /**
   * If the no-argument constructor is used instead, hvacUnits stays null and building the command
   * throws a NullPointerException.
   */
  public BAk255ReadHvacsRequest(BAk255HvacUnits hvacUnits)
  {
    this.hvacUnits = hvacUnits;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadHvacsRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) hvacUnits.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action begins inside a header attribute value and closes it. The tail becomes read_hvac"
    // compress="0"/>.
    sb.append("/>");

    // getBytes with no argument uses the platform default charset.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // Bytes equal to -80 and -62 are each rewritten as 45 in the frame's array before it is
    // wrapped. The return value is not used, so the edits must land in that array to have any
    // effect.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The same hvacUnits component is passed on so the response can apply what it parses to it.
    return new BAk255ReadHvacsResponse(bais, hvacUnits);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255HvacUnits hvacUnits;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_hvac\" compress=\"0\"";
}
