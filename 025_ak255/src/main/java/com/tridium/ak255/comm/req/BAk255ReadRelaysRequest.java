package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadRelaysResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadRelaysRequest is used to read the status
 * of all the relays by using the <read_relays> request.
 *
 */
public class BAk255ReadRelaysRequest
  extends BAk255ReadInputsRequest 
  implements BIDdfDiscoverRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Implementing BIDdfDiscoverRequest lets this bulk read serve discovery as well as polling.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadRelaysRequest.class);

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
    // The frame bytes are changed in place, so anything else holding this same array also sees the
    // replaced bytes.
    byte[] frameBytes = frame.getFrameBytes();
    // replace degree-sign bytes with '-' before parsing
    ParseUtil.replaceBytes(frameBytes, (byte)0xB0, (byte)0x2D);
    // 0xC2 is replaced as well as 0xB0 because a UTF-8 degree sign is the pair 0xC2 0xB0; clearing
    // only one byte would leave a stray byte for the parser.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    BIDdfResponse response = new BAk255ReadRelaysResponse(inputStream);
               
    return(response);
  }


////////////////////////////////////////////////////////////////
// Others
////////////////////////////////////////////////////////////////

  /**
   * Returns the cmd_action for the read_relays command.
   * @return The cmd_action string.
   */
  public String getCmdAction()
  {
    return(CMD_ACTION);
  }

//static initializer
  static {
    // compress="0" is sent with the action; the quote after read_relays closes the action value
    // opened by the base request.
    CMD_ACTION = new StringBuffer("read_relays\" compress=\"0\"").toString();
  }
}
