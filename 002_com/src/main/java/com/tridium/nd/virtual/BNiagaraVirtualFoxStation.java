package com.tridium.nd.virtual;

import com.tridium.nv.comps.BNiagaraVirtualStation;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A slot for a virtual child station.
 * 
 */
public final class BNiagaraVirtualFoxStation
  extends BNiagaraVirtualStation
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualFoxStation.class);
    
  /**
   * Each final subclass returns its own TYPE so the framework resolves this class and not its
   * superclass.
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getStationName() { return getName(); }

}
