/*
 * A thread pool component whose single worker drains a coalescing queue. started() creates the
 * worker and queue on first use and starts the thread, post() adds runnables only while running,
 * and stopped() stops the worker if one exists.
 */
package com.tridium.obix.driver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 *
 * A ThreadPoolWorker that also has the ability to add items to its
 * underlying CoalesceQueue and does not throw an error when the post
 * method is invoked while stopped.
 *
 *
 */
public class BObixThreadPool extends BThreadPoolWorker
{

  /**
   * Queue and worker are created together on first call and reused later, so post() finds a queue
   * only after getWorker has run, as started() ensures.
   */
  public Worker getWorker()
  {
    if (worker == null)
    {
      queue = new CoalesceQueue();
      worker = new ThreadPoolWorker(queue);
    }
    return worker;
  }

  public boolean post(Runnable runnable)
  {
    // Reached when post() comes before any getWorker call.
    if (queue == null) throw new IllegalStateException("Obix: Null queue, please report this.");
    // Returns false while stopped instead of throwing, so callers can post during shutdown.
    if (!isRunning()) return false;
    return queue.enqueue(runnable);
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    getWorker().start("Obix Worker");
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // Guarded because stop may come without an earlier start having created the worker.
    if (worker != null) worker.stop();
  }

  protected String getWorkerThreadName()
  {
    return "Obix Worker";
  }

   // Java 
   public Type getType() { return TYPE; }
   public static final Type TYPE;

static Class loadClass(String s, boolean primitive)
{
  try
  {
    Class c = Class.forName(s);
    if (primitive) return c;
    return c.getComponentType();
  }
  catch (ClassNotFoundException e)
  {
    String err = e.getMessage();
    throw new NoClassDefFoundError(err);
  }
}
static Class typeClass;

static
{
  Class c = typeClass;
  if (c == null)
  {
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixThreadPool;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
}

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

private ThreadPoolWorker worker;
private CoalesceQueue queue;

}
