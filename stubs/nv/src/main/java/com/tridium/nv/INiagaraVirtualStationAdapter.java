// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import com.tridium.nv.point.INiagaraProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.util.Version;

/**
 * INiagaraVirtualStationAdapter is the remote station a virtual gateway stands for, as the
 * gateway asks after it.
 */
public interface INiagaraVirtualStationAdapter
{
  public String getStationName();
  public BStatus getStationStatus();
  public boolean isVirtualsEnabled();
  public BNiagaraVirtualPolicies getNiagaraVirtualPolicies();
  public Object getStateLock();
  public void registerProxyExt(INiagaraProxyExt ext);
  public void unregisterProxyExt(INiagaraProxyExt ext);
  public Log getLog();
  /** The remote station's version, or invalidVersion when it is not known. */
  public Version getStationVersion(Version invalidVersion);
}
