package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * InvalidOrdBaseException indicates that the base object
 * used for resolving an ord is not a valid base for the
 * scheme of the ord.
 *
 * @see InvalidRootSchemeException
 */
public class InvalidOrdBaseException
  extends BajaRuntimeException
{
  /**
   * BServiceScheme and BSlotScheme throw this when the base has no session, a session without
   * services, or no usable slot base.
   */
  public InvalidOrdBaseException(String msg, Throwable t)
  {
    super(msg, t);
  }

  public InvalidOrdBaseException(String msg)
  {
    super(msg);
  }

  public InvalidOrdBaseException()
  {
    super();
  }
}
