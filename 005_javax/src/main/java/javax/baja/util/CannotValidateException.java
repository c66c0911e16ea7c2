package javax.baja.util;

import javax.baja.sys.BajaException;

/**
 * CannotValidateException is thrown when validation cannot be performed.
 */
public class CannotValidateException
  extends BajaException
{
//////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////

  /** Default Constructor */
  public CannotValidateException()
  {
  }

  /** Constructor with message string */
  public CannotValidateException(String msg)
  {
    // The message is handed to BajaException unchanged.
    super(msg);
  }

  /** Constructor with a cause */
  public CannotValidateException(Throwable cause)
  {
    // The cause is kept so that the underlying failure that prevented validation is preserved.
    super(cause);
  }

  /** Constructor with a message and a cause */
  public CannotValidateException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
