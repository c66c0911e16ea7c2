package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWorker is a component that owns a Worker: the worker's thread is
 * started when the component starts and stopped when it stops.
 * Subclasses supply the Worker with getWorker().
 */
public abstract class BWorker
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorker.class);

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  /**
   * Return the Worker that does this component's work.
   */
  public abstract Worker getWorker();

  /**
   * Name of the worker thread; by default "Worker:" and the component name.
   */
  protected String getWorkerThreadName()
  {
    // An unparented component has a null name, giving "Worker:null".
    return "Worker:" + getName();
  }

  /**
   * Queue a Runnable for the worker.  This works when the worker's todo
   * is a Queue; the work runs later and no future is returned (null).
   * Throws NotRunningException if the component or its worker is not
   * running.
   */
  public IFuture postAsync(Runnable r)
  {
    // Both the component and its worker must be running.
    if (!isRunning() || !getWorker().isRunning()) throw new NotRunningException();
    Worker.ITodo todo = getWorker().getTodo();
    if (!(todo instanceof Queue))
      throw new UnsupportedOperationException(getClass().getName() + " does not take posted work");
    ((Queue)todo).enqueue(r);
    // Always null: completion cannot be awaited.
    return null;
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    // The worker starts after the component's own start. On stop, it stops after the component has
    // stopped.
    startWorker();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    stopWorker();
  }

  /** Start the worker's thread (when the component starts). */
  protected void startWorker()
  {
    Worker w = getWorker();
    // A null worker means no thread is started.
    if (w != null) w.start(getWorkerThreadName());
  }

  /** Stop the worker's thread (when the component stops). */
  protected void stopWorker()
  {
    Worker w = getWorker();
    // A null worker means there is nothing to stop.
    if (w != null) w.stop();
  }
}
