package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRunnableJob delegates to a Runnable to run as job.
 *
 */
public class BRunnableJob
  extends BSimpleJob
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Class Type.
   */
  public static final Type TYPE = Sys.loadType(BRunnableJob.class);

////////////////////////////////////////////////////////////////
// Runnable Implementation
////////////////////////////////////////////////////////////////

  /**
   * Run the runnable, if there is one.
   */
  public final void run(Context cx) throws Exception
  {
    // A job built with the no-argument constructor or a null runnable completes without doing
    // anything.
    if (runnable != null) 
      runnable.run();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Runnable runnable;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BRunnableJob(Runnable runnable) { this.runnable = runnable; }

  /**
   * Leaves runnable null, so run is a no-op until a runnable is supplied.
   */
  public BRunnableJob() { }

}
