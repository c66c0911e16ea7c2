package javax.baja.job;

import javax.baja.sys.BajaRuntimeException;

/**
 * JobCancelException is thrown by a job when 
 * cancelation is detected.
 *
 */
public class JobCancelException
  extends BajaRuntimeException
{

  /**
   * A job throws this when cancellation is detected so that it unwinds from its work.
   */
  public JobCancelException(String msg) { super(msg); }

  /**
   * Wraps the cause that triggered the cancellation.
   */
  public JobCancelException(Throwable cause) { super(cause); }

  public JobCancelException() { super(); }
}
