// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNPollScheduler polls the pollables subscribed to it at their rates by their doPoll.
 */
public class BNPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPollScheduler.class);

  public void doPoll(BIPollable p)
    throws Exception
  {
    if (p instanceof BINPollable) ((BINPollable)p).doPoll();
  }
}
