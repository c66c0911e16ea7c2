package com.tridium.provisioning.station;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationPollScheduler polls the station proxies of the provisioning service.
 */
public class BStationPollScheduler
  extends BPollScheduler
{
  /**
   * Polls the station proxy (BStationProxy.doPoll).
   */
  public void doPoll(BIPollable p)
    throws Exception
  {
    ((BStationProxy)p).doPoll();
  }

  /**
   * doPoll casts every pollable handed to this scheduler to BStationProxy, so only station proxies
   * may be subscribed to it.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationPollScheduler.class);
}
