/*
 * Declares a response contract that returns refreshed video events as an array of BVideoEvent.
 */
package com.tridium.ddfVideo.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfRefreshEventsRsp extends BIDdfResponse
{
  public static final Type TYPE = Sys.loadType(BIDdfRefreshEventsRsp.class);

	public BVideoEvent[] getVideoEvents();
}
