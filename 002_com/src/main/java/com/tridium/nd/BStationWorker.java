/*
 * Runs a station's queued work on the network's shared thread pool. postAsync puts a runnable on
 * the StationWork queue and submits StationWork to the pool only when it is not already live, so
 * the queue is not drained by two submissions at once. Each StationWork turn runs up to ten items
 * and then resubmits itself instead of holding a pool thread until the queue is empty. startWorker
 * must run first, because postAsync throws NotRunningException while no pool is set. stopWorker
 * unregisters from the pool and drops queued items.
 */
package com.tridium.nd;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

/**
 * BStationWorker.
 * <p/>
 * Runs the station's queued work on the network's shared
 * BCyclicThreadPoolWorker, so that any pool thread may be
 * used but the station's work never runs on two threads at
 * the same time.
 */
public class BStationWorker
  extends BWorker
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  public IFuture postAsync(Runnable r)
  {
    int depth = 0;
    synchronized(lock)
    {
      if (threadPool == null) throw new NotRunningException();
    }

    boolean alive = false;
    // isAlive is read and set under the StationWork monitor, the same one run takes when it finds
    // the queue empty. Either the running drain sees the new item, or this call submits a fresh
    // turn.
    synchronized(stationWork)
    {
      stationWork.queue.enqueue(r);
      alive = stationWork.isAlive;
      stationWork.isAlive = true;
    }

    if (!alive) submitStationWork();

    return null;  // no future is returned
  }

  private final void submitStationWork()
  {
    synchronized(lock)
    {
      try
      {
        // If the pool refuses the work, isAlive is reset so the next postAsync submits again, and
        // queued items stay queued. Runtime exceptions reach the caller; other throwables are
        // printed.
        threadPool.process(stationWork);
      }
      catch(Throwable e)
      {
        synchronized(stationWork)
        {
          stationWork.isAlive = false;
        }
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        e.printStackTrace();
      }
    }
  }

  public Worker getWorker()
  {
    synchronized(lock)
    {
      if (threadPool == null) return null;
      return threadPool.getWorker();
    }
  }

  /**
   * Start the worker.
   */
  protected void startWorker()
  {
    synchronized(lock)
    {
      if (stationWork == null)
      {
        stationWork = new StationWork();
      }

      BNiagaraNetwork network = getNiagaraNetwork();
      // Without an ancestor network no pool is set, and postAsync keeps throwing
      // NotRunningException.
      if (network != null)
      {
        threadPool = network.getWorkers();
        threadPool.register(this, -1);
      }
    }
  }

  /**
   * Stop the worker.
   */
  protected void stopWorker()
  {
    synchronized(lock)
    {
      if (threadPool != null)
      {
        threadPool.unregister(this);
        threadPool = null;
      }
    }

    if (stationWork != null)
    {
      synchronized(stationWork)
      {
        // Queued work is discarded. isAlive is reset so that after a restart the first postAsync
        // submits again.
        stationWork.queue.clear();
        stationWork.isAlive = false;
      }
    }
  }

  private final BNiagaraNetwork getNiagaraNetwork()
  {
    // Assumes the parent is a BNiagaraStation; any other parent makes the cast throw.
    return ((BNiagaraStation)getParent()).getNiagaraNetwork();
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    try
    {
      return ((BNiagaraStation)getParent()).getName() + ':' + super.toString(cx);
    }
    catch(Exception e)
    {
    }
    return super.toString(cx);
  }

  /**
   * Spy diagnostics.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle("BStationWorker", 2);

    // Reports 0 before the worker has ever been started.
    out.prop("StationWorkInQueue", new StringBuffer().append(stationWork == null ? 0 : stationWork.queue.size()).toString());
    out.endProps();

    super.spy(out);
  }

////////////////////////////////////////////////////////////////
// StationWork
////////////////////////////////////////////////////////////////

  class StationWork
    implements ICoalesceable, Runnable
  {

    public String toString()
    {
      return BStationWorker.this.toString(null) + ":StationWork";
    }

  ////////////////////////////////////////////////////////////////
  // ICoalesceable
  ////////////////////////////////////////////////////////////////

    public Object getCoalesceKey()
    {
      // The object itself is its coalesce key, and coalesce keeps the newer entry. Repeated
      // submissions of this StationWork therefore share one key.
      return this;
    }

    public ICoalesceable coalesce(ICoalesceable other)
    {
      return other;
    }

  ////////////////////////////////////////////////////////////////
  // Runnable
  ////////////////////////////////////////////////////////////////

    /**
     * Run the work for the station.
     */
    public void run()
    {
      try
      {
        int depth = 0;
        do
        {
          Runnable r = null;
          synchronized(this)
          {
            try
            {
              r = (Runnable)queue.dequeue();
            }
            catch(Throwable ignore)
            {
              // A dequeue failure is printed and treated like an empty queue, which ends this
              // turn.
              ignore.printStackTrace();
            }

            if (r == null)
            {
              // isAlive is cleared under the same lock postAsync takes, so an item enqueued just
              // after this check always causes a new submission.
              isAlive = false;
              return;
            }
          }

          try
          {
            r.run();
          }
          catch(Throwable e)
          {
            // A failing item is printed and the drain moves on to the next one.
            e.printStackTrace();
          }

          // With 25 items queued, this turn runs ten and resubmits. The next turn runs ten more,
          // and the third runs five and ends on the empty queue.
          depth++;
        }
        while(depth < 10);

        // after a batch of ten items, put myself
        // back on the pool's queue
        BStationWorker.this.submitStationWork();
      }
      catch(Throwable e)
      {
        synchronized(this)
        {
          // Whatever fails outside the item calls, for example the resubmission, clears isAlive so
          // a later postAsync can submit again.
          isAlive = false;
        }
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        e.printStackTrace();
      }
    }

    private final void initFields()
    {
      queue = new CoalesceQueue();
      isAlive = false;
    }

    StationWork() { initFields(); }
  
  ////////////////////////////////////////////////////////////////
  // fields
  ////////////////////////////////////////////////////////////////

    CoalesceQueue queue;
    boolean isAlive;
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  BCyclicThreadPoolWorker threadPool = null;
  StationWork stationWork = null;
  Object lock = new Object();


////////////////////////////////////////////////////////////////
// Class support
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStationWorker.class);

}
