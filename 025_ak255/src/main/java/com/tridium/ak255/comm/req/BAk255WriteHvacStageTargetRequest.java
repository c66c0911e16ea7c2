/*
 * Builds the write_hvac_unit command that sets a single setpoint on one HVAC stage. The caller
 * supplies the type string, the stype code and the setpoint, while the unit index and the stage
 * index come from the stage component. processReceive decodes the reply and records success or the
 * failure message on the stage's write status.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteHvacStageTargetResponse;
import com.tridium.ak255.components.BAk255HvacUnit;
import com.tridium.ak255.components.BHvacChildComponent;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteHvacStageTargetRequest writes the target of an HVAC unit stage.
 */
public class BAk255WriteHvacStageTargetRequest extends BAk255WriteRequest
{  
  /*
  Payload written by this request (index only when greater than 0):

  <val type="string" stype="int" index="int" set="float"/>

  @param BAk255Device device:  BAk255Device for this comm session
  @param BHvacChildComponent hvacStage:  HVAC stage component
  @param set temp
  **/

  public BAk255WriteHvacStageTargetRequest(BAk255Device device, BHvacChildComponent hvacStage, String typeString, int stype, float setPoint)
  {
    super(device);
    this.hvacStage = hvacStage;
    // The stage must be able to return its BAk255HvacUnit here, because the unit index is read
    // from it at once.
    BAk255HvacUnit hvacUnit = hvacStage.getHvacUnit();
    this.typeString = typeString;
    this.stype = stype;
    this.ahindex = hvacUnit.getUnitIndex();
    // Only a stage index above 0 is written, so 0 or a negative value leaves the index attribute
    // out.
    this.index = hvacStage.getIndex();
    // Float.toString turns a setpoint of 21.5f into "21.5".
    this.setValue = Float.toString(setPoint);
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
    // The val element is left open after stype so that the optional index attribute can be
    // inserted before set.
    StringBuffer buff = RequestHelper.getBaseRequest((BAk255DeviceId) device.getDeviceId())
      .append(getCmdAction())
      .append(new StringBuffer(" ahindex=\"").append(this.ahindex).append("\" auth=\"")
                .append(auth).append("\" acct=\"").append(acct).append("\">").toString())
      .append(new StringBuffer("\r\n").append("  <val type=\"").append(this.typeString).append("\" stype=\"").append(this.stype).append('"').toString());

    // With type "zone", stype 1, index 2 and set 21.5, the output is `<val type="zone" stype="1"
    // index="2" set="21.5"/>`. With index 0 it is the same without ` index="2"`.
    if (this.index > 0)
        buff.append(new StringBuffer(" index=\"").append(this.index).append('"').toString());
    buff.append(new StringBuffer(" set=\"").append(this.setValue).append("\"/>").toString())
        .append("\r\n</cmd>");
    return buff.toString().getBytes();
  }

  /**
   * Any exception from building or decoding the response is caught here, not thrown. Its localized
   * message becomes the stage's write status, and null is returned instead of a response.
   */
  public BIDdfResponse processReceive(IDdfDataFrame responseFrame)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(responseFrame.getFrameBytes());
    try {
        BAk255WriteHvacStageTargetResponse response = new BAk255WriteHvacStageTargetResponse();
        response.decodeResponse(bais);
        // "WriteOk" is set only after decodeResponse returns without throwing.
        hvacStage.setWriteStatus("WriteOk");
        return response;
    } catch (Exception ex) {
        hvacStage.setWriteStatus(ex.getLocalizedMessage());
    }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteHvacStageTargetRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  private static String CMD_ACTION = "write_hvac_unit\"";

  /**
   * The trailing quote lets toByteArray append the ahindex attribute directly after the command
   * text.
   */
  public String getCmdAction() { return CMD_ACTION; }

  BHvacChildComponent hvacStage;
  int ahindex = 0;
  String typeString = "";
  int stype = 0;
  /**
   * The stage index; values of 0 or below are not sent.
   */
  int index = 0;
  String setValue = "";

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BAk255WriteHvacStageTargetRequest()
  {
  }

}
