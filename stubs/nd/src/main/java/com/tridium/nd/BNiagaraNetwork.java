// Stands in for a part this project does not ship (com.tridium.nd, the station network).
package com.tridium.nd;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.sys.NiagaraNetwork;

/**
 * BNiagaraNetwork is the service that holds the remote stations this station
 * talks to over fox, one BNiagaraStation child each, named as the station.
 */
public class BNiagaraNetwork
  extends BAbstractService
  implements NiagaraNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** The station child of that name, or null. */
  public Object getStation(String name)
  {
    Object kid = get(name);
    return (kid instanceof BNiagaraStation) ? kid : null;
  }
}
