package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * NullOrdException indicates that a null ord was encountered.
 */
public class NullOrdException
  extends BajaRuntimeException
{
  /**
   * Unchecked like the other naming exceptions, so callers need not declare it.
   */
  public NullOrdException(String msg, Throwable t)
  {
    super(msg, t);
  }

  public NullOrdException(String msg)
  {
    super(msg);
  }

  public NullOrdException()
  {
    super();
  }
}
