package javax.baja.sys;

/**
 * NotRunningException is thrown when something is used
 * that is not running.
 *
 */
public class NotRunningException
  extends BajaRuntimeException
{

  /**
   * The no-argument form leaves the message unset.
   */
  public NotRunningException(String coreMessage)
  {
    super(coreMessage);
  }

  public NotRunningException()
  {
  }

}
