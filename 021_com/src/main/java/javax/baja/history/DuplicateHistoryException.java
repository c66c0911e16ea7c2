package javax.baja.history;

/**
 * DuplicateHistoryException: duplicate history for a history id.
 */
public class DuplicateHistoryException
  extends HistoryException
{
  /**
   * The message holds the id in its string form.
   */
  public DuplicateHistoryException(BHistoryId id)
  {
    super("Duplicate history: " + id);
  }

  public DuplicateHistoryException(String msg)
  {
    super(msg);
  }

  public DuplicateHistoryException()
  {
    super("Duplicate history");
  }
}
