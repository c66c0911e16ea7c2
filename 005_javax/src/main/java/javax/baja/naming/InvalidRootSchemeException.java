package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * InvalidRootSchemeException indicates that a root ord scheme
 * could not be resolved for a BOrd.
 *
 * @see InvalidOrdBaseException
 */       
public class InvalidRootSchemeException
  extends BajaRuntimeException
{
  /**
   * As a BajaRuntimeException this is unchecked; the cause constructor keeps the underlying
   * failure attached.
   */
  public InvalidRootSchemeException(String msg, Throwable t)
  {
    super(msg, t);
  }

  public InvalidRootSchemeException(String msg)
  {
    super(msg);
  }

  public InvalidRootSchemeException()
  {
    super();
  }
}
