package javax.baja.util;

/**
 * IFuture is the result of work that runs asynchronously.
 */
public interface IFuture
{
  /**
   * Return true once the work has finished, successfully or not.
   */
  public boolean isFinished();

  /**
   * Return true if the work finished successfully; if it failed,
   * throw the exception it failed with.
   */
  public boolean success()
    throws Exception;

  /**
   * Return the exception the work failed with, or null.
   */
  public Exception getException();
}
