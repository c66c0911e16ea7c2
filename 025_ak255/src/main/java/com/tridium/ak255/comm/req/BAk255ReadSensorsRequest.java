package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadSensorsResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadSensorsRequest is used to read the status
 * of all the sensors by using the <read_sensors> request.
 *
 */
public class BAk255ReadSensorsRequest
  extends BAk255ReadInputsRequest 
  implements BIDdfDiscoverRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Used both for discovery, through BIDdfDiscoverRequest, and for bulk sensor reads.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadSensorsRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;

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
    byte[] frameBytes = frame.getFrameBytes();
    // replace degree-sign bytes with '-' before parsing
    ParseUtil.replaceBytes(frameBytes, (byte)0xB0, (byte)0x2D);
    // Both bytes of the UTF-8 degree sign, 0xC2 0xB0, become '-'. Sensor text can carry
    // temperature units, so they must not reach the parser as raw bytes.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    BIDdfResponse response = new BAk255ReadSensorsResponse(inputStream);
               
    return(response);
  }


////////////////////////////////////////////////////////////////
// Others
////////////////////////////////////////////////////////////////

  /**
   * Returns the cmd_action for the read_sensors command.
   * @return The cmd_action string.
   */
  public String getCmdAction()
  {
    return(CMD_ACTION);
  }

//static initializer
  static {
    // compress="0" goes in the same attribute text as the action name, after the closing quote.
    CMD_ACTION = new StringBuffer("read_sensors\" compress=\"0\"").toString();
  }
}
