package javax.baja.dataRecovery;

/**
 * DataRecoveryInvalidKeyException is thrown for a undetermined key.
 */
public class DataRecoveryInvalidKeyException
  extends DataRecoveryException
{
  /**
   * Raised without detail when the key cannot be identified.
   */
  public DataRecoveryInvalidKeyException()
  {
    super();
  }

  /**
   * Message naming the key that was rejected.
   */
  public DataRecoveryInvalidKeyException(String msg)
  {
    super(msg);
  }
}
