/*
 * Adapts one BNiagaraStation to the virtual-station adapter interface. Each getter reads from the
 * wrapped station, its points device extension, or its network's virtual policies. Proxy
 * extensions are registered with the points extension. On unregistration, the points extension's
 * client worker, when present, is also told the extension has stopped. All instances share one
 * log.
 */
package com.tridium.nd.virtual;

import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nv.BNiagaraVirtualPolicies;
import com.tridium.nv.INiagaraVirtualStationAdapter;
import com.tridium.nv.point.INiagaraProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.util.Version;

public class DefaultNiagaraVirtualStationAdapter
  implements INiagaraVirtualStationAdapter
{
  public String getStationName() { return station.getStationName(); }
  public BStatus getStationStatus() { return station.getStatus(); }
  public boolean isVirtualsEnabled() { return station.getVirtualsEnabled(); }
  public BNiagaraVirtualPolicies getNiagaraVirtualPolicies() { return station.getNiagaraNetwork().getVirtualPolicies(); }
  /**
   * Callers that synchronize on this object serialize with the points extension's own use of
   * stateLock.
   */
  public Object getStateLock() { return station.getPoints().stateLock; }

  public void registerProxyExt(INiagaraProxyExt ext)
  {
    station.getPoints().registerProxyExt(ext);
  }

  public void unregisterProxyExt(INiagaraProxyExt ext)
  {
    BNiagaraPointDeviceExt points = station.getPoints();
    // A station without a points extension makes unregistration a no-op.
    if (points == null) return;

    points.unregisterProxyExt(ext);

    if (points.clientWorker != null)
      points.clientWorker.stopped(ext);
  }

  public Log getLog()
  {
    return log;
  }

  /**
   * An empty version string returns the caller's fallback unchanged; otherwise the string is
   * parsed. For example, "" with fallback 3.4 gives 3.4.
   */
  public Version getStationVersion(Version invalidVersion)
  {
    Version v = invalidVersion;
    if (station.getVersion().length() > 0)
      v = new Version(station.getVersion());
    return v;
  }

  public DefaultNiagaraVirtualStationAdapter(BNiagaraStation station)
  {
    this.station = station;
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BNiagaraStation station;
  private static final Log log = Log.getLog("fox.niagaraVirtual");
}
