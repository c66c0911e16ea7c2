/*
 * Builds the read-devices command for the device that owns a given devices component, and turns
 * the device's reply frame into a devices response. The constructor stores that component.
 * toByteArray takes the device ID for the command header from it, and processReceive cleans the
 * reply bytes and passes them, with the same component, to BAk255ReadDevicesResponse. The stored
 * component is the only state the two directions share, so it has to be set before either method
 * runs.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadDevicesResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255Devices;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadDevicesRequest
 *
 */
public class BAk255ReadDevicesRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAk255ReadDevicesRequest() {}

  /**
   * The no-argument constructor leaves this field null, so toByteArray throws a
   * NullPointerException on its first statement unless this constructor was used.
   */
  public BAk255ReadDevicesRequest(BAk255Devices devices)
  {
    this.devices = devices;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadDevicesRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) devices.getDevice().getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action text closes a quote it never opened, so the header has to end inside a quoted
    // attribute value. With the action added, the tail reads read_devices" compress="0"/>, which
    // closes the element.
    sb.append("/>");

    // getBytes with no argument encodes with the platform default charset, so any non-ASCII text
    // in the header depends on the host.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] bytes = frame.getFrameBytes();
    // Every byte of value -80, then every byte of value -62, is overwritten with 45 before
    // parsing. The call's result is not kept, so only changes made inside this array reach the
    // parser.
    ParseUtil.replaceBytes(bytes, (byte) -80, (byte) 45);
    ParseUtil.replaceBytes(bytes, (byte) -62, (byte) 45);

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The response parses the cleaned stream against the same devices component that supplied the
    // header's device ID.
    return new BAk255ReadDevicesResponse(bais, devices);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAk255Devices devices;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_devices\" compress=\"0\"";
}
