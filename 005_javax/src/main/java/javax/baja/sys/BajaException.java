package javax.baja.sys;

/**
 * Checked exception carrying an optional cause.
 *
 */
public class BajaException
  extends Exception
{

  /**
   * Get the cause throwable
   */
  public Throwable getCause() { return cause; }

  /**
   * Constructor with message and cause
   */
  public BajaException(String msg, Throwable cause)
  {
    // The cause is kept in a separate field and returned by the overridden getCause, not handed to
    // the superclass.
    super(msg);
    this.cause = cause;
  }

  /**
   * Constructor with cause
   */
  public BajaException(Throwable cause)
  {
    // With a cause but no message, getMessage returns null.
    this.cause = cause;
  }

  /**
   * Constructor with message
   */
  public BajaException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor with no message or reason
   */
  public BajaException()
  {
    super();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private Throwable cause;
}
