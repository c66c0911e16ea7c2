package com.tridium.ddfVideoTest;

import com.tridium.ddfRtsp.comm.req.BDdfRtspStreamRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The live stream of a test camera: the camera's stream, no parameters. */
public class BTestStreamRequest
  extends BDdfRtspStreamRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestStreamRequest.class);

  /**
   * No parameters are asked of the camera's stream.
   */
  public String getParameterString() { return ""; }
}
