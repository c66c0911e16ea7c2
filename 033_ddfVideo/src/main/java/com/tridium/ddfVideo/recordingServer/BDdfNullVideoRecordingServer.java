/*
 * Concrete recording server that adds no behaviour of its own; its description, DVR lookup and
 * icon all come from the abstract DDF recording server base.
 */
package com.tridium.ddfVideo.recordingServer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BDdfNullVideoRecordingServer
              extends BDdfVideoRecordingServer
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Registers the class with the Niagara type system; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BDdfNullVideoRecordingServer.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
