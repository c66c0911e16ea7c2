package com.tridium.provisioning;

import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

/**
 * BPlatformWorker runs platform connection jobs on a coalescing queue.
 */
public class BPlatformWorker extends BWorker
{
  /**
   * Get the type definition of this object.
   */
  public Type getType() { return TYPE; }
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(com.tridium.provisioning.BPlatformWorker.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Post the given job to run asynchronously.
   */
  public IFuture postAsync(Runnable job)
  {
    // Jobs are queued only after getWorker has created the queue and the worker is running.
    // Otherwise NotRunningException is thrown. Jobs run later, so no future is returned.
    if (isRunning() && queue != null)
    {
      queue.enqueue(job);
      return null;
    }
    else
    {
      throw new NotRunningException();
    }
  }
  
  protected String getWorkerThreadName()
  {
    // The thread is named after the grandparent component, which is the station that owns the
    // connection this worker belongs to.
    return "PlatformWorker:" + getParent().getParent().getName();
  }
  
  /**
   * Get the worker instance for this component.
   */
  public Worker getWorker()
  {
    if (worker == null)
    {
      // The queue and the worker are created together on first request. The queue is a coalescing
      // queue with a size of 1000.
      queue = new CoalesceQueue(1000);
      worker = new Worker(queue);
    }
    return worker;
  }
      
  CoalesceQueue queue;
  
  Worker worker;
}
