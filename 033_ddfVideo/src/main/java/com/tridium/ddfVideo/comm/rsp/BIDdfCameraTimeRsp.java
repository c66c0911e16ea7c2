/*
 * Declares a response contract that exposes a camera time as a BAbsTime through a single getter.
 */
package com.tridium.ddfVideo.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfResponse;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfCameraTimeRsp extends BIDdfResponse
{
  public static final Type TYPE = Sys.loadType(BIDdfCameraTimeRsp.class);

  public BAbsTime getCameraTime();
}
