package javax.baja.history;

/**
 * HistoryDeletedException: history deleted for a history id.
 */
public class HistoryDeletedException
  extends HistoryException
{
  /**
   * The message holds the id in its string form.
   */
  public HistoryDeletedException(BHistoryId id)
  {
    super("History deleted: " + id);
  }

  public HistoryDeletedException(String msg)
  {
    super(msg);
  }

  public HistoryDeletedException()
  {
    super("History deleted");
  }
}
