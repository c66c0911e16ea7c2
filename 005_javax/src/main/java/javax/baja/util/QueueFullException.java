package javax.baja.util;

/**
 * QueueFullException is thrown when an item is added to a Queue that
 * already holds its maximum number of items.
 */
public class QueueFullException
  extends RuntimeException
{
  /**
   * Unchecked, so enqueue callers need not declare it.
   */
  public QueueFullException(String msg)
  {
    super(msg);
  }

  public QueueFullException()
  {
    super();
  }
}
