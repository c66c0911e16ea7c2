package javax.baja.sys;

/**
 * BIService is implemented by components that act as services.
 * When such a component is mounted in the station, it is registered
 * with the service manager under each of its service types, where
 * Sys.getService() finds it, and it is started and stopped with the
 * station's services.
 */
public interface BIService
  extends BInterface
{
  /**
   * The types under which this service is registered.
   */
  public Type[] getServiceTypes();

  /**
   * Callback when the station starts its services.
   */
  public void serviceStarted()
    throws Exception;

  /**
   * Callback when the station stops its services.
   */
  public void serviceStopped()
    throws Exception;

  /**
   * The type that represents this interface.
   */
  public static final Type TYPE = Sys.loadType(BIService.class);
}
