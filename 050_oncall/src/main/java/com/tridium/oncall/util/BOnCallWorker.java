/*
 * A station worker that runs posted Runnables from its own queue. post only enqueues, and
 * getWorker lazily wraps that same queue in a Worker, so tasks posted before the worker exists
 * wait in the queue.
 */
package com.tridium.oncall.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BOnCallWorker handles processing of events in the 
 * On Call framework for this station.
 */
public final class BOnCallWorker
  extends BWorker
{
/*-
class BOnCallWorker 
  extends BWorker
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallWorker.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////

  public BOnCallWorker()
  {
    initFields();
  }

  ///////////////////////////////////////////////////////////////////
  // BWorker overriding
  ///////////////////////////////////////////////////////////////////

  protected final String getWorkerThreadName()
  {
    StringBuffer buf = new StringBuffer();
    // Needs a parent, so this must only be called once the worker is mounted; a parent named
    // OnCallService and a name of worker give OnCallWorker:OnCallService:worker.
    return buf.append("OnCallWorker:").append(getParent().getName()).append(':').append(getName()).toString();
  }

  public final Worker getWorker()
  {
    // Created on the first call and then reused, always over the queue made in the constructor.
    if (worker == null) worker = new Worker(queue);
    return worker;
  }
  
  public final IFuture post(Runnable r) 
  { 
    queue.enqueue(r);
    // No future is returned, so callers cannot wait on or cancel a posted task.
    return null;
  }
  
  //////////////////////////////////////////////////////////////////
  // Private API
  //////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    queue = new Queue();
    worker = null;
  }
  
  private Queue queue;
  private Worker worker;
}
