/*
 * Reads all meters of a device through the meters component given to the constructor. toByteArray
 * builds a read_meters command whose header carries the device ID from that component's device.
 * processReceive replaces two byte values in the reply, then parses it into a
 * BAk255ReadMetersResponse bound to the same component. The stored component is the only shared
 * state, and both methods need it to be set.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadMetersResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255Meters;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadMetersRequest
 *
 */
public class BAk255ReadMetersRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadMetersRequest() {}

  /**
   * Using the no-argument constructor leaves meters null, and building the command then throws a
   * NullPointerException.
   */
  public BAk255ReadMetersRequest(BAk255Meters meters)
  {
    this.meters = meters;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadMetersRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) meters.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action begins by closing an attribute value the header left open. The tail is
    // read_meters" compress="0"/>.
    sb.append("/>");

    // Without a charset argument, getBytes uses the platform default.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // Before parsing, bytes equal to -80 and then -62 are rewritten to 45. The calls' results are
    // unused, so the edits have to be made inside this array.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The meters component that supplied the device ID is handed to the response along with the
    // stream.
    return new BAk255ReadMetersResponse(bais, meters);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAk255Meters meters;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_meters\" compress=\"0\"";
}
