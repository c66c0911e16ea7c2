// Stands in for a part this project does not ship (com.tridium.basicdriver.util).
package com.tridium.basicdriver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBasicPollScheduler polls basic pollables (their poll).
 */
public class BBasicPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollScheduler.class);

  public void doPoll(BIPollable p) { ((BIBasicPollable)p).poll(); }
}
