package javax.baja.history;

/**
 * HistoryNotFoundException: history not found for a history id.
 */
public class HistoryNotFoundException
  extends HistoryException
{
  /**
   * The message holds the id in its string form.
   */
  public HistoryNotFoundException(BHistoryId id)
  {
    super("History not found: " + id);
  }

  public HistoryNotFoundException(String msg)
  {
    super(msg);
  }

  public HistoryNotFoundException()
  {
    super("History not found");
  }
}
