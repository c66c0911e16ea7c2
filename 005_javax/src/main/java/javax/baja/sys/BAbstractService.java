package javax.baja.sys;

/**
 * BAbstractService is the base class for components that are
 * services: it registers under its own type, and its start and
 * stop callbacks are hooks for subclasses.
 */
public abstract class BAbstractService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * By default a service is registered under its own type.
   */
  public Type[] getServiceTypes()
  {
    return new Type[] { getType() };
  }

  /**
   * Hook for subclasses; called when the services start.
   */
  public void serviceStarted()
    throws Exception
  {
  }

  /**
   * Hook for subclasses; called when the services stop.
   */
  public void serviceStopped()
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractService.class);
}
