/*
 * Reads one variable output point, picked by rack, suction and sensor id. It reuses the request
 * building of its sensor-read parent and supplies only its own command text, element name and
 * response type.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadVarOutResponse;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255ReadVarOutRequest allows for posession of information relating to
 *  a specific variable output point and its response from the AK255.
 */
public class BAk255ReadVarOutRequest extends BAk255ReadSensorRequest
{
////////////////////////////////////////////////////////////////
// BAk255ReadVarOutRequest
////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    ByteArrayInputStream inStream = new ByteArrayInputStream(frame.getFrameBytes());
    // The frame bytes go to the response unchanged. No byte substitution is done here, unlike the
    // read of all variable outputs.
    return new BAk255ReadVarOutResponse(inStream);
  }
  
  public String getCmdAction()
  {
    return CMD_ACTION;
  }

  public String getXmlElem()
  {
    // The element name this request reports, returned as a fixed string rather than taken from the
    // command text.
    return "var_output";
  }
  
 ////////////////////////////////////////////////////////////////
// Attribute 
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_var_out\" units=\"U\">";

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadVarOutRequest() { }
  
  /**
   * All three ids are stored by the parent, which builds the request from them.
   */
  public BAk255ReadVarOutRequest(int rackId, int sensorSuctionId, int sensorId)
  {
    super(rackId, sensorSuctionId, sensorId);
  }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadVarOutRequest.class);
}
