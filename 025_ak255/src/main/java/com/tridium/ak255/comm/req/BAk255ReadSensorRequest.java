package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadSensorResponse;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadSensorRequest is used to read a single sensor
 * by using the <read_sensor> request.
 *
 */
public class BAk255ReadSensorRequest
  extends BAk255ReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Unlike the bulk reads, this single-point read sends a child element that carries the point
   * address.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadSensorRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;
  /**
   * Package-private, so other classes in this package can read or set the address directly.
   */
  int node;
  int mod;
  int point;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadSensorRequest()
  {
  }

  /**
   * The three address parts are written into the sensor element's node, mod and point attributes.
   */
  public BAk255ReadSensorRequest(int node, int mod, int point)
  {
    this.node = node;
    this.mod  = mod;
    this.point = point;
  }


////////////////////////////////////////////////////////////////
// Abstracts
////////////////////////////////////////////////////////////////

  /**
   * Sets read parameters.
   * @param params read params.
   */
  public void setReadParameters(BDdfIdParams params)
  {
    // The cast assumes AK255 read parameters; any other BDdfIdParams subclass throws
    // ClassCastException.
    BAk255ReadParams readParams = (BAk255ReadParams)params;
    node = readParams.getIoNodeAddr();
    mod  = readParams.getIoModuleAddr();
    point = readParams.getIoPointAddr();
  }

  /**
   * Returns the byte array to transmit.
   * @return The byte array to transmit.
   */
  public byte[] toByteArray()
  {
    // The request goes through getBaseRequest, so the target is this request's own device id.
    StringBuffer request = getBaseRequest();

    // CMD_ACTION ends with '>', so the command element stays open here and is closed by the
    // "</cmd>" appended below.
    request.append(CMD_ACTION);
    request.append("\r\n");
    request.append("  <");
    // getXmlElem() is overridable, so a subclass can address a different element with the same
    // node, mod and point layout.
    request.append(getXmlElem());
    request.append(" node=\"");
    request.append(node);
    request.append("\" mod=\"");
    request.append(mod);
    request.append("\" point=\"");
    // Example: node 1, mod 2, point 3 produces  <sensor node="1" mod="2" point="3"/>.
    request.append(point);
    request.append("\"/>");
    request.append("\r\n");
    request.append("</cmd>");

    return(request.toString().getBytes());
  }


  /**
   * Returns a BIDdfResponse object appropriate for this request type.
   * @param frame The data frame
   * @return The BIDdfResponse object.
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    // The raw frame is parsed without replacing the degree-sign bytes, unlike the bulk sensor
    // read.
    ByteArrayInputStream inputStream = new ByteArrayInputStream(frame.getFrameBytes());
    BIDdfResponse response = new BAk255ReadSensorResponse(inputStream);
               
    return(response);
  }


////////////////////////////////////////////////////////////////
// Others
////////////////////////////////////////////////////////////////

  /**
   * Returns the cmd_action for the read_sensor command.
   * @return The cmd_action string.
   */
  public String getCmdAction()
  {
    return(CMD_ACTION);
  }

  /**
   * Returns the xml element that stores ak255 point address as attr.
   * @return The xml element string.
   */
  public String getXmlElem()
  {
    return("sensor");
  }

//static initializer
  static {
    // units="U" is sent with every single sensor read, and the trailing '>' opens the element body
    // for the sensor child.
    CMD_ACTION = new StringBuffer("read_sensor\" units=\"U\">").toString();
  }
}
