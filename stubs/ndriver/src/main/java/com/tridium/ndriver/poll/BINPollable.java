// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINPollable is polled by a network's poll scheduler: doPoll reads what it polls.
 */
public interface BINPollable
  extends BIPollable
{
  public void doPoll()
    throws Exception;

  public static final Type TYPE = Sys.loadType(BINPollable.class);
}
