package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadSensorsResponse is the reply from a AK255 Dump all sensors request
 */
public class BAk255ReadSensorsResponse
  extends BAk255ReadInputsResponse
  implements BIDdfDiscoverResponse 
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSensorsResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  public String getReplyXmlElem() { return "sensor"; }

  /**
   * Decoding is done entirely by the superclass constructor, matching child elements named
   * "sensor".
   */
  public BAk255ReadSensorsResponse(ByteArrayInputStream  bi)
  {
    super(bi);
  }
}
