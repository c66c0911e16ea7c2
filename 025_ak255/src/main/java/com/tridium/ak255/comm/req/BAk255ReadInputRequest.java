/*
 * Builds a command that reads one input point, addressed by node, module and point numbers, and
 * wraps the raw reply in a BAk255ReadInputResponse. The three numbers come from the constructor or
 * from setReadParameters, which overwrites them. toByteArray writes them as attributes of one
 * child element inside a cmd element. Unlike the other readers here, processReceive passes the
 * frame bytes on unchanged and gives the response no component.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadInputResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadInputRequest
 *
 */
public class BAk255ReadInputRequest
  extends BAk255ReadRequest
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BAk255ReadInputRequest() {}
  /**
   * Sets all three address numbers; the no-argument constructor leaves them at 0 until
   * setReadParameters runs.
   */
  public BAk255ReadInputRequest(int node, int mod, int point)
  {
    this.node = node;
    this.mod  = mod;
    this.point = point;
  }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadInputRequest.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public void setReadParameters(BDdfIdParams readParameters)
  {
    // The parameters have to be a BAk255ReadParams, or this cast throws a ClassCastException. All
    // three fields are replaced together, so a later toByteArray uses only the new address.
    BAk255ReadParams params = (BAk255ReadParams)readParameters;
    node = params.getIoNodeAddr();
    mod = params.getIoModuleAddr();
    point  = params.getIoPointAddr();
  }

  public byte[] toByteArray()
  {
    // cmd header
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId) getDeviceId());

    // cmd action
    sb.append(getCmdAction());
    // The action ends with "> and so closes the opening tag, which lets a child element follow.
    // With node 1, mod 2 and point 3, this builder produces <input node="1" mod="2" point="3"/>.
    StringBuffer sb2 = new StringBuffer();
    sb2.append('<').append(getActionAttribute()).append(" ");
    sb2.append("node=\"").append(node).append("\" ");
    sb2.append("mod=\"").append(mod).append("\" ");
    sb2.append("point=\"").append(point).append("\"/>");
    sb.append(sb2.toString());

    // The explicit closing tag is needed here because the opening tag was closed with > and not
    // with />.
    sb.append("</cmd>");

    // The command text is encoded with the platform default charset.
    return sb.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    // No byte replacement happens on this path, so the response gets the frame bytes exactly as
    // received.
    byte[] bytes = frame.getFrameBytes();

    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    return new BAk255ReadInputResponse(bais);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getCmdAction() { return CMD_ACTION; }
  /**
   * Gives the child element's tag name. toByteArray gets it through this method, not as a literal
   * string.
   */
  public String getActionAttribute() { return "input"; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int node;
  /**
   * These fields are package-private ints with no range check, and each is written into the
   * command as its decimal string.
   */
  int mod;
  int point;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_input\" num_only=\"1\">";
}
