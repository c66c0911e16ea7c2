package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.rsp.BDdfResponse;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Response type for a ping; it adds no fields or decoding beyond the Type registration, so a reply
 * is handled only by the base response class.
 */
public class BAk255PingResponse
  extends BDdfResponse
{

//region /*+ ----------- BEGIN BAJA AUTO GENERATED CODE -----------   +!!*/
//@formatter:off

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255PingResponse.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
