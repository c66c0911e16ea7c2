package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * HistoryException is the base of the errors raised by the history database.
 */
public class HistoryException
  extends BajaRuntimeException
{
  /**
   * Unchecked, as it extends BajaRuntimeException, so callers need not declare it.
   */
  public HistoryException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public HistoryException(Throwable cause)
  {
    super(cause);
  }

  public HistoryException(String msg)
  {
    super(msg);
  }

  public HistoryException()
  {
    super();
  }
}
