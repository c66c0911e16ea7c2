package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnresolvedException indicates that an ord, or one of its
 * queries, could not be resolved to an object.
 */
public class UnresolvedException
  extends BajaRuntimeException
{
  /**
   * UnknownSchemeException extends this class, so catching UnresolvedException also catches an
   * unregistered scheme.
   */
  public UnresolvedException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public UnresolvedException(Throwable cause)
  {
    super(cause);
  }

  public UnresolvedException(String msg)
  {
    super(msg);
  }

  public UnresolvedException()
  {
    super();
  }
}
