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
   * Cached on first use by the TYPE initializer below, so Class.forName runs only once.
   */
  static Class runnableJobClass;

  /**
   * Load a class by name; unless array is set, the
   * component type of the named array class is returned.
   */
  static Class loadClass(String className, boolean array)
  {
    try
    {
      // The name is an array descriptor; unless array is true, the element class BRunnableJob is
      // returned.
      Class c = Class.forName(className);
      return array ? c : c.getComponentType();
    }
    catch (ClassNotFoundException cnfe)
    {
      // Failure becomes an Error because it occurs during static initialisation of TYPE.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  /**
   * Class Type.
   */
  public static final Type TYPE = Sys.loadType(runnableJobClass != null ? runnableJobClass : (runnableJobClass = loadClass("[Ljavax.baja.job.BRunnableJob;", false)));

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
