package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadRelayResponse;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadRelayRequest is used to read a relay
 * by using the <read_relay> request.
 *
 */
public class BAk255ReadRelayRequest
  extends BAk255ReadInputRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * TYPE registers this class with the Baja type system; getType must return it so the framework
   * resolves this subclass rather than BAk255ReadInputRequest.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadRelayRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadRelayRequest()
  {
  }

  /**
   * node, mod and point are not declared here, so they come from the superclass and whatever
   * message that class builds from them.
   */
  public BAk255ReadRelayRequest(int node, int mod, int point)
  {
    this.node = node;
    this.mod  = mod;
    this.point = point;
  }


////////////////////////////////////////////////////////////////
// Abstracts
////////////////////////////////////////////////////////////////

  /**
   * Returns a BIDdfResponse object appropriate for this request type.
   * @param frame The data frame
   * @return The BIDdfResponse object.
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    // The whole frame is handed to the response unchanged; unlike the bulk relay read, no bytes
    // are replaced before parsing.
    ByteArrayInputStream inputStream = new ByteArrayInputStream(frame.getFrameBytes());
    BIDdfResponse response = new BAk255ReadRelayResponse(inputStream);
               
    return(response);
  }


////////////////////////////////////////////////////////////////
// Others
////////////////////////////////////////////////////////////////

  /**
   * Returns the cmd_action for the read_relay command.
   * @return The cmd_action string.
   */
  public String getCmdAction()
  {
    // CMD_ACTION already carries the closing quote of the action attribute, the num_only attribute
    // and the closing '>' of the command element.
    return(CMD_ACTION);
  }

  /**
   * Returns the action attribute for this request.
   * @return The attribute string.
   */
  public String getActionAttribute()
  {
    // The superclass uses this value to name the element that carries the point address, so a
    // relay read addresses a relay element rather than an input.
    return("relay");
  }

//static initializer
  static {
    // The embedded quote closes the action value opened by the base request, so the final text
    // reads read_relay" num_only="1">.
    CMD_ACTION = new StringBuffer("read_relay\" num_only=\"1\">").toString();
  }
}
