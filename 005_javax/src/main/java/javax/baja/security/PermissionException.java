package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

/**
  * PermissionException is thrown when there is a security violation.
  * This is a run-time exception.
  */
public class PermissionException extends BajaRuntimeException
{
  public PermissionException()
  {
    super();
  }

  /**
   * The message describes the security violation that caused the exception.
   */
  public PermissionException(String msg)
  {
    super(msg);
  }
}
