/*
 * Reads every variable output of the AK255 as a discover request. Request building comes from its
 * inputs-read parent, and this class supplies the command text and the response that parses the
 * list.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadVarOutsResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255ReadVarOutsRequest allows for posession of information relating
 *  to all variable output values and their response from the AK255
 */
public class BAk255ReadVarOutsRequest extends BAk255ReadInputsRequest implements BIDdfDiscoverRequest
{
////////////////////////////////////////////////////////////////
// BAk255ReadVarOutsRequest
////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] tmpBuf = frame.getFrameBytes();

    // replace the non-ASCII bytes 0xB0 and 0xC2 with '-'
    ParseUtil.replaceBytes(tmpBuf, (byte)-80, (byte)45);
    // Both replacements edit the frame array before it is wrapped, so the list parser sees '-' in
    // place of those two byte values.
    ParseUtil.replaceBytes(tmpBuf, (byte)-62, (byte)45);

    ByteArrayInputStream inStream = new ByteArrayInputStream(tmpBuf);
    return new BAk255ReadVarOutsResponse(inStream);
  }

  public String getCmdAction()
  {
    // The command text starts with the name and then a closing quote. It also sets compress to
    // "0", just as the other read commands here do.
    return CMD_ACTION;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_var_outs\" compress=\"0\"";

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadVarOutsRequest.class);

}
