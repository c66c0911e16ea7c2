package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * SyntaxException indicates that the text of an ord,
 * or the body of one of its queries, is not well formed.
 */
public class SyntaxException
  extends BajaRuntimeException
{
  /**
   * Keep the lower-level failure as the cause when it led to the malformed ord text.
   */
  public SyntaxException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public SyntaxException(Throwable cause)
  {
    super(cause);
  }

  public SyntaxException(String msg)
  {
    super(msg);
  }

  public SyntaxException()
  {
    super();
  }
}
