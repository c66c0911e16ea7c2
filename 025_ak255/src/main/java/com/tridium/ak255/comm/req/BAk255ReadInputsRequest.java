/*
 * Builds the read_inputs command as a discovery request and parses the reply into a
 * BAk255ReadInputsResponse. It stores no component or address: the header's device ID comes from
 * getDeviceId, which is inherited from BDdfDiscoveryRequest. processReceive clears two byte values
 * from the reply before parsing it, and the response is built from the stream alone.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadInputsResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfDiscoveryRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadInputsRequest
 *
 */
public class BAk255ReadInputsRequest
    extends BDdfDiscoveryRequest
  implements BIDdfDiscoverRequest
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadInputsRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action's leading quote closes an attribute value that the header left open. The tail
    // then reads read_inputs" compress="0"/>.
    sb.append("/>");

    // getBytes without a charset uses the platform default.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // Bytes of value -80 and then -62 are replaced with 45. The calls' results are ignored, so the
    // replacement has to happen inside this array for the parser to see it.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // No component is passed on, so whatever the response parses is not tied to any stored object
    // here.
    return new BAk255ReadInputsResponse(bais);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_inputs\" compress=\"0\"";
}
