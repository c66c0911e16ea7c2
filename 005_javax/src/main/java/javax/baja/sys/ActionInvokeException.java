package javax.baja.sys;

/**
 * ActionInvokeException is thrown when the invocation of a slot action results in an exception.
 */
public class ActionInvokeException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor with detailed message and a cause.
   */
  public ActionInvokeException(String msg, Throwable cause)
  {
    // Keeps the caller's message and records the underlying exception as the cause.
    super(msg, cause);
  }

  /**
   * Constructor with cause.
   */
  public ActionInvokeException(Throwable cause)
  {
    // Wraps the cause so callers can still reach the original exception.
    super(cause);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Throwable ex;
}
