package com.tridium.ddfVideo.identify;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfNullVideoDeviceId is the simplest possible BDdfId implementation for a video device.
 */
@NiagaraType
public class BDdfNullVideoDeviceId
  extends BDdfVideoDeviceId
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Loaded once per class; getType must return this same instance for slot lookups to match.
   */
  public static final Type TYPE = Sys.loadType(BDdfNullVideoDeviceId.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getPingRequestType()
  {
    // Returning null means no ping request type is supplied, so there is no request type here to
    // ping this device with.
    return null;
  }

}
