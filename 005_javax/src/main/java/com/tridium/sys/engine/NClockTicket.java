package com.tridium.sys.engine;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.ExpiredTicketException;

/**
 * NClockTicket schedules an action invocation on a component,
 * either once or periodically.
 */
public final class NClockTicket
  implements Clock.Ticket
{
  /**
   * A cancelled ticket has a null component, which isExpired tests and which makes process return
   * Long.MIN_VALUE so the queue drops it.
   */
  public final void cancel()
  {
    nextUpdate = 0;
    period = -1;
    component = null;
    action = null;
    arg = null;
  }

  public final boolean isExpired()
  {
    return component == null;
  }
  
  public final BComponent getComponent()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return component;
  }

  public final Action getAction()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return action;
  }

  public final BValue getActionArgument()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return arg;
  }

  public final String toString() 
  {
    if (isExpired()) return "Ticket: expired";
    BFacets f = BFacets.make("showMilliseconds", BBoolean.TRUE);    
    return "Ticket nextUpdate=" + BAbsTime.make(Clock.millis() + millisLeft()).toString(f) + " period=" + period;
  }
  
  public final long millisLeft()
  {
    // A negative nextUpdate is a Clock.ticks deadline: nextUpdate -5000 with ticks 4200 leaves 800
    // ms.
    if (nextUpdate < 0) return -nextUpdate - Clock.ticks();
    return nextUpdate - Clock.millis();    
  }

  /**
   * Returns milliseconds until the ticket is next due, or Long.MIN_VALUE to drop it from the
   * queue. Fields are copied to locals first because cancel, here or from the action, nulls them
   * before the invoke.
   */
  final long process(long ticks, long millis)
  {
    BComponent component = this.component;
    Action action        = this.action;
    BValue arg           = this.arg;
    
    // check if we are already cancelled
    if (component==null) return Long.MIN_VALUE;
    
    // make sure component is still RUNNING (watch for stopped/failed)
    if (!component.isRunning()) { return Long.MIN_VALUE; }
        
    // check if we need to update, if we do an update then
    // either cancel ourselves if zero period, or schedule the next update
    if (nextUpdate<0)
    {
      // A ticks ticket reschedules from the current ticks, so a late scan pushes every later run
      // back.
      if (ticks < -nextUpdate) return -nextUpdate - ticks;
      
      // normal period - if period is zero, then
      // this must be a one-time ticket, so cancel it... otherwise update count
      if (period==0) cancel();
      else nextUpdate = -(ticks + period);
      
      // invoke the action... NOTE: this may cancel us, so
      // check again that component != null to determine if still alive or not     
      EngineUtil.invoke(component, action, arg, null);
    }
    else
    {
      // A millis ticket adds period to the old deadline, keeping a fixed schedule; if far behind,
      // it runs on each scan until it catches up.
      if (millis < nextUpdate) return nextUpdate - millis;
      
      // normal period - if period is zero, then
      // this must be a one-time ticket, so cancel it... otherwise update count
      if (period==0) cancel();
      else nextUpdate += period;
      
      // invoke the action... NOTE: this may cancel us, so
      // check again that component != null to determine if still alive or not     
      EngineUtil.invoke(component, action, arg, null);
    }
     
    // if still alive then do next update, otherwise we are cancelled
    if (this.component==null || nextUpdate == 0) return Long.MIN_VALUE;
    if (nextUpdate<0) return -nextUpdate - ticks;
    return nextUpdate - millis;
  }
  
  public NClockTicket(BComponent component, Action action, BValue arg)
  {
    this.component = component;
    this.action    = action;
    this.arg       = arg;
  }

  NClockTicket next;
  /**
   * Positive values are absolute Clock.millis times, negative values are negated Clock.ticks
   * deadlines, and 0 means cancelled.
   */
  long nextUpdate;  // millis, ticks is negative
  long period;
  BComponent component;
  Action action;
  BValue arg;
}
