// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import com.tridium.ddf.point.BDdfProxyExt;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfPollScheduler polls the proxy points subscribed to it: each sends its read request.
 */
public class BDdfPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPollScheduler.class);

  public void doPoll(BIPollable p)
    throws Exception
  {
    if (p instanceof BDdfProxyExt) ((BDdfProxyExt)p).doPoll();
  }
}
