package javax.baja.workbench;

import javax.baja.sys.BajaException;

/**
 * CannotSaveException is thrown to stop a save from
 * proceeding.  Whether the failure should be reported
 * to the user is given by the "silent" flag.
 *
 */
public class CannotSaveException
  extends BajaException
{
  public CannotSaveException(String msg)
  {
    super(msg);
  }

  public CannotSaveException()
  {
  }

  public CannotSaveException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Instantiates a new CannotSaveException with the given cause.
   * @param baseException the cause
   */
  public CannotSaveException(Throwable baseException)
  {
    super(baseException);
  }

  /**
   * Return the silent flag.
   * If true, the UI should not display any messages to the
   * user since the thrower has already handled them.
   */
  public boolean isSilent()
  {
    // True means the thrower has already informed the user.
    return silent;
  }

  /**
   * Set the silent flag.
   */
  public void setSilent(boolean val)
  {
    this.silent = val;
  }

  /**
   * Defaults to false, so callers report the failure unless the thrower opts out.
   */
  private boolean silent = false;
}
