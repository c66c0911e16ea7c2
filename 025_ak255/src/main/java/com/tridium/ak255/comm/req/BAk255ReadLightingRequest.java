/*
 * Reads all lighting zones of a device, using the lighting zones component given to the
 * constructor. toByteArray takes the device ID for the command header from that component's
 * device. processReceive swaps two byte values in the reply, then builds
 * BAk255ReadLightingResponse from the stream and the same component. Because both methods read
 * that one field, it has to be set before a request is sent or a reply is parsed.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadLightingResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255LightingZones;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * It sends only the read_lighting action with no zone index. The response covers the component as
 * a whole.
 */
public class BAk255ReadLightingRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadLightingRequest() {}

  /**
   * With the no-argument constructor, lightingZones is null and toByteArray throws a
   * NullPointerException.
   */
  public BAk255ReadLightingRequest(BAk255LightingZones lightingZones)
  {
    this.lightingZones = lightingZones;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadLightingRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) lightingZones.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action's first quote ends an attribute value the header left open, and "/>" closes the
    // element. The result is read_lighting" compress="0"/>.
    sb.append("/>");

    // Encoded with the platform default charset, since no charset is given to getBytes.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // The frame's bytes of value -80 and -62 are set to 45 before parsing. Only edits made inside
    // this array reach the stream below, because the calls' results are not kept.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The parsed reply is applied against the same lighting zones component that supplied the
    // device ID.
    return new BAk255ReadLightingResponse(bais, lightingZones);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAk255LightingZones lightingZones;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_lighting\" compress=\"0\"";
}
