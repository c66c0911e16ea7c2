// Stands in for a part this project does not ship (com.tridium.basicdriver.util).
package com.tridium.basicdriver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BBasicWorker runs the work posted to it, in order, on a thread of its own
 * while it is running.
 */
public class BBasicWorker
  extends BWorker
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicWorker.class);

  /** The queue the work waits in (made once). */
  protected Queue makeQueue() { return new Queue(); }

  public synchronized Worker getWorker()
  {
    if (worker == null) worker = new Worker(queue = makeQueue());
    return worker;
  }

  /** Queue the work. */
  public IFuture post(Runnable r)
  {
    getWorker();
    queue.enqueue(r);
    return null;
  }

  private Worker worker;
  private Queue queue;
}
