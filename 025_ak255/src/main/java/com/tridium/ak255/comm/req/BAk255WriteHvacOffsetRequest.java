/*
 * Builds the write_hvac_setback command that sets one HVAC unit's night setback offset. The
 * constructor reads the enabled flag, the circuit type, the unit index and the schedule count from
 * the component tree, so toByteArray only formats stored values. Of these, only the offset comes
 * from the caller. The reply frame's bytes are passed to BAk255WriteHvacOffsetResponse. The
 * no-argument constructor leaves every field at its default.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteHvacOffsetResponse;
import com.tridium.ak255.components.BAk255HvacNightSetback;
import com.tridium.ak255.components.BAk255HvacUnit;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteHvacOffsetRequest writes the night setback offset of an HVAC unit.
 */
public class BAk255WriteHvacOffsetRequest extends BAk255WriteRequest
{  
/*- BAk255WriteHvacOffsetRequest definitions -*/
////////////////////////////////////////////////////////////////
// Request interface
////////////////////////////////////////////////////////////////

  /*
  Payload written by this request:

  <nightsetback value="0 or 1" type="cooling or heating" offset="float" num_scheds="int"/>

  @param BAk255Device device:  BAk255Device for this comm session
  @param BAk255HvacNightSetback nightSetback:  night setback of the HVAC unit
  @param float offset for Setback
  **/

  public BAk255WriteHvacOffsetRequest(BAk255Device device, BAk255HvacNightSetback nightSetback, float offset)
  {
    super(device);
    this.nightSetback = nightSetback;
    // The setback's parent supplies the circuit name. That parent's own parent must be a
    // BAk255HvacUnit, or the cast below throws ClassCastException.
    BComplex setbackParent = nightSetback.getParent();
    String cirType = setbackParent.getName();
    this.ahindex = ((BAk255HvacUnit)setbackParent.getParent()).getUnitIndex();
    this.numSched = nightSetback.getNumSchedules();

    // The flag is sent as the digit 1 or 0 in the value attribute.
    if (nightSetback.getSetbackEnabled()) {
        this.value = 1;
    }
    else {
        this.value = 0;
    }
    // Any name starting with "cooling" gives "cooling". Every other name, such as
    // "heatingCircuit", gives "heating".
    if (cirType.startsWith("cooling"))
        this.typeString = "cooling";
    else
        this.typeString = "heating";
    // Float.toString turns 2.5f into "2.5" and 3f into "3.0".
    this.offsetValue = Float.toString(offset);
  }

  /**
  * READ parameters not currently supported by write request.
  */
  public void setReadParameters(BDdfIdParams params)
  {
    BAk255ReadParams readParams = (BAk255ReadParams) params;
  }

  /**
  * @return byte[] containing request payload.
  */
  public byte[] toByteArray()
  {
    // For ahindex 2, setback enabled, a cooling circuit, offset 2.5 and three schedules, the body
    // line is `<nightsetback value="1" type="cooling" offset="2.5" num_scheds="3"/>`, placed after
    // the ahindex, auth and acct attributes. getBytes() with no argument encodes in the platform's
    // default charset.
    return RequestHelper.getBaseRequest((BAk255DeviceId) device.getDeviceId())
      .append(getCmdAction())
      .append(new StringBuffer(" ahindex=\"").append(this.ahindex).append("\" auth=\"")
                .append(auth).append("\" acct=\"").append(acct).append("\">").toString())
      .append(new StringBuffer("\r\n").append("  <nightsetback value=\"").append(value).append("\" type=\"").append(this.typeString).append("\" offset=\"")
                .append(this.offsetValue).append("\" num_scheds=\"").append(this.numSched).append("\"/>").toString())
      .append("\r\n</cmd>")
      .toString()
      .getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame responseFrame)
      throws DdfResponseException
  {
    // No parsing happens here. The frame bytes are wrapped in a stream for the response object to
    // decode.
    ByteArrayInputStream bais = new ByteArrayInputStream(responseFrame.getFrameBytes());
    return new BAk255WriteHvacOffsetResponse(bais);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteHvacOffsetRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  private static String CMD_ACTION = "write_hvac_setback\"";

  /**
   * The command text carries its own closing quote, so toByteArray appends it directly in front of
   * the ahindex attribute.
   */
  public String getCmdAction() { return CMD_ACTION; }

  BAk255HvacNightSetback nightSetback;
  /**
   * Unit index of the grandparent BAk255HvacUnit, written as the ahindex attribute.
   */
  int ahindex = 0;
  String typeString = "";
  int value = 0;
  int index = 0;
  /**
   * This schedule count is copied from the setback when the request is built. Later changes to the
   * setback are not reflected.
   */
  int numSched = 0;
  String offsetValue = "";

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BAk255WriteHvacOffsetRequest()
  {
  }

}
