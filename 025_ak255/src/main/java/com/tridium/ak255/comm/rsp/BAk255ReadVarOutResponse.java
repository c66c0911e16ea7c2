package com.tridium.ak255.comm.rsp;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadVarOutResponse is the reply from a AK255 var out read request
 */
public class BAk255ReadVarOutResponse
  extends BAk255ReadSensorResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadVarOutResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  public String getReplyXmlElem() { return "var_output"; }
  /**
   * These overrides let the inherited doTest wrap input in a "var_output" reply instead of a
   * "sensor" reply.
   */
  public String getTestReplyStart() { return TEST_REPLY_START; }
  public String getTestReplyEnd() { return TEST_REPLY_END; }

  private String TEST_REPLY_START = "<resp units=\"U\" action=\"read_var_out\" error=\"0\">\r\n"+
                                    "  <var_output node=\"1\" mod=\"2\" point=\"9\" name=\"Comp \">";

  private String TEST_REPLY_END =   "</var_output>\r\n"+
                                    "</resp>";
  public BAk255ReadVarOutResponse()
  {
  }

  /**
   * Decoding runs in the superclass constructor, which matches "var_output" children through this
   * class's getReplyXmlElem override.
   */
  public BAk255ReadVarOutResponse(ByteArrayInputStream  bi)
  {
    super(bi);
  }
}
