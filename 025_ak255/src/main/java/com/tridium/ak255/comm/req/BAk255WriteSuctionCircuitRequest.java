/*
 * Builds the set_circuit XML command that writes one named element of a suction circuit on an
 * AK255 device, and records the outcome on that circuit component. The constructor copies the
 * rack, suction and circuit ids from the component and keeps the element name and value.
 * toByteArray places the ids in the cmd attributes and the value in a child element.
 * processReceive parses the reply and writes a status string back to the same component.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteGenericResponse;
import com.tridium.ak255.components.BAk255SuctionCircuit;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteSuctionCircuitRequest
 * <p><code>type="set_circuit"</code>.
 *
 * Example:
 * <pre>
 * post
 *
 * http://ip_address/html/xml.cgi?<cmd action="set_circuit" rack_id="rack_id" suction_id="suction_id" circuit_id="circuit_id" auth="auth_key" acct="account_id">
 * <subcommand>Enable</subcommand>
 * </cmd>
 *
 * </pre>
 *
 *
 */
public class BAk255WriteSuctionCircuitRequest
  extends BAk255WriteRequest
{

  /**
   * Copies of the component's ids taken in the constructor, so later changes to the component do
   * not reach a request that is already built.
   */
  int suctionId = 0;
  int rackId = 0;
  int circuitId = 0;
  String element = "";
  String setValue = "";

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteSuctionCircuitRequest.class);

  //endregion Type

  BAk255SuctionCircuit suctionCir;
  public BAk255WriteSuctionCircuitRequest()
  {
  }

  public BAk255WriteSuctionCircuitRequest(BAk255Device device, BAk255SuctionCircuit suctionCir, String element, String setValue)
  {
    super(device);
    this.suctionCir = suctionCir;
    rackId = suctionCir.getRackId();
    suctionId = suctionCir.getSuctionId();
    circuitId = suctionCir.getCircuitId();
    this.element = element;
    this.setValue = setValue;
  }

  public void setReadParameters(BDdfIdParams params)
  {
    BAk255ReadParams p = (BAk255ReadParams) params;
  }

  public byte[] toByteArray()
  {
    StringBuffer req = RequestHelper.getBaseRequest((BAk255DeviceId) device.getDeviceId());
    req.append(getCmdAction());
    req.append(new StringBuffer(" rack_id=\"").append(rackId).append("\"")
            .append(" suction_id=\"").append(suctionId).append("\"")
            .append(" circuit_id=\"").append(circuitId).append("\"")
            .append(" auth=\"").append(auth).append("\" acct=\"")
            .append(acct).append("\">").toString());
    // an empty value is sent as a self-closing element
    if ( !setValue.equals("") )
      req.append(new StringBuffer("\r\n  <").append(element).append('>')
              .append(setValue).append("</").append(element).append('>').toString());
    else
      req.append(new StringBuffer("\r\n  <").append(element).append("/>").toString());
    req.append("\r\n</cmd>");
    return req.toString().getBytes();
  }


  public BIDdfResponse processReceive(IDdfDataFrame frame)
          throws DdfResponseException
  {
    BIDdfResponse resp = null;
    ByteArrayInputStream is = new ByteArrayInputStream(frame.getFrameBytes());
    try
    {
      resp = new BAk255WriteGenericResponse(is);
      // The status is set only after BAk255WriteGenericResponse is built without throwing, as
      // "Write OK " followed by the current BAbsTime.
      suctionCir.setWriteStatus(new StringBuffer("Write OK ").append(BAbsTime.now()).toString());
    }
    catch(DdfResponseException e)
    {

      suctionCir.setWriteStatus(new StringBuffer("Write fail - ").append(e.getLocalizedMessage()).toString());
      // A failed parse is reported only through the component's write status and a null return;
      // the exception is not rethrown.
      return null;
    }
    return resp;
  }

  /**
   * The trailing quote closes the action attribute value opened by RequestHelper.
   */
  static private String CMD_ACTION = "set_circuit\"";
  public String getCmdAction()
  {
    return CMD_ACTION;
  }
}
