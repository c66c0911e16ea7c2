package javax.baja.sys;

/**
 * ServiceNotFoundException is thrown if a service cannot be
 * found.
 *
 */
public class ServiceNotFoundException
  extends BajaRuntimeException
{

  /**
   * The service type name becomes the message; the cause is kept for diagnosis.
   */
  public ServiceNotFoundException(String serviceTypeName, Throwable exception)
  {
    super(serviceTypeName, exception);
  }

  public ServiceNotFoundException(String serviceTypeName)
  {
    super(serviceTypeName);
  }

  /**
   * No message, so callers inspecting getMessage must allow null.
   */
  public ServiceNotFoundException()
  {
  }

}
