package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadVarOutsResponse is the reply from a AK255 Dump all var out request
 */
public class BAk255ReadVarOutsResponse
  extends BAk255ReadInputsResponse 
  implements BIDdfDiscoverResponse 
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadVarOutsResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  public String getReplyXmlElem() { return "var_output"; }

  /**
   * Decoding is done by the superclass constructor, matching child elements named "var_output".
   */
  public BAk255ReadVarOutsResponse(ByteArrayInputStream bi)
  {
    super(bi);
  }
}
