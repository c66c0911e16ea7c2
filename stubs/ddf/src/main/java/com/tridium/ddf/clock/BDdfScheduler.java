// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.clock).
package com.tridium.ddf.clock;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;

/**
 * BDdfScheduler invokes actions of components later.
 */
public class BDdfScheduler
{
  public static final BDdfScheduler INSTANCE = new BDdfScheduler();

  /** Invokes the action with the argument on the component in millis. */
  public Clock.Ticket schedule(BComponent component, long millis, Action action, BValue arg)
  {
    return Clock.schedule(component, BRelTime.make(millis), action, arg);
  }

  private BDdfScheduler() {}
}
