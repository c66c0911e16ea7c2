package javax.baja.history;

/**
 * InvalidHistoryIdException: invalid history id for a history id.
 */
public class InvalidHistoryIdException
  extends HistoryException
{
  /**
   * The message holds the id in its string form.
   */
  public InvalidHistoryIdException(BHistoryId id)
  {
    super("Invalid history id: " + id);
  }

  public InvalidHistoryIdException(String msg)
  {
    super(msg);
  }

  public InvalidHistoryIdException()
  {
    super("Invalid history id");
  }
}
