/*
 * Wraps a thread pool worker whose queue and pool are built lazily on the first getWorker call.
 * The queue's capacity is read from maxQueueSize only at that moment. The maxThreads value is
 * pushed to the live pool at start, again at steady state, and on each change while running.
 */
package com.tridium.bacnetOws;

import javax.baja.bacnet.util.BBacnetWorker;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * The BBacnetThreadPoolWorker implements a thread pool worker.
 *
 */
public class BBacnetThreadPoolWorker
  extends BBacnetWorker
{

  //////////////////////////////////////////////////////////////////////
  // Property slots
  //////////////////////////////////////////////////////////////////////

  /**
   * The maximum queue size.
   */
  public static final Property maxQueueSize = newProperty(0, 100000, null);

  /**
   * The max threads pool size.
   */
  public static final Property maxThreads = newProperty(0, 4, BFacets.make("min", 1));

  //////////////////////////////////////////////////////////////////////
  // Accessors
  //////////////////////////////////////////////////////////////////////

  public int getMaxThreads()
  {
    return getInt(maxThreads);
  }

  public void setMaxThreads(int t)
  {
    setInt(maxThreads, t, null);
  }

  //////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////

  public BBacnetThreadPoolWorker()
  {
  }

  public BBacnetThreadPoolWorker(String displayName)
  {
    super(displayName);
  }

  public BBacnetThreadPoolWorker(int defaultThreads)
  {
    super(defaultThreads);
  }

  //////////////////////////////////////////////////////////////////////
  // BObject Type Support
  //////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBacnetThreadPoolWorker.class);

  //////////////////////////////////////////////////////////////////////
  // BComponent Framework
  //////////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    // This first call to getWorker builds the pool, so it exists at the configured size before any
    // work arrives.
    updateMaxThreads();
  }

  public void atSteadyState()
    throws Exception
  {
    super.atSteadyState();
    // Applies the size again at steady state so the pool matches the property value held then.
    updateMaxThreads();
  }

  public void changed(Property property, Context context)
  {
    // Before start, started() applies the value itself. So only a running worker is resized here,
    // and that change is not passed to the superclass.
    if (isRunning()
      && property.equals(maxThreads))
    {
      updateMaxThreads();
    }
    else
    {
      super.changed(property, context);
    }
  }

  public Worker getWorker()
  {
    if (worker == null)
    {
      // The capacity is fixed once the queue exists; a later maxQueueSize change leaves this queue
      // as it is.
      queue = new CoalesceQueue(getMaxQueueSize());
      worker = new ThreadPoolWorker(queue);
    }
    return worker;
  }

  /**
   * Update the actual thread pool size based on the maxThreads property.
   */
  void updateMaxThreads()
  {
    ThreadPoolWorker w = (ThreadPoolWorker)getWorker();
    if (w != null)
    {
      // With the defaults this sets the pool to 4 threads; the min facet keeps the configured
      // value at 1 or more.
      w.setMaxThreads(getMaxThreads());
    }
  }

}
