// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualPolicies is the network's side of the virtual gateways of its stations: whether
 * virtuals are licensed, the network's status, its workers and its stations.
 */
public abstract class BNiagaraVirtualPolicies
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualPolicies.class);

  /** Whether the licence has the virtual feature. */
  protected abstract boolean checkLicense();

  /** Whether the licence has the virtual feature, checked once. */
  public final synchronized boolean isLicensed()
  {
    if (licensed == null) licensed = Boolean.valueOf(checkLicense());
    return licensed.booleanValue();
  }

  public abstract BStatus getStatus();

  public abstract void postAsync(Runnable task);

  public abstract String[] getStationNames();

  private Boolean licensed;
}
