package com.tridium.videoDriver.videoStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * With a properly configured video mux server, multiple
 * fluid streams can be active from a single source at a time.
 */
public interface BIVideoMuxServer
  extends BIVideoSource
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final Type TYPE = Sys.loadType(BIVideoMuxServer.class);

}
