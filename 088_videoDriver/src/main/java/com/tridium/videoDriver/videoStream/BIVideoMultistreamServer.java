package com.tridium.videoDriver.videoStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoMultistreamServer is implemented by video server devices that support at
 * least one fluid stream interface.
 */
public interface BIVideoMultistreamServer
  extends BIVideoSource
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final Type TYPE = Sys.loadType(BIVideoMultistreamServer.class);

}
