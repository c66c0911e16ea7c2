package javax.baja.dataRecovery;

/**
 * DataRecoveryServiceInFaultException is thrown if the
 * DataRecoveryService detects the station faulted
 * last time it was running.
 */
public class DataRecoveryServiceInFaultException
  extends DataRecoveryException
{
  /**
   * Signals that recovery found the station faulted on its previous run.
   */
  public DataRecoveryServiceInFaultException()
  {
    super();
  }

  /**
   * Message describing the fault.
   */
  public DataRecoveryServiceInFaultException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the underlying cause alongside the fault message.
   */
  public DataRecoveryServiceInFaultException(String msg, Throwable e)
  {
    super(msg, e);
  }
}
