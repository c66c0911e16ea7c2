package javax.baja.sys;

/**
 * Runtime exception carrying an optional cause.
 *
 */
public class BajaRuntimeException
  extends RuntimeException
{
  /**
   * Get the cause throwable
   */
  public Throwable getCause() { return cause; }

  /**
   * Constructor with message and cause
   */
  public BajaRuntimeException(String msg, Throwable cause)
  {
    // The cause is stored locally and exposed by the overridden getCause.
    super(msg);
    this.cause = cause;
  }

  /**
   * Constructor with cause
   */
  public BajaRuntimeException(Throwable cause)
  {
    // With a cause only, there is no message.
    this.cause = cause;
  }

  /**
   * Constructor with message
   */
  public BajaRuntimeException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor with no message or reason
   */
  public BajaRuntimeException()
  {
    super();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private Throwable cause;
}
