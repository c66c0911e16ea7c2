package javax.baja.io;

import java.io.IOException;

/**
 * BajaIOException is an IOException which carries the
 * exception that caused it.
 */
public class BajaIOException
  extends IOException
{
  public BajaIOException(String msg, Throwable cause)
  {
    // The cause is kept, so getCause() reports the underlying failure.
    super(msg, cause);
  }

  public BajaIOException(String msg)
  {
    super(msg);
  }

  public BajaIOException()
  {
  }
}
