/*
 * Builds the command that reads one HVAC unit by its index, and parses the reply for that unit.
 * The unit component given to the constructor is used twice. Its device gives the header's device
 * ID and its getUnitIndex value becomes the ahindex attribute. processReceive then swaps two byte
 * values in the reply and hands the stream, with the same unit, to BAk255ReadHvacUnitResponse. The
 * unit has to be set before either direction runs.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadHvacUnitResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255HvacUnit;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadHvacUnitRequest
 *
 */
public class BAk255ReadHvacUnitRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadHvacUnitRequest() {}

  /**
   * The no-argument constructor leaves hvacUnit null. In that case toByteArray fails on its first
   * statement with a NullPointerException.
   */
  public BAk255ReadHvacUnitRequest(BAk255HvacUnit hvacUnit)
  {
    this.hvacUnit = hvacUnit;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadHvacUnitRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) hvacUnit.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());

    // hvac index
    sb.append(" ahindex=\""+hvacUnit.getUnitIndex()+'"');

    // With a unit index of 3, the tail reads read_hvac_unit" compress="0" ahindex="3"/>. The index
    // is added as its string form with no range check, and the action's leading quote closes an
    // attribute value that the header left open.
    sb.append("/>");

    // The string is encoded with the platform default charset, because getBytes is called without
    // a charset argument.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // The reply is changed in place: bytes of value -80 and -62 become 45. The results of these
    // calls are ignored, so the response sees only what was written into this array.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The parsed values are tied to the same unit that the request was built for.
    return new BAk255ReadHvacUnitResponse(bais, hvacUnit);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255HvacUnit hvacUnit;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_hvac_unit\" compress=\"0\"";
}
