/*
 * Builds the set_suction_group XML command that writes one named setting of a suction group on an
 * AK255 device, then records success or failure on that group component. The constructor copies
 * the rack and suction ids and turns the BValue into its string form. toByteArray assembles the
 * request and prints a short log line. processReceive parses the reply with
 * BAk255WriteGenericResponse and updates the component's write status.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteGenericResponse;
import com.tridium.ak255.components.BAk255SuctionGroup;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteSuctionGroupRequest
 * <p><code>type="set_suction_group"</code>.
 *
 * Example:
 * <pre>
 * post
 *
 * http://ip_address/html/xml.cgi?<cmd action="set_suction_group" rack_id="rack_id" suction_id="suction_id" auth="auth_key" acct="account_id">
 * <subcommand>New Setting</subcommand>
 * </cmd>
 *
 * </pre>
 * Example (write)
 * <cmd action="set_suction_group" rack_id="1" suction_id="1" auth="XXXXXX" acct ="ADMIN"><gb_Dsch_Press_Alm>64</gb_Dsch_Press_Alm></cmd>
 *
 */
public class BAk255WriteSuctionGroupRequest
  extends BAk255WriteRequest
{

  int suctionId = 0;
  int rackId = 0;
  String element = "";
  String setValue = "";

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteSuctionGroupRequest.class);

  //endregion Type

  BAk255SuctionGroup suctionGrp;
  public BAk255WriteSuctionGroupRequest()
  {
  }

  public BAk255WriteSuctionGroupRequest(BAk255Device device, BAk255SuctionGroup suctionGrp, String element, BValue setValue)
  {
    super(device);
    this.suctionGrp = suctionGrp;
    rackId = suctionGrp.getRackId();
    suctionId = suctionGrp.getSuctionId();
    this.element = element;
    // The value's text form is fixed here, for example 64 for the setting in the class example.
    this.setValue = setValue.toString();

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
            .append(" auth=\"").append(auth).append("\" acct=\"")
            .append(acct).append("\">").toString());
    // There is no empty-value case here, so an empty setValue is sent as an open and close tag
    // with nothing between, e.g. <gb_Dsch_Press_Alm></gb_Dsch_Press_Alm>.
    req.append(new StringBuffer("\r\n  <").append(element).append('>')
            .append(setValue).append("</").append(element).append('>').toString());
    req.append("\r\n</cmd>");
    // the full request carries the auth key, so only the written element is logged
    System.out.println(new StringBuffer("write ").append(getCmdAction()).append(" Request: <")
            .append(element).append('>').append(setValue).toString());
    // For the class example the log line printed above reads write set_suction_group" Request:
    // <gb_Dsch_Press_Alm>64, with the quote after the action name coming from CMD_ACTION.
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
      // Runs only when the reply parses, stamping "Write OK " plus the current BAbsTime on the
      // group.
      suctionGrp.setWriteStatus(new StringBuffer("Write OK ").append(BAbsTime.now()).toString());
    }
    catch(DdfResponseException e)
    {

      suctionGrp.setWriteStatus(new StringBuffer("Write fail - ").append(e.getLocalizedMessage()).toString());
      // On a parse failure the exception message goes into the group's write status and null is
      // returned instead of rethrowing.
      return null;
    }
    return resp;
  }
  /**
   * The trailing quote closes the action attribute value opened by RequestHelper.
   */
  static private String CMD_ACTION = "set_suction_group\"";
  public String getCmdAction()
  {
    return CMD_ACTION;
  }

}
