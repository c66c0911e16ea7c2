package javax.baja.registry;

import javax.baja.sys.BajaRuntimeException;

/**
 * RegistryException is thrown when the registry cannot be read,
 * is out of date, or is asked for something it does not hold.
 */
public class RegistryException
  extends BajaRuntimeException
{
  /**
   * Use this form to keep the lower-level failure as the cause.
   */
  public RegistryException(String msg, Throwable cause) { super(msg, cause); }

  public RegistryException(String msg) { super(msg); }

  public RegistryException() { super(); }
}
