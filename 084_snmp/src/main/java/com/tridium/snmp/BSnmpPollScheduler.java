/*
 * Polls SNMP devices: the scheduler hands each pollable to doPoll, which calls its poll method,
 * and logs subscribe and unsubscribe calls at trace level through the parent BSnmpNetwork's log.
 */
package com.tridium.snmp;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a generic SNMP Poll Scheduler.
 *
 * @see com.tridium.snmp.BSnmpDevice
 */

public class BSnmpPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }

  /**
   * The cast requires every subscribed pollable to be a BSnmpDevice; anything else throws
   * ClassCastException.
   */
  public void doPoll(BIPollable device)
    throws Exception
  {
    ((BSnmpDevice)device).poll();
  }
   

  public void subscribe(BIPollable pollable)
  {
    if(((BSnmpNetwork)getParent()).getSnmpLog().isTraceOn())
      ((BSnmpNetwork)getParent()).getSnmpLog().trace("poll subscribe " + pollable);
    super.subscribe(pollable);
  }

  public boolean unsubscribe(BIPollable pollable)
  {
    if(((BSnmpNetwork)getParent()).getSnmpLog().isTraceOn())
      ((BSnmpNetwork)getParent()).getSnmpLog().trace("poll unsubscribe " + pollable);
    return super.unsubscribe(pollable);
  }

  public static final Type TYPE = Sys.loadType(BSnmpPollScheduler.class); 
}
