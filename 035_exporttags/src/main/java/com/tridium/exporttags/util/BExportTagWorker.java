package com.tridium.exporttags.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BExportTagWorker is a Baja worker component that manages
 * tasks which are run by passing a runnable to the post() method.
 */
public final class BExportTagWorker
  extends BWorker
{
  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  /**
   * maxQueueSize property.
   */
  public static final Property maxQueueSize = newProperty(0,1000,BFacets.makeInt(null,1,Integer.MAX_VALUE));

  /**
   * Get the maxQueueSize property.
   */
  public final int getMaxQueueSize() { return getInt(maxQueueSize); }

  /**
   * Set the maxQueueSize property.
   */
  public final void setMaxQueueSize(int v) { setInt(maxQueueSize,v,null); }

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  /**
   * The BInstance Type
   */
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportTagWorker.class);

  //////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////

  /**
   * This component can be used wherever there is a need to execute
   * asynchronous tasks on a single platform thread sequentially. Each task
   * is submitted by calling post() with an object that implements Runnable.
   * The post method will throw an exception if you attempt
   * to post when the component is not running.
   * @param r the runnable code to post.
   */
  public final IFuture post(Runnable r)
  {
    // Posting needs a running component and a built queue; otherwise NotRunningException is
    // thrown.
    if (isRunning() && queue != null)
    {
      queue.enqueue(r);
      // Always returns null, so callers get no future to wait on.
      return null;
    }
    else
      throw new NotRunningException();
  }

  /**
   * Handle a property change.
   */
  public final void changed(Property p, Context cx)
  {
    // Runs the base class handling first, and the worker is rebuilt only while running.
    super.changed(p, cx);
    if (isRunning())
    {
      if (p.equals(maxQueueSize) && queue != null)
      {
        // A new queue size needs a new queue, so the worker is stopped, discarded, rebuilt with
        // the new size and restarted; queued tasks are dropped.
        stopWorker();

        queue = null;
        worker = null;

        getWorker();

        startWorker();
      }
    }
  }

  /**
   * GetWorker is called by the base class to start the process
   * of creating a worker.
   */
  public final Worker getWorker()
  {
    if (worker == null)
    {
      // Queue capacity comes from maxQueueSize, at least 1 by its facets, default 1000.
      queue = new Queue(getMaxQueueSize());
      worker = new Worker(queue);
    }
    return worker;
  }

  /**
   * The worker thread name is used to identify the platform thread
   * running on the JVM.
   */
  protected final String getWorkerThreadName()
  {
    // For example "ExportTagWorker:services:tagWorker"; the component must have a parent.
    return "ExportTagWorker:" + getParent().getName() + ':' + getName();
  }

  /**
   * Shared queue between post and worker.
   */
  private Queue queue;

  /**
   * Worker thread.
   */
  private Worker worker;
}
