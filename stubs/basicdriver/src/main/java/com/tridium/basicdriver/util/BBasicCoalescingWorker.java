// Stands in for a part this project does not ship (com.tridium.basicdriver.util).
package com.tridium.basicdriver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;

/**
 * BBasicCoalescingWorker is a worker whose queued work coalesces: work with
 * the key of work still waiting (ICoalesceable) replaces it.
 */
public class BBasicCoalescingWorker
  extends BBasicWorker
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicCoalescingWorker.class);

  protected Queue makeQueue() { return new CoalesceQueue(); }
}
