/*
 * Builds the command that reads one lighting zone and parses the reply for that zone. The zone
 * component given to the constructor supplies two things: its device gives the header's device ID,
 * and getZoneId gives the index attribute. processReceive then swaps two byte values in the reply
 * and hands the stream and the same zone to BAk255ReadLightingZoneResponse. The zone must be set
 * before either direction runs.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadLightingZoneResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255LightingZone;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadLightingZoneRequest
 *
 */
public class BAk255ReadLightingZoneRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadLightingZoneRequest() {}

  /**
   * The no-argument constructor leaves lightingZone null. toByteArray then fails on its first
   * statement.
   */
  public BAk255ReadLightingZoneRequest(BAk255LightingZone lightingZone)
  {
    this.lightingZone = lightingZone;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadLightingZoneRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) lightingZone.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());

    // zoneId index
    sb.append(" index=\""+lightingZone.getZoneId()+'"');

    // With zone ID 7, the tail becomes read_lighting_zone" compress="0" index="7"/>. The attribute
    // here is named index, not ahindex as in the HVAC unit request, and the ID is written as its
    // string form without a range check.
    sb.append("/>");

    // getBytes uses the platform default charset here.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // The reply bytes of value -80 and -62 become 45 in this array. The results are discarded, so
    // the parser sees only in-place changes.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The response gets the same zone that the command addressed, so the parsed data stays tied to
    // that zone.
    return new BAk255ReadLightingZoneResponse(bais, lightingZone);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAk255LightingZone lightingZone;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_lighting_zone\" compress=\"0\"";
}
