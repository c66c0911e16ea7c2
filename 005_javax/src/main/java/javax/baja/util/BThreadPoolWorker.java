package javax.baja.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A worker whose thread limit comes from the maxThreads property and is pushed to the
 * ThreadPoolWorker returned by getWorker.
 */
public abstract class
  BThreadPoolWorker
  extends BWorker
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "maxThreads"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxThreads} property.
   * @see javax.baja.util.BThreadPoolWorker#getMaxThreads
   * @see javax.baja.util.BThreadPoolWorker#setMaxThreads
   */
  public static final Property maxThreads = newProperty(0, 4, BFacets.make("min",BInteger.make(1)));

  /**
   * Get the {@code maxThreads} property.
   * @see javax.baja.util.BThreadPoolWorker#maxThreads
   */
  public int getMaxThreads() { return getInt(maxThreads); }

  /**
   * Set the {@code maxThreads} property.
   * @see javax.baja.util.BThreadPoolWorker#maxThreads
   */
  public void setMaxThreads(int v) { setInt(maxThreads, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }


  /**
   * Static Type reference.
   */
  public static final Type TYPE;
  static  {
    TYPE = Sys.loadType(BThreadPoolWorker.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public BThreadPoolWorker() {}
  
  public BThreadPoolWorker(int maxThreads)
  {
    // The limit is stored as a property; it reaches the pool only once started or atSteadyState
    // calls updateMaxThreads.
    setMaxThreads(maxThreads);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // Applied both at start and at steady state, so the worker gets the configured limit even if
    // it was created between the two.
    updateMaxThreads();
  }

  public void atSteadyState() throws Exception
  {
    super.atSteadyState();
    updateMaxThreads();
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    // A change to maxThreads while running is applied directly and not passed to the superclass;
    // other changes, or any change while not running, go to super.
    if (isRunning() && p.equals(maxThreads))
      updateMaxThreads();
    else
      super.changed(p, cx);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  // push the maxThreads property to the underlying worker, if any
  void updateMaxThreads()
  {
    // Throws ClassCastException if getWorker returns a worker that is not a ThreadPoolWorker; a
    // null worker is skipped.
    ThreadPoolWorker w = (ThreadPoolWorker)getWorker();
    if (w != null) w.setMaxThreads(getMaxThreads());
  }
}
