package javax.baja.dataRecovery;

/**
 * DataRecoveryTooLargeException is thrown if more bytes are
 * requested than are allowed to be allocated.
 */
public class DataRecoveryTooLargeException
  extends DataRecoveryException
{
 /**
  * number of bytes desired to be allocated
  */
  public int attemptedSize;

  /**
   * maximum number of bytes allowed to be allocated
   */
  public int maxSize; 

  /**
   * Zeroes both sizes; the constructors then overwrite them, so the final values always come from
   * the arguments.
   */
  private void initFields()
  {
    this.attemptedSize = 0;
    this.maxSize       = 0;
  }

  /**
   * For example, attemptedSize 4096 with maxSize 1024 means the request was four times the allowed
   * allocation.
   */
  public DataRecoveryTooLargeException(int attemptedSize, int maxSize)
  {
    super();
    initFields();
    this.attemptedSize = attemptedSize;
    this.maxSize       = maxSize;
  }
  
  /**
   * Same as the two-argument form, with a custom message.
   */
  public DataRecoveryTooLargeException(int attemptedSize, int maxSize, String message)
  {
    super(message);
    initFields();
    this.attemptedSize = attemptedSize;
    this.maxSize       = maxSize;
  }
}
