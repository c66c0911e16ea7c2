/*
 * Unchecked exception for data recovery failures; each constructor passes its optional message and
 * cause straight to the runtime exception base.
 */
package javax.baja.dataRecovery;

import javax.baja.sys.BajaRuntimeException;

/**
 * DataRecoveryException is the generic exception thrown by the
 * DataRecoveryService.
 */
public class DataRecoveryException
  extends BajaRuntimeException
{
  public DataRecoveryException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public DataRecoveryException(Throwable cause)
  {
    super(cause);
  }

  public DataRecoveryException(String msg)
  {
    super(msg);
  }

  /**
   * The too-large subclass calls this and keeps its sizes in fields instead.
   */
  public DataRecoveryException()
  {
    super();
  }
}
