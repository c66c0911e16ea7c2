package com.tridium.ddfVideo.identify;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Example DVR ID slot-sheet
 */
@NiagaraType
public class BDdfDvrId
  extends BDdfVideoDeviceId
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Type registration must name this exact class; Sys.loadType ties the slot-sheet to the Niagara
   * type system.
   */
  public static final Type TYPE = Sys.loadType(BDdfDvrId.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getPingRequestType()
  {
    // No ping request type is provided
    return null;
  }

}
